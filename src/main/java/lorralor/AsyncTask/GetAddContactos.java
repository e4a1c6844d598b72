/*
 * Searches the middleware for users to add as chat contacts and hands the list to the caller
 * through GlobalV and OnGetAddContactos. Index 0 of the result list is reserved for a status
 * entry. Its _bitError is 0 on success and 1 on network failure, bad JSON or no matches, and each
 * user found is appended after it. onPreExecute can show the caller's progress dialog,
 * onPostExecute dismisses it when isShow is set, and then stores the list before firing the
 * callback.
 */
package lorralor.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import lorralor.DataManager.HttpRequest;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.UrlControl;
import lorralor.DataModel.UserObject;
import lorralor.Interface.OnGetAddContactos;

public class GetAddContactos extends AsyncTask<ArrayList<String>, Void, ArrayList<UserObject>> {

	private OnGetAddContactos recallActivity;
	private Activity activity;
	private ProgressDialog dialogoProgreso;
	private boolean isShow;
	private String strJson;
	private String strPath;
	
	private GlobalV global;
	private UrlControl _UrlControl;
	private String URLMiddlewares;
	
	/**
	 * dialogoProgreso must be non-null whenever isShow is true, because onPostExecute dismisses it
	 * without a null check.
	 */
	public GetAddContactos(Activity activity, OnGetAddContactos recallActivity,
			ProgressDialog dialogoProgreso, boolean isShow) {
		this.activity = activity;
		this.recallActivity = recallActivity;
		this.dialogoProgreso=dialogoProgreso;
		this.isShow=isShow;
		global = (GlobalV) activity.getApplication();
		_UrlControl = new UrlControl();
		URLMiddlewares = _UrlControl.URLMiddlewares;
	}

	protected void onPreExecute () {
		
		// Any exception from showing the dialog is swallowed, so the search still runs if the
		// dialog cannot be shown.
		try {
			if(isShow){
				dialogoProgreso.show();
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected ArrayList<UserObject> doInBackground(ArrayList<String>... params) {
		ArrayList<UserObject> arrUserObjects = new ArrayList<UserObject>();
		UserObject userData = new UserObject();
		
		userData._bitError = 0;
		
		// params[0] needs three entries: the search term, a control value and the user id. Only
		// the search term gets URL-encoded, using the single-argument URLEncoder.encode, which
		// relies on the platform default charset.
		ArrayList<String> getUserInfo = params[0];
		
		// Index 0 is always updated with set(0, ...) and never added to again, so users start at
		// index 1.
		arrUserObjects.add(userData);
		
		/* Control de Intento Conexion */
		Integer cantIntentos = 0;
		Boolean flagIntentos = true;
		
		// Up to four attempts are made, with 1.5-second pauses before retries. Only
		// IllegalStateException and IOException are caught as retryable failures here.
		while(flagIntentos){
			try {
				if(cantIntentos > 0){
					Thread.sleep(1500);
				}
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        } 
			
			cantIntentos = cantIntentos + 1;
		
			/*Datos para realizar peticion*/
			strPath = URLMiddlewares + "middlewares/middlewares/chat/get_addcontactos.php?parametro=" + URLEncoder.encode(getUserInfo.get(0)) + "&control=" + getUserInfo.get(1) + "&idusuario=" + getUserInfo.get(2);
			
			Log.d("GetAddContactos: ", strPath);
			
			try {
				strJson = HttpRequest.GetStringFromHttpGet(strPath);
				Log.d("GetAddContactos: ", strJson);
				flagIntentos = false;
				userData = new UserObject();
				userData._bitError = 0;
				arrUserObjects.set(0,userData);
			}catch (java.lang.IllegalStateException e) {
				Log.d("Get friens: Se totio 1", "Get TAxis: Se totio 1" + e);
				userData = new UserObject();
				userData._bitError = 1;
				arrUserObjects.set(0,userData);
				if(cantIntentos < 4){
					flagIntentos = true;
				}else{
					flagIntentos = false;
				}
			}catch (IOException e) {
				Log.d("Get friens: Se totio 2", "Get TAxis: Se totio 2" + e);
				userData = new UserObject();
				userData._bitError = 1;
				arrUserObjects.set(0,userData);
				if(cantIntentos < 4){
					flagIntentos = true;
				}else{
					flagIntentos = false;
				}
			}
		}
		
		// JSON is parsed only when the last attempt succeeded. After four failures, the status
		// entry already holds 1.
		if(arrUserObjects.get(0)._bitError != 1){
		
			try {
				/*Crear Json del Servicio*/
				JSONObject userJson = new JSONObject(strJson);
				// The reply must be an object whose UserResul array holds one object per user. A
				// missing key or field throws JSONException and marks the whole result as failed.
				// Users added before the error stay in the list.
				Integer cantUser = userJson.getJSONArray("UserResul").length();
				Log.d("friens: count",cantUser + "");
				
				for(Integer i = 0;i < cantUser; ++i){
					userData = new UserObject();
					JSONObject userLocations = userJson.getJSONArray("UserResul").getJSONObject(i);
					
					userData._idUsuario = userLocations.getString("i_idUsuario");
					userData._nombre  = userLocations.getString("t_nombre");
					userData._apellido  = userLocations.getString("t_apellido");
					userData._telefono  = userLocations.getString("t_telefono");
					userData._foto  = userLocations.getString("t_foto");
					userData._email  = userLocations.getString("t_email");
					
					arrUserObjects.add(userData);
				}
				
				// An empty array counts as failure: index 0 is set to 1 and the list keeps size 1.
				if(cantUser == 0){
					userData = new UserObject();
					userData._bitError = 1;
					arrUserObjects.set(0,userData);
				}
				
			} catch (JSONException e) {
				Log.d("Get friens: Se totio 3", "Get TAxis: Se totio 3" + e);
				userData = new UserObject();
				userData._bitError = 1;
				arrUserObjects.set(0,userData);
			}
		
		}
		
		Log.d("friens: Termino DoBackgorund", "GetTaxis: Termino DoBackgorund");
		
		return arrUserObjects;
	}

	protected void onPostExecute (ArrayList<UserObject> result)
	{	
		if(isShow){
			dialogoProgreso.dismiss();
		}
		// The callback takes no arguments, so the listener reads the list, with its status entry
		// at index 0, from GlobalV.
		global.set_listAddUser(result);
		recallActivity.OnGetAddContactos();
	}

}
