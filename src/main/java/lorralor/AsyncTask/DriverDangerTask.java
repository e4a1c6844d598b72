/*
 * Creates a danger alert for a driver through an HTTP GET to the middleware. It publishes the new
 * alert's id, or 0 on failure, through GlobalV and then calls OnDriverDanger. The request loop
 * makes up to four attempts and pauses 1.5 seconds before each retry. The reply is then parsed by
 * JsonAnalyzer whether or not a fetch succeeded.
 */
package lorralor.AsyncTask;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

import lorralor.DataManager.HttpRequest;
import lorralor.DataManager.JsonAnalyzer;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.UrlControl;
import lorralor.Interface.OnDriverDanger;

public class DriverDangerTask extends AsyncTask<ArrayList<String>, Void, Integer> {

	private OnDriverDanger recallActivity;
	private Activity activity;
	
	private String strJson;
	private String strPath;
	private GlobalV global;
	UrlControl _UrlControl;
	private String URLMiddlewares;
	
	public DriverDangerTask(Activity activity, OnDriverDanger recallActivity) {
		this.activity = activity;
		this.recallActivity = recallActivity;
		
		global = (GlobalV) activity.getApplication();
		_UrlControl = new UrlControl();
		URLMiddlewares = _UrlControl.URLMiddlewares;
	}
	
	protected void onPreExecute () {
		Log.d("Entro al Execute", "Entro al Execute");
	}

	@Override
	protected Integer doInBackground(ArrayList<String>... params) {
		Log.d("Entro a doInBackground de GetTaxis", "Entro a doInBackground de GetTaxis");
		
		// params[0] needs at least four entries, in this order: driver id, latitude, longitude,
		// state id. They go into the query string exactly as given.
		ArrayList<String> getUserInfo = params[0];
		
		// Here the returned value is an alert id, not an error flag. Whatever the loop leaves in
		// bitError is replaced by the parse step below, so any normal return value comes from that
		// step.
		Integer bitError = 0; 
		
		/* Control de Intento Conexion */
		Integer cantIntentos = 0;
		Boolean flagIntentos = true;
		
		// Attempts are capped at four. For example, attempts 1 to 3 fail and retry, and the fourth
		// attempt either succeeds or ends the loop.
		while(flagIntentos){
			try {
				if(cantIntentos > 0){
					Log.d("GetTaxisCerca: Esperando timer", "GetTaxisCerca: Esperando timer");
					Thread.sleep(1500);
				}
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        } 
			
			cantIntentos = cantIntentos + 1;
			Log.d("GetTaxisCerca: cantIntentos", "" + cantIntentos);
		
			/*Datos para realizar peticion*/
			strPath = URLMiddlewares + "middlewares/middlewares/alertas/create_alerta.php?idConductor=" + getUserInfo.get(0) + "&latitud=" + getUserInfo.get(1) + "&longitud=" + getUserInfo.get(2) + "&idEstado=" + getUserInfo.get(3);
			
			Log.d("User Register: strPath", strPath+"");
			
			try {
				strJson = HttpRequest.GetStringFromHttpGet(strPath);
				Log.d("User Register: strJson", strJson+"");
				flagIntentos = false;
				bitError = 0;
			}catch (java.lang.IllegalStateException e) {
				bitError = 1;
				if(cantIntentos < 4){
					flagIntentos = true;
				}else{
					flagIntentos = false;
				}
			}catch (IOException e) {
				bitError = 1;
				if(cantIntentos < 4){
					flagIntentos = true;
				}else{
					flagIntentos = false;
				}
			}catch(Exception e){
				bitError = 1;
				if(cantIntentos < 4){
					flagIntentos = true;
				}else{
					flagIntentos = false;
				}
			}
		}
		
		try {
			
			Integer intAnswer = JsonAnalyzer.JsonResultCreateAlertDanger(strJson);
			
			// A nonzero parsed answer (the new alert's id) is returned unchanged. Zero, a JSON
			// error and no reply at all become 0, the failure value.
			if(intAnswer != 0){
				bitError = intAnswer;
			}else{
				bitError = 0;
			}
			
		} catch (JSONException | NullPointerException e) {
			bitError = 0;
		}
		
		return bitError;
	}

	protected void onPostExecute (Integer resultCreateAlertDanger)
	{
		// The id, or 0, is stored in GlobalV first because the OnDriverDanger callback takes no
		// arguments.
		global.set_resultCreateAlertDanger(resultCreateAlertDanger);
		recallActivity.OnDriverDanger();
	}
}
