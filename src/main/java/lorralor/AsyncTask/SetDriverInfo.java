/*
 * Submits a prospective driver's name and email to the middleware and reports whether the server
 * accepted them. execute takes a list with the name at index 0 and the email at index 1.
 * onPreExecute shows the progress dialog, and doInBackground sends the GET with up to four
 * attempts and checks the JSON result field. onPostExecute dismisses the dialog, stores the
 * one-element status list in GlobalV and calls the OnSetDriverInfoRequest callback.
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
import lorralor.Interface.OnSetDriverInfoRequest;

public class SetDriverInfo extends AsyncTask<ArrayList<String>, Void, ArrayList<String> >
{
	private Activity activity;
	private OnSetDriverInfoRequest recallActivity;
	private String strPath;
	private String strJson;
	private GlobalV global;
	private ProgressDialog dialogoProgreso;
	private UrlControl CONTROL_URLMiDDEWARES;
	private String URLMiddlewares;
	
	public SetDriverInfo(Activity activity, OnSetDriverInfoRequest recallActivity, ProgressDialog dialogoProgreso)
	{
		this.activity = activity;
		this.recallActivity = recallActivity;
		this.dialogoProgreso = dialogoProgreso;
		this.global =  (GlobalV) activity.getApplication();
		this.CONTROL_URLMiDDEWARES = new UrlControl();
		this.URLMiddlewares = this.CONTROL_URLMiDDEWARES.URLMiddlewares;
	}
			
	protected void onPreExecute() 
	{
		Log.d("Entro al Execute SetEstadoTaxi", "Entro al Execute");
		dialogoProgreso.show();
	}
	
	protected ArrayList<String> doInBackground(ArrayList<String>... params) 
	{
		//Creo la cadena que se usará para formar la URL.
		ArrayList<String> toReturn = new ArrayList<String>();
		// The list only ever holds this status element: "0" when the server answered with result
		// 0, and "1" otherwise.
		toReturn.add("0");
		
		Boolean flagIntentos = true;
		Integer cantIntentos = 0;

        while (flagIntentos)
		{
			try
			{
		        // Attempts 2 to 4 each wait 3 seconds first. An interrupted wait marks "1", which
		        // a later successful request overwrites.
		        if(cantIntentos > 0)
		            Thread.sleep(3000);
			}
			catch (InterruptedException e)
			{
				toReturn.set(0, "1");
			}
			catch (Exception e)
			{
				toReturn.set(0, "1");
			}
	        
	        cantIntentos = cantIntentos + 1;
			Log.d("SetDriverInfo: cantIntentos", cantIntentos.toString());
			// Name and email are URL-encoded so that spaces, '@' and '&' don't break the query
			// string; for example "a b" becomes "a+b" and '@' becomes "%40".
			this.strPath = URLMiddlewares + "middlewares/middlewares/conductores/insertarConductorProspecto1.php?name=" + URLEncoder.encode(params[0].get(0).toString()) + "&email=" + URLEncoder.encode(params[0].get(1).toString());
        	Log.d("SetDriverInfo", strPath);

			try 
			{
				this.strJson = HttpRequest.GetStringFromHttpGet(this.strPath);
				Log.d("SetDriverInfo", strJson);
				flagIntentos = false;
				toReturn.set(0, "0");
			} 
			catch (IllegalStateException e) 
			{
				// A failed request marks "1", and attempts continue until the fourth.
				toReturn.set(0, "1");
				
				if(cantIntentos < 4)
					flagIntentos = true;
				else
					flagIntentos = false;
			} 
			catch (IOException e) 
			{
				toReturn.set(0, "1");
				
				if(cantIntentos < 4)
					flagIntentos = true;
				else
					flagIntentos = false;
			}	
		}
		
		// The flag is only ever "0" or "1", so this holds exactly when the last attempt got a
		// response.
		if(Integer.parseInt(toReturn.get(0).toString()) != 1)
		{
			//Obtengo el resultado del llamado.
			JSONObject data;
			Integer answer;
			try
			{
				//Passo el resultado del llamado a JSON.
				data = new JSONObject(this.strJson);
				
				//Obtengo el resultado del llamado.
				answer = data.getInt("result");
						
				//Cualquier resultado distinto de 0 se toma como error.
				if(answer != 0)
				{
					toReturn.set(0, "1");
				}
			}
			catch (JSONException e) 
			{
				// A body that is not JSON or lacks an integer result also counts as failure.
				toReturn.set(0, "1");
			}
		}
		
		return toReturn;
	}
	
	protected void onPostExecute(ArrayList<String> result) 
	{
		dialogoProgreso.dismiss();
		// The status is stored before the callback, which takes no arguments and reads it from
		// GlobalV.
		global.set_posibleDriverInfo(result);
		recallActivity.OnSetDriverInfoRequest();
	}
}
