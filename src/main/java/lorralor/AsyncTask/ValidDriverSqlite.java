/*
 * Validates a driver's credentials with the middleware and builds a DriverObject from the JSON
 * reply, following the same flow as ValidDriver. The differences are that the URL has no
 * dispocitivoactual field and the result is announced through OnValidDriverRequestSqlite.
 * onPreExecute shows the dialog, doInBackground requests and parses, and onPostExecute dismisses
 * the dialog, saves the object in GlobalV and calls back. errorBit 1 marks a failed request or
 * unparsable reply.
 */
package lorralor.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorralor.DataManager.HttpRequest;
import lorralor.DataModel.DriverObject;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.UrlControl;
import lorralor.Interface.OnValidDriverRequestSqlite;

public class ValidDriverSqlite extends AsyncTask<ArrayList<String>, Void, DriverObject> {
	
	private Activity activity;
	private OnValidDriverRequestSqlite recallActivity;
	private ProgressDialog dialogoProgreso;
	private GlobalV global;
	private String strJson;
	private String strPath;
	private UrlControl CONTROL_URLMiDDEWARES;
	private String URLMiddlewares;
	
	public ValidDriverSqlite (Activity activity, OnValidDriverRequestSqlite recallActivity, ProgressDialog dialogoProgreso){
		
		this.activity = activity;
		this.recallActivity = recallActivity;
		this.dialogoProgreso = dialogoProgreso;
		this.global = (GlobalV)activity.getApplication();
		
		CONTROL_URLMiDDEWARES = new UrlControl();
		URLMiddlewares = CONTROL_URLMiDDEWARES.URLMiddlewares;
	}//Fin del constructor
	
	@Override
	protected void onPreExecute() {
		
		Log.d("Entro al Execute", "Entro al Execute");
		
		dialogoProgreso.show();
	}//Fin onPreExecute

	@Override
	protected DriverObject doInBackground(ArrayList<String> ... params) {
		
		DriverObject _driverObject = new DriverObject();
		_driverObject.errorBit = 0;//VARIABLE QUE SE UTILIZA PARA VER SI HAY ERRORES 0 NO 1 SI
		
		Integer cantIntentos = 0; //Cantidad de intentos
		Boolean flagIntentos = true; //Flag de repeticion
	
				//params[0].get(0)--->>> PLACA
				//params[0].get(1)--->>> PASSWORD
		while(flagIntentos == true)
		{
			
			try
			{
				// Retries are preceded by a 1.5 s pause, and the first attempt is not.
				if(cantIntentos > 0)
				{
					Log.d("GetTaxisCerca: Esperando timer", "GetTaxisCerca: Esperando timer");
					Thread.sleep(1500); //1.5 segundos
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt flags an error, yet the request still goes out and a success resets
				// the flag to 0.
				_driverObject.errorBit = 1;	
			}	
		
			cantIntentos++;
			
			Log.d("ValidDriver: cantIntentos", cantIntentos.toString());
			
			//Path para el servidor Web; los datos van en el cuerpo del POST
			strPath = URLMiddlewares + "middlewares/middlewares/conductores/valid_driver.php?placa=" + URLEncoder.encode(params[0].get(0)) + "&pass="+ URLEncoder.encode(params[0].get(1)) + "&cedula=" + URLEncoder.encode(params[0].get(2)) + "&AppVersion=AND-"+URLEncoder.encode(params[0].get(3)) + "&deviceTokenDriver=" + URLEncoder.encode(params[0].get(4));
			
			//Revisar si todo salio bien o si fue un Error controlado
			try
			{
				
				// The URL carries plate, password, cedula, "AND-" plus the app version and the
				// device token, all URL-encoded, so params[0] needs five entries.
				strJson = HttpRequest.GetStringFromHttpPost(strPath);
				flagIntentos = false;
				_driverObject.errorBit = 0;
				
			}//Fin try
			catch (IllegalStateException e)
			{
		
				_driverObject.errorBit = 1;
		
				// With the count raised before the request, attempts 1–3 retry on failure and
				// attempt 4 ends the loop with errorBit 1.
				if(cantIntentos < 4)
				{
					flagIntentos = true;
				}//Fin del if
				else
				{
					flagIntentos = false;
				}//Fin del else
			}
			catch (IOException e)
			{
		
				// IOException gets the same treatment. Exceptions of other types are not caught in
				// this loop and leave doInBackground.
				_driverObject.errorBit = 1;
		
				if(cantIntentos < 4)
				{
					flagIntentos = true;
				}//Fin del if
				else
				{
					flagIntentos = false;
				}//Fin del else
			}//Fin del catch
			
			
		}//Fin del while
		
		// Parsing is skipped when the final attempt failed, so the returned object keeps its
		// defaults and errorBit 1.
		if(_driverObject.errorBit == 0)
		{
			try
			{	
				
				JSONObject driverJson = new JSONObject(strJson);
				Integer answer = driverJson.getInt("result");
				
				Log.d("answer", answer.toString());
				
				// A result of 1 carries a driver record; only index 0 of Conductor is used.
				if(answer == 1)
				{
					JSONArray array = driverJson.getJSONArray("Conductor");
					
					JSONObject driverObject = array.getJSONObject(0);
					
					// Numeric ids are sent as strings and parsed here.
					_driverObject.iIDConductor = Integer.parseInt(driverObject.getString("i_idConductor"));
					_driverObject.iIDUsuarioTaxi = Integer.parseInt(driverObject.getString("i_idUsuario"));
					_driverObject.iIDTaxi = Integer.parseInt(driverObject.getString("i_idTaxi"));
					_driverObject.tNombre = driverObject.getString("t_nombre");
					_driverObject.tApellido = driverObject.getString("t_apellido");
					_driverObject.tPicturePath_conductor = driverObject.getString("t_fotoCond");

					_driverObject.tPicturePath_taxi = driverObject.getString("t_fotoTaxi");
					_driverObject.tBitVigencia = driverObject.getString("b_vigencia");
					// A null expiry date becomes "" so the field always holds a string.
					if(driverObject.isNull("dt_fechaVigencia")){
						_driverObject.dtFechaVigencia = "";
					}else{
						_driverObject.dtFechaVigencia = driverObject.getString("dt_fechaVigencia");
					}
					_driverObject.bActivo = driverObject.getString("b_activo");
					Log.d("***************b_activo***************", ""+driverObject.getString("b_activo"));
					
				}//Fin del if
				else
				{
					// A refusal still returns errorBit 0, with zero ids and "null-" names as the
					// marker of an answered but rejected login.
					_driverObject.iIDConductor = 0;
					_driverObject.iIDTaxi = 0;
					_driverObject.tNombre = "null-";
					_driverObject.tApellido = "null-";
					
				}//Fin del else
			}//Fin try
			catch (JSONException e)
			{
				// If a key is missing or the body is not JSON, errorBit is set to 1 while fields
				// already filled stay set.
				_driverObject.errorBit = 1;
			}//Fin del catch
		}//fin del if de error
		
		return _driverObject;
	}//Fin doInBackground
	
	/**
	 * Runs on the UI thread; GlobalV receives the object before the callback so the activity can
	 * read it.
	 */
	@Override
	protected void onPostExecute(DriverObject result) {
		
		//Cerrar el dialogo de progreso
		dialogoProgreso.dismiss();
		
		//Asignar a la variable global
		global.set_doDriverInfo(result);
		
		//Hacer el llamado al Activity
		recallActivity.OnValidDriverRequestSqlite();
		
	}//Fin onPostExecute

}//Fin de la clase
