/*
 * Looks up one taxi's state on a background thread and hands it to the caller through the shared
 * application object. The constructor takes the activity, the callback and a progress dialog, and
 * execute is called with the taxi id. onPreExecute shows the dialog, doInBackground makes up to
 * four HTTP GET attempts against the middleware and parses the JSON, and onPostExecute stores the
 * resulting string list in GlobalV before notifying the callback, which has to read it from there.
 */
package lorralor.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorralor.DataManager.HttpRequest;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.UrlControl;
import lorralor.Interface.OnTaxiByIDRequest;

public class GetTaxiByID extends AsyncTask<Integer, Void, ArrayList<String> >
{
	private Activity activity;
	private OnTaxiByIDRequest recallActivity;
	private ProgressDialog dialogoProgreso;
	private String strPath;
	private Integer iIDTaxi;
	private String strJson;
	private GlobalV global;
	private UrlControl CONTROL_URLMiDDEWARES;
	private String URLMiddlewares;
		
	public GetTaxiByID(Activity activity, OnTaxiByIDRequest recallActivity, ProgressDialog dialogoProgreso)
	{
		this.activity = activity;
		this.recallActivity = recallActivity;
		this.dialogoProgreso = dialogoProgreso;
		// The activity's Application must be a GlobalV, or this cast throws ClassCastException
		// when the task is built.
		this.global =  (GlobalV) activity.getApplication();
		this.URLMiddlewares = global.get_URLMiddlewares();
		this.CONTROL_URLMiDDEWARES = new UrlControl();
		// Requests use the base URL from UrlControl, which replaces the value read from GlobalV on
		// the line above.
		this.URLMiddlewares = this.CONTROL_URLMiDDEWARES.URLMiddlewares;

	}
			
	protected void onPreExecute() 
	{
		Log.d("Entro al Execute", "Entro al Execute");
		try
		{
			// Any exception thrown by show() is swallowed, so the request still proceeds.
			dialogoProgreso.show();
		}
		catch(Exception e)
		{
		}
	}
	
	protected ArrayList<String> doInBackground(Integer... params) 
	{
		//Creo la cadena que se usará para formar la URL.
		this.iIDTaxi = params[0];
		// Element 0 is the status flag, "0" for success and "1" for failure, and element 1, when
		// present, is the taxi state. Outcomes are ["0", state], ["0", "0"] when result is not 1,
		// or ["1"] when every attempt fails or the JSON can't be read.
		ArrayList<String> toReturn = new ArrayList<String>();
		toReturn.add("0");
		Boolean flagIntentos = true;
		Integer cantIntentos = 0;

        while (flagIntentos)
		{
			try
			{
		        // Only retries pause: attempt 1 starts at once and attempts 2 to 4 each wait 3
		        // seconds, so a run of failures blocks for about 9 seconds plus request time.
		        if(cantIntentos > 0)
		        {
		        	Log.d("GetTaxisCerca: Esperando timer", "GetTaxisCerca: Esperando timer");
		            Thread.sleep(3000);
		        }
			}
			catch (InterruptedException e)
			{
				// An interrupted sleep is only printed, and the loop still makes the next attempt.
				e.printStackTrace();
			}
	        
	        cantIntentos = cantIntentos + 1;
			Log.d("GetTaxisByID: cantIntentos", cantIntentos.toString());
			this.strPath = URLMiddlewares + "middlewares/middlewares/taxis/get_taxi_byid.php?idtaxi=" + this.iIDTaxi.toString();
			Log.d("GetTaxisByID: strPath", this.strPath);
			
			try 
			{
				this.strJson = HttpRequest.GetStringFromHttpGet(this.strPath);
				// Any response ends the loop, and the body is judged later by the JSON parse.
				flagIntentos = false;
				toReturn.set(0, "0");
			} 
			catch (IllegalStateException e) 
			{
				// cantIntentos is already incremented here, so values 1 to 3 retry and 4 stops,
				// which gives at most four requests.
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

		// Parsing runs only when the last attempt got a response, so strJson holds that response's
		// body.
		if(toReturn.get(0) != "1")
		{
			//Obtengo los valores retornados por el middleware filtrado a JSON y pasado a un ArrayList.
			JSONObject data;
			Integer answer;
			Integer iIDTaxiEstado;
			try
			{
				//Passo el resultado del llamado a JSON.
				data = new JSONObject(strJson);
				
				//Obtengo el resultado del llamado.
				answer = data.getInt("result");
				Log.d("answer",answer.toString());
						
				//Debo verificar si se obtuvo algun dato.
				if(answer == 1)
				{
					//Obtengo la parte del servicio en el JSONResponse.
					JSONArray associateArray = data.getJSONArray("Servicio");
				
					//Obtengo el objeto JSON.
					JSONObject associateObject = associateArray.getJSONObject(0);
				
					// Only the first element of the Servicio array is read. An empty array or a
					// missing key raises JSONException, and the flag becomes "1".
					iIDTaxiEstado = associateObject.getInt("i_idEstado");
					toReturn.add(iIDTaxiEstado.toString());
				}
				else
				{
					toReturn.add("0");
				}						
			}
			catch (JSONException e) 
			{
				toReturn.set(0, "1");
			}
		}
		
		return toReturn;
	}
	
	protected void onPostExecute(ArrayList<String> result) 
	{
		try
		{
			dialogoProgreso.dismiss();
		}
		catch(Exception e)
		{
		}
		// The result is published through GlobalV before the callback, because the callback takes
		// no arguments.
		global.set_taxiEstado(result);
		recallActivity.OnTaxiByIDRequest();
	}
}
