/*
 * Sends a state change for one taxi and then reads back that taxi's state, both as HTTP GETs to
 * the middleware from a background thread. execute takes a list whose element 0 is the taxi id and
 * element 1 the new state id. The set request and the read request each get up to four attempts,
 * and the read runs only if the set got a response. onPostExecute stores the parsed outcome in
 * GlobalV and then calls the OnSetEstadoTaxiRequest callback. No progress dialog is shown.
 */
package lorralor.AsyncTask;

import android.app.Activity;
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
import lorralor.Interface.OnSetEstadoTaxiRequest;

/**
 * Cambia el estado de un taxi y luego consulta el estado resultante.
 */
public class SetChangeTaxi extends AsyncTask<ArrayList<Integer>, Void, ArrayList<String> >
{
	private Activity activity;
	private OnSetEstadoTaxiRequest recallActivity;
	private String strPath;
	private Integer iIDEstadoTaxi;
	private String strJson;
	private GlobalV global;
	private ArrayList<Integer> data;
	private UrlControl CONTROL_URLMiDDEWARES;
	private String URLMiddlewares;
	
	public SetChangeTaxi(Activity activity, OnSetEstadoTaxiRequest recallActivity)
	{
		this.activity = activity;
		this.recallActivity = recallActivity;
		this.global =  (GlobalV) activity.getApplication();
		this.CONTROL_URLMiDDEWARES = new UrlControl();
		this.URLMiddlewares = this.CONTROL_URLMiDDEWARES.URLMiddlewares;
	}
			
	protected void onPreExecute() 
	{
		Log.d("Entro al Execute SetEstadoTaxi", "Entro al Execute");
	}
	
	protected ArrayList<String> doInBackground(ArrayList<Integer>... params) 
	{
		//Creo la cadena que se usará para formar la URL.
		ArrayList<String> toReturn = new ArrayList<String>();
		// Slot 0 is the status flag ("0" ok, "1" failure), slot 1 holds the state read back, and a
		// final "0" is appended at the end. Traced outcomes: ["0", state, "0"] on full success,
		// ["0", "0", "0"] when the read's result is not 1, and ["1", "0"] when either request runs
		// out of attempts or the JSON can't be read.
		toReturn.add("0");
		
		Log.d("En el doBG antes de insertar 5", "En el doBG antes de insertar 5");
		// params[0] must hold at least two elements; element 0 is read here, and both elements go
		// into the set URL below.
		Log.d("idiTaxi", params[0].get(0).toString());
		Log.d("En el doBG antes de insertar 5", "En el doBG antes de insertar 5");
		
		Boolean flagIntentos = true;
		Integer cantIntentos = 0;
        while (flagIntentos)
		{
			try
			{
		        // The set request retries sooner than the read: here attempts 2 to 4 wait 1.5
		        // seconds each, against 3 seconds in the read loop.
		        if(cantIntentos > 0)
		        {
		        	Log.d("GetTaxisCerca: Esperando timer", "GetTaxisCerca: Esperando timer");
		            Thread.sleep(1500);
		            Log.d("GetTaxisCerca: Esperando timer 2", "GetTaxisCerca: Esperando timer 2");
		        }
			}
			catch (InterruptedException e)
			{
				Log.d("SetEstadoTaxi: InterruptedException", "SetEstadoTaxi: InterruptedException");
				// An interrupted wait marks failure, but a successful request in the same pass
				// resets the flag to "0".
				toReturn.set(0, "1");
			}
			catch (Exception e)
			{
				Log.d("SetEstadoTaxi: Todas la Excepciones", "SetEstadoTaxi: Todas la Excepciones");
			}
	        
	        cantIntentos = cantIntentos + 1;
			Log.d("SetEstadoTaxi: cantIntentos", cantIntentos.toString());
			// The ids are appended through toString without encoding; as Integers they put only
			// digits, and possibly a minus sign, in the query.
			this.strPath = URLMiddlewares + "middlewares/middlewares/taxis/set_estado_taxi.php?idtaxi=" + params[0].get(0).toString() + "&idestado=" + params[0].get(1).toString();
			Log.d("En el doBG antes de insertar strPath", this.strPath);
        	
			try 
			{
				this.strJson = HttpRequest.GetStringFromHttpGet(this.strPath);
				Log.d("En el doBG antes de insertar strJson", this.strJson);
				// Any response ends the loop. The set call's body is logged but not parsed, so its
				// content does not affect the flag.
				flagIntentos = false;
				toReturn.set(0, "0");
			} 
			catch (IllegalStateException e) 
			{
				Log.d("SetEstadoTaxi: IllegalStateException", "SetEstadoTaxi: IllegalStateException");
				// Each failed attempt sets the flag, and the loop stops after the fourth attempt.
				toReturn.set(0, "1");
				
				if(cantIntentos < 4)
					flagIntentos = true;
				else
					flagIntentos = false;
			} 
			catch (IOException e) 
			{
				Log.d("SetEstadoTaxi: IOException", "SetEstadoTaxi: IOException" + e);
				toReturn.set(0, "1");
				
				if(cantIntentos < 4)
					flagIntentos = true;
				else
					flagIntentos = false;
			}	
		}
		
		// The read-back runs only when the set request got a response.
		if(toReturn.get(0) != "1")
		{
			// A separate counter gives the read its own four attempts.
			Boolean flagIntentos2 = true;
			Integer cantIntentos2 = 0;
	        while (flagIntentos2)
			{
				try
				{
			        if(cantIntentos2 > 0)
			        {
			        	Log.d("GetTaxisCerca: Esperando timer", "GetTaxisCerca: Esperando timer");
			            Thread.sleep(3000);
			        }
				}
				catch (InterruptedException e)
				{
					toReturn.set(0, "1");
				}
		        
		        cantIntentos2 = cantIntentos2 + 1;
				Log.d("ValidDriver: cantIntentos", cantIntentos.toString());
				// The read queries the same endpoint as GetTaxiByID with the same taxi id.
				this.strPath = URLMiddlewares + "middlewares/middlewares/taxis/get_taxi_byid.php?idtaxi=" + params[0].get(0).toString();
				
				try 
				{
					this.strJson = HttpRequest.GetStringFromHttpGet(this.strPath);
					flagIntentos2 = false;
					toReturn.set(0, "0");
				} 
				catch (IllegalStateException e) 
				{
					toReturn.set(0, "1");
					
					if(cantIntentos2 < 4)
						flagIntentos2 = true;
					else
						flagIntentos2 = false;
				} 
				catch (IOException e) 
				{
					toReturn.set(0, "1");
					
					if(cantIntentos2 < 4)
						flagIntentos2 = true;
					else
						flagIntentos2 = false;
				}	
			}
	        
	        // Parsing runs only if the read's last attempt succeeded; by then strJson holds the
	        // read response, which replaced the set response.
	        if(toReturn.get(0) != "1")
			{
				//Obtengo los valores retornados por el middleware filtrado a JSON y pasado a un ArrayList.
				JSONObject data;
				Integer answer;
				Integer iIDTaxiEstado;
				try
				{
					Log.d("strJson", this.strJson);
					
					//Passo el resultado del llamado a JSON.
					data = new JSONObject(this.strJson);
					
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
					
						// Only the first Servicio entry is used. An empty array or a missing key
						// ends in JSONException, which sets flag "1" and adds no state slot.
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
	        
		}
		else
		{
			// This branch is reached when the set request failed on all four attempts, and the
			// read is skipped.
			toReturn.set(0, "1");
		}
		
		// The trailing "0" is added on every path, so the list always ends with it and has two or
		// three elements.
		toReturn.add("0");
		
		Log.d("SetEstadoTaxi: Antes del toReturn", "SetEstadoTaxi: Antes del toReturn");
		return toReturn;
	}
	
	protected void onPostExecute(ArrayList<String> result) 
	{
		// The callback takes no arguments and must fetch this list from GlobalV, where it goes
		// into the same slot that GetTaxiByID writes.
		global.set_taxiEstado(result);
		Log.d("Recargo la interface OnSetEstadoTaxiRequest", "Recargo la interface OnSetEstadoTaxiRequest");
		recallActivity.OnSetEstadoTaxiRequest();
	}
}
