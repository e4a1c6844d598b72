/*
 * Sends a new state for a taxi to the middleware using only the taxi id and state id, then reads
 * the taxi back and publishes its current state. onPreExecute shows the progress dialog.
 * doInBackground performs a set request and a read-back request, each retried up to four times,
 * and parses the read-back JSON. onPostExecute stores the string list in the GlobalV application
 * object before notifying the OnSetEstadoTaxiChange listener. The list holds the error flag ("0"
 * or "1") at index 0, the server state at index 1 when read back, and a trailing "0".
 */
package lorralor.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import lorralor.DataManager.HttpRequest;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.UrlControl;
import lorralor.Interface.OnSetEstadoTaxiChange;

public class SetEstadoTaxiChange extends AsyncTask<ArrayList<Integer>, Void, ArrayList<String>> {
	private Activity activity;
	private OnSetEstadoTaxiChange recallActivity;
	private ProgressDialog dialogoProgreso;
    private GlobalV global;
    private ArrayList<Integer> data;
    private UrlControl CONTROL_URLMiDDEWARES;
	private String URLMiddlewares;
	private String strJson;
	private String strPath;
	private Integer iIDEstadoTaxi;
	
	/**
	 * The cast throws ClassCastException if the activity's Application is of another class. The
	 * base URL is read once here and reused by both requests.
	 */
	public SetEstadoTaxiChange(Activity activity,OnSetEstadoTaxiChange recallActivity, ProgressDialog dialogoProgreso) {
		this.activity = activity;
		this.recallActivity = recallActivity;
		this.dialogoProgreso = dialogoProgreso;
        global = (GlobalV) this.activity.getApplication();
        CONTROL_URLMiDDEWARES= new UrlControl();
        URLMiddlewares=CONTROL_URLMiDDEWARES.URLMiddlewares;
	}

	protected void onPreExecute() {
		Log.d("Entro al Execute SetEstadoTaxi", "Entro al Execute");
		// Not wrapped in a try, so an exception from show propagates out of onPreExecute.
		this.dialogoProgreso.show();
        
	}

	/**
	 * params[0] must hold at least the taxi id at index 0 and the state id at index 1, as Integers
	 * whose toString goes into the query; no token, driver id or user id is sent. Example: for
	 * [12, 3] the set request carries idtaxi=12&idestado=3, and if the read-back returns result 1
	 * with i_idEstado 3, the result is ["0","3","0"].
	 */
	protected ArrayList<String> doInBackground(ArrayList<Integer>... params) {
		ArrayList<String> toReturn = new ArrayList<String>();
		// The flag starts at "0" and is overwritten by every attempt, so the last attempt's
		// outcome wins. An interrupted wait sets it to "1" only until the next success.
		toReturn.add("0");
		Log.d("En el doBG antes de insertar 5", "En el doBG antes de insertar 5");
		Log.d("idiTaxi",params[0].get(0).toString());
		Log.d("En el doBG antes de insertar 5", "En el doBG antes de insertar 5");

		/* loop to ckeck if the server is unreachable */
    	Integer cantIntentos=0;
	    Boolean flagIntentos=true;
	    while(flagIntentos){
	        /* timer to wait for the data response */
	        try {
	        	// The first attempt runs at once; later attempts wait 1.5 s.
	        	if(cantIntentos>0){
		        	Log.d("GetTaxisCerca: Esperando timer", "GetTaxisCerca: Esperando timer");
		            Thread.sleep(1500);
		            Log.d("GetTaxisCerca: Esperando timer 2", "GetTaxisCerca: Esperando timer 2");
	        	}
	        } catch (InterruptedException ie) {
	        	Log.d("SetEstadoTaxi: InterruptedException", "SetEstadoTaxi: InterruptedException");
	            toReturn.set(0, "1");
	        }catch( Exception e1){
	        	Log.d("SetEstadoTaxi: Todas la Excepciones", "SetEstadoTaxi: Todas la Excepciones");
	        }
	        // The count is raised before the request: failures on attempts 1 to 3 retry, and a
	        // failure on the 4th ends the loop with the flag at "1".
	        cantIntentos+=1;
	        Log.d("SetEstadoTaxi: cantIntentos",cantIntentos.toString());
        //get the json file from url
	        strPath = URLMiddlewares+"middlewares/middlewares/taxis/set_estado_taxi.php?idtaxi="+params[0].get(0).toString()+"&idestado="+params[0].get(1).toString();
	        Log.d("En el doBG antes de insertar strPath",strPath);
	        try{
	        	strJson = HttpRequest.GetStringFromHttpGet(strPath);
	        	Log.d("En el doBG antes de insertar strJson",strJson);
	        	flagIntentos=false;
	        	toReturn.set(0,"0");
	        }catch(IllegalStateException e){
	        	Log.d("SetEstadoTaxi: IllegalStateException", "SetEstadoTaxi: IllegalStateException");
	            toReturn.set(0, "1");
	            if(cantIntentos<4){
	                flagIntentos=true;
	            }else{
	                flagIntentos=false;
	            }
	        }catch(IOException e){
	        	Log.d("SetEstadoTaxi: IOException", "SetEstadoTaxi: IOException"+e);
	            toReturn.set(0, "1");
	            if(cantIntentos<4){
	                flagIntentos=true;
	            }else{
	                flagIntentos=false;
	            }
	        }
	    }//end while
	    
	    
	    
	    
	    
	    // Skips the read-back when the set request never succeeded, leaving ["1"], which the else
	    // branch and the final append turn into ["1","0"].
	    if(toReturn.get(0)!="1"){
            Integer cantIntentos2=0;
            Boolean flagIntentos2=true;
            while(flagIntentos2){
                /* timer to wait for the data response */
                try {
                	if(cantIntentos2>0){
    	                Log.d("GetTaxisCerca: Esperando timer", "GetTaxisCerca: Esperando timer");
    	                // Read-back attempts are spaced 3 s apart, up to four attempts.
    	                Thread.sleep(3000);
                	}
                } catch (InterruptedException ie) {
                    toReturn.set(0, "1");
                }
                cantIntentos2+=1;
                Log.d("ValidDriver: cantIntentos",cantIntentos.toString());
            //get the json file from url
                strPath = URLMiddlewares+"middlewares/middlewares/taxis/get_taxi_byid.php?idtaxi="+params[0].get(0).toString();
                try{
                	// Overwrites the body from the set request, so only the read-back body is
                	// parsed below.
                	strJson = HttpRequest.GetStringFromHttpGet(strPath);
                	flagIntentos2=false;
                	toReturn.set(0, "0");
                }catch(IllegalStateException e){
                    toReturn.set(0, "1");
                    if(cantIntentos2<4){
                        flagIntentos2=true;
                    }else{
                        flagIntentos2=false;
                    }
                }catch(IOException e){
                    toReturn.set(0, "1");
                    if(cantIntentos2<4){
                        flagIntentos2=true;
                    }else{
                        flagIntentos2=false;
                    }
                }
            }//end while
            if(toReturn.get(0)!="1"){
        	        Log.d("strJson",strJson);
		        //Parse it

		        try {
		            JSONObject userJson= new JSONObject(strJson);
		            Integer answer=userJson.getInt("result");
		            Log.d("answer",answer.toString());
		            // Only a result of 1 reads i_idEstado from the first Servicio element; other
		            // results append "0". A JSONException appends nothing and sets the flag.
		            if(answer==1){
		            	toReturn.add(Integer.valueOf(userJson.getJSONArray("Servicio").getJSONObject(0).getInt("i_idEstado")).toString());
		            }else{
		            	toReturn.add("0");
		            }
		        }catch(JSONException e){
		        	toReturn.set(0, "1");
		        }
            }
	    }else{
	    	toReturn.set(0,"1");
	    }
	    // Guarantees that index 1 exists for onPostExecute's log, whatever path was taken.
	    toReturn.add("0");
    	Log.d("SetEstadoTaxi: Antes del toReturn", "SetEstadoTaxi: Antes del toReturn"); 
		return toReturn;
	}


	@Override
	protected void onPostExecute(ArrayList<String> result) {
		Log.d("Entro al onPostEcecute SetEstadoTaxi", "Entro al onPostEcecute --"+result.get(0)+" "+result.get(1));
		try{
			// If dismiss throws, the catch sets the tNombreActividad preference to "Login"; the
			// result is still stored and the listener still called afterwards.
			this.dialogoProgreso.dismiss();
		}catch(Exception e){
            global.set_mySharedPreferences("tNombreActividad", "Login");
		}
		// Published before the no-argument callback so the listener reads the state from GlobalV.
		global.set_taxiEstado(result);
        Log.d("Recargo la interface OnSetEstadoTaxiRequest", "Recargo la interface OnSetEstadoTaxiRequest");
		recallActivity.OnSetEstadoTaxiChange();
	}

}
