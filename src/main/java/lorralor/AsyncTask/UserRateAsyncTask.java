/*
 * Sends a driver's rating or comment about a user to the middleware over HTTP GET and reports
 * whether the request got through. The calling activity passes a progress dialog and a callback.
 * onPreExecute shows the dialog, and doInBackground builds the URL and retries the request.
 * onPostExecute, on the UI thread, hides the dialog, stores the status list in GlobalV and then
 * calls the callback. The callback takes no arguments, so it must read the outcome from GlobalV.
 */
package lorralor.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import lorralor.DataManager.HttpRequest;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.UrlControl;
import lorralor.Interface.OnUserRateRequest;

public class UserRateAsyncTask extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
	
	private Activity activity;
	private OnUserRateRequest recallActivity;
	private ProgressDialog dialogoProgreso;
	private GlobalV global;
	private String strJson;
	private String strPath;
	private UrlControl CONTROL_URLMiDDEWARES;
	private String URLMiddlewares;
	
	
	public UserRateAsyncTask (Activity activity, OnUserRateRequest recallActivity, ProgressDialog dialogoProgreso){
		
		this.activity = activity;
		this.recallActivity = recallActivity;
		this.dialogoProgreso = dialogoProgreso;
		this.global = (GlobalV)activity.getApplication();
		
		CONTROL_URLMiDDEWARES = new UrlControl();
		URLMiddlewares = CONTROL_URLMiDDEWARES.URLMiddlewares;
		
	}//Fin del constructor
	
	@Override
	protected void onPreExecute() {
		dialogoProgreso.show();
	}//Fin onPreExecute

	@Override
	protected ArrayList<String> doInBackground(ArrayList<String> ... params) {
		
		// Index 0 is the status handed back: "0" when a request completed and "1" when the last
		// attempt threw; it starts at "0".
		ArrayList<String> arrUserRate = new ArrayList<String>();
		arrUserRate.add("0");
		
		Integer cantIntentos = 0; //Cantidad de intentos
		Boolean flagIntentos = true; //Flag de repeticion
	
		// Attempts are counted before each request, so failures on counts 1, 2 and 3 retry and a
		// failure on count 4 stops. That makes at most four requests, with a 1.5 s wait before
		// each retry.
		while(flagIntentos == true)
		{
			try
			{
				if(cantIntentos > 0)
				{
					Log.d("GetTaxisCerca: Esperando timer", "GetTaxisCerca: Esperando timer");
					Thread.sleep(1500); //1.5 segundos
				}
			}
			catch (InterruptedException e)
			{
				//No hace nada	
			}	
		
			cantIntentos++;
			
			Log.d("GetGeneralInfo: cantIntentos", cantIntentos.toString());
		
			// params[0] layout: index 0 is a numeric action code (1 = rating, 2 = comment), index
			// 1 the driver id, index 2 the user id and index 3 the rating or comment text. The
			// code is parsed outside the try, so a non-numeric value is not caught here.
			if(Integer.parseInt(params[0].get(0).toString()) == 1)
			{
				strPath = URLMiddlewares + "middlewares/middlewares/usuarios/calificar_usuario.php?idconductor=" + params[0].get(1).toString()
						+ "&idusuario=" + params[0].get(2).toString() + "&calificacion=" + params[0].get(3).toString();
			}//Fin del if
			else
				if(Integer.parseInt(params[0].get(0).toString()) == 2)//El [0] envia la accion que se quiere realizar
				{
					// Only the comment text is URL-encoded; the ids and the rating of action 1 go
					// into the URL as given.
					strPath = URLMiddlewares + "middlewares/middlewares/usuarios/calificar_usuario.php?idconductor=" + params[0].get(1).toString()
							+ "&idusuario=" + params[0].get(2).toString() + "&comentario=" + URLEncoder.encode(params[0].get(3).toString());
				}//Fin del else if
		
				try
				{
					strJson = HttpRequest.GetStringFromHttpGet(strPath);
					
					flagIntentos = false;
					arrUserRate.set(0, "0");
				}//Fin try
				catch (IllegalStateException e)
				{
					// A failure sets the status to "1"; a later successful attempt in the same
					// loop resets it to "0".
					arrUserRate.set(0, "1");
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
					arrUserRate.set(0, "1");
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
		
		return arrUserRate;
	}//Fin doInBackground
	
	/**
	 * Runs on the UI thread after doInBackground. The dialog must still be showing, and GlobalV is
	 * updated before the callback fires so the callback reads the new value.
	 */
	@Override
	protected void onPostExecute(ArrayList<String> result) {
		
		Log.d("DriverRateAsyncTask: Entro al onPostExecute", "DriverRateAsyncTask: Entro al onPostExecute");
		//Cerrar el dialogo de progreso
		dialogoProgreso.dismiss();
		
		//Asignar a la variable global
		global.setUserRate(result);
		
		//Hacer el llamado al Activity
		recallActivity.OnUserRateRequest();
		
	}//Fin onPostExecute

}//Fin del class
