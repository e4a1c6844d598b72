/*
 * Sends an alert state change to the middleware with an HTTP GET, retrying on failure, and reports
 * a success flag before calling OnDriverDangerChangeStatus. doInBackground builds the URL, tries
 * the request up to four times with 1.5-second pauses, and then parses the reply with
 * JsonAnalyzer. onPostExecute stores the flag in the application's GlobalV object so the callback
 * can read it there.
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
import lorralor.Interface.OnDriverDangerChangeStatus;

public class ChangeStatusDriverDanger extends AsyncTask<ArrayList<String>, Void, Integer> {

	private OnDriverDangerChangeStatus recallActivity;
	private Activity activity;
	
	private String strJson;
	private String strPath;
	private GlobalV global;
	UrlControl _UrlControl;
	private String URLMiddlewares;
	
	public ChangeStatusDriverDanger(Activity activity, OnDriverDangerChangeStatus recallActivity) {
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
		
		// params[0] needs at least two entries: index 0 is the alert id and index 1 is the new
		// state id. Both are appended to the query string without URL encoding.
		ArrayList<String> getUserInfo = params[0];
		
		/* Control de Intento Conexion */
		Integer cantIntentos = 0;
		Boolean flagIntentos = true;
		
		Integer bitError = 0;
		// At most four attempts are made. The counter goes up before each request, and after a
		// failure the loop continues only while cantIntentos is below 4. For example, failures on
		// attempts 1 to 3 lead to retries, and a failure on attempt 4 ends the loop with bitError
		// 1.
		while(flagIntentos){
			try {
				// The pause happens only before a retry, never before the first attempt.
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
			strPath = URLMiddlewares + "middlewares/middlewares/alertas/update_state_alerta.php?idAlerta=" + getUserInfo.get(0) + "&idEstado=" + getUserInfo.get(1);
			
			Log.d("\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0: strPath", strPath+"");
			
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
			
			// Parsing runs even when every attempt failed. In that case strJson is still null,
			// because it is assigned only on a successful fetch.
			Integer intAnswer = JsonAnalyzer.JsonResultCreateAlertDanger(strJson);
			
			// A parsed answer of 1 maps to success (0) and 0 maps to failure (1). Any other value
			// leaves bitError as the request loop set it.
			if(intAnswer == 1){
				bitError = 0;
			}

			if(intAnswer == 0){
				bitError = 1;
			}
			
		} catch (JSONException e) {
			bitError = 1;
		}
		
		return bitError;
	}

	protected void onPostExecute (Integer result)
	{
		// The flag is stored in GlobalV before the callback runs, because the callback takes no
		// arguments. 0 means success and 1 means failure.
		global.set_resultChangeStatusAlertDanger(result);
		recallActivity.OnDriverDangerChangeStatus();
	}
}
