/*
 * Sends the same session-state request as SetEstadoSesion: driver id from execute, sesion=0, and
 * up to four GET attempts with 3-second pauses. It shows no progress dialog and notifies the
 * OnSetEstadoSesionChange callback instead. Result 0 means a response arrived and 1 means every
 * attempt failed; it is stored in GlobalV through the setter SetEstadoSesion uses, and then the
 * callback runs.
 */
package lorralor.AsyncTask;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import lorralor.DataManager.HttpRequest;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.UrlControl;
import lorralor.Interface.OnSetEstadoSesionChange;

// 0 -> EXITO
// 1 -> ERROR
public class SetEstadoSesionChange extends AsyncTask<Integer, Void, Integer >
{
	private Activity activity;
	private OnSetEstadoSesionChange recallActivity;
	private String strPath;
	private String strJson;
	private GlobalV global;
	private UrlControl CONTROL_URLMiDDEWARES;
	private String URLMiddlewares;

	public SetEstadoSesionChange(Activity activity, OnSetEstadoSesionChange recallActivity)
	{
		this.activity = activity;
		this.recallActivity = recallActivity;
		this.global =  (GlobalV) activity.getApplication();
		this.CONTROL_URLMiDDEWARES = new UrlControl();
		this.URLMiddlewares = this.CONTROL_URLMiDDEWARES.URLMiddlewares;
	}
			
	protected void onPreExecute() 
	{
		Log.d("Entro al Execute", "Entro al Execute");
	}
	
	protected Integer doInBackground(Integer... params) 
	{
		Boolean flagIntentos = true;
		Integer cantIntentos = 0;
		// error ends as 0 once any attempt gets a response, even if an earlier attempt failed.
		Integer error = 0;
		
        while (flagIntentos)
		{
			try
			{
		        // Attempts 2 to 4 each wait 3 seconds before the request.
		        if(cantIntentos > 0)
		        {
		        	Log.d("GetTaxisCerca: Esperando timer", "GetTaxisCerca: Esperando timer");
		            Thread.sleep(3000);
		            Log.d("GetTaxisCerca: Esperando timer 2", "GetTaxisCerca: Esperando timer 2");
		        }
			}
			catch (InterruptedException e)
			{
				error = 1;
			}
			catch (Exception e)
			{
				error = 1;
			}
	        
	        cantIntentos = cantIntentos + 1;
			Log.d("SetEstadoTaxi: cantIntentos", cantIntentos.toString());
        	// params[0] must be non-null; its toString goes into the query unencoded.
        	this.strPath = URLMiddlewares + "middlewares/middlewares/conductores/set_estado_sesion.php?idconductor=" + params[0].toString() + "&sesion=0";
        	Log.d("SetEstadoSession: Path para cerrar session", this.strPath);

			try 
			{
				// The body is not parsed, so success depends only on getting a response without an
				// exception.
				this.strJson = HttpRequest.GetStringFromHttpGet(this.strPath);
				flagIntentos = false;
				error = 0;
			} 
			catch (IllegalStateException e) 
			{
				// Attempts 1 to 3 retry after a failure, and the fourth failure ends the loop with
				// error 1.
				error = 1;
				
				if(cantIntentos < 4)
					flagIntentos = true;
				else
					flagIntentos = false;
			} 
			catch (IOException e) 
			{
				error = 1;
				
				if(cantIntentos < 4)
					flagIntentos = true;
				else
					flagIntentos = false;
			}	
		}
		
		return error;
	}
	
	protected void onPostExecute(Integer result) 
	{
		// The value is written through the same setter as SetEstadoSesion, and the callback must
		// read it from GlobalV.
		global.set_iIDErrorEstadoSesion(result);
		recallActivity.OnSetEstadoSesionChange();
	}
}
