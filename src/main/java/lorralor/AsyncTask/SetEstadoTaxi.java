/*
 * Sends a taxi state change to the middleware and then reads the taxi back to learn the state the
 * server now holds, all off the UI thread. onPreExecute shows the supplied progress dialog.
 * doInBackground runs two bounded retry loops of HTTP GETs and then parses the second response as
 * JSON. onPostExecute stores the resulting string list in the GlobalV application object before
 * calling the listener, so the listener reads it from there. The list holds an error flag at index
 * 0 ("0" success, "1" failure), the parsed state when the read-back succeeded, and a trailing "0".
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
import lorralor.Interface.OnSetEstadoTaxiRequest;

public class SetEstadoTaxi extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
	private Activity activity;
	private OnSetEstadoTaxiRequest recallActivity;
	private ProgressDialog dialogoProgreso;
    private GlobalV global;
    private ArrayList<Integer> data;
    private UrlControl CONTROL_URLMiDDEWARES;
	private String URLMiddlewares;
	private String strJson;
	private String strPath;
	private Integer iIDEstadoTaxi;
	
	/**
	 * Stores the collaborators and reads the middleware base URL once for both requests. The cast
	 * throws ClassCastException here, before any network work, if the activity's Application is
	 * not a GlobalV.
	 */
	public SetEstadoTaxi(Activity activity,OnSetEstadoTaxiRequest recallActivity, ProgressDialog dialogoProgreso) {
		this.activity = activity;
		this.recallActivity = recallActivity;
		this.dialogoProgreso = dialogoProgreso;
        global = (GlobalV) this.activity.getApplication();
        CONTROL_URLMiDDEWARES= new UrlControl();
        URLMiddlewares=CONTROL_URLMiDDEWARES.URLMiddlewares;
	}

	/**
	 * Runs on the UI thread before doInBackground; a failure to show the dialog is only logged, so
	 * the request still goes ahead.
	 */
	protected void onPreExecute() {
		Log.d("Entro al Execute SetEstadoTaxi", "Entro al Execute");
		try
		{
			this.dialogoProgreso.show();
		}catch(Exception e)
		{
			Log.d("Set Estado Taxi","Error Al pintar El Progress Dialogo En onPrEeXECUTE");
		}
        
	}

	/**
	 * Expects params[0] to hold, in order, taxi id, new state id, token, driver id and user id;
	 * fewer than five entries throws IndexOutOfBoundsException when the URL is built. Example
	 * results: ["0","3","0"] when the server reports state 3, ["0","0","0"] when result is not 1,
	 * and ["1","0"] when either request fails all attempts.
	 */
	protected ArrayList<String> doInBackground(ArrayList<String>... params) {
		ArrayList<String> toReturn = new ArrayList<String>();
		// Index 0 is the error flag. Each failed attempt sets it to "1" and each success resets it
		// to "0", so only the last attempt decides.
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
	        	// The first attempt runs at once; attempts 2 to 4 each wait 1.5 s, so this loop
	        	// sleeps at most 4.5 s.
	        	if(cantIntentos>0){
		        	Log.d("GetTaxisCerca: Esperando timer", "GetTaxisCerca: Esperando timer");
		            Thread.sleep(1500);
		            Log.d("GetTaxisCerca: Esperando timer 2", "GetTaxisCerca: Esperando timer 2");
	        	}
	        } catch (InterruptedException ie) {
	        	Log.d("SetEstadoTaxi: InterruptedException", "SetEstadoTaxi: InterruptedException");
	            // An interrupted wait marks failure, but the attempt still runs, and a success
	            // overwrites the flag.
	            toReturn.set(0, "1");
	        }catch( Exception e1){
	        	Log.d("SetEstadoTaxi: Todas la Excepciones", "SetEstadoTaxi: Todas la Excepciones");
	        }
	        // The count is raised before the request, so the checks below allow 4 attempts: after
	        // failed attempts 1, 2 and 3 the loop repeats, and after a failed 4th it stops with
	        // the flag at "1".
	        cantIntentos+=1;
	        Log.d("SetEstadoTaxi: cantIntentos",cantIntentos.toString());
        //get the json file from url
	        Log.d("SetEstadoTaxi: params[0].size()",""+params[0].size());
	        strPath = URLMiddlewares+"middlewares/middlewares/taxis/set_estado_taxi.php?idtaxi="+params[0].get(0).toString()+"&idestado="+params[0].get(1).toString()+"&sesion=1"+"&token="+params[0].get(2).toString()+"&idConductor="+params[0].get(3).toString()+"&idUsuario="+params[0].get(4).toString();
	        // the session token is masked before logging
	        Log.d("En el doBG antes de insertar strPath",strPath.replaceAll("token=[^&]*", "token=***"));
	        try{
	        	// Failure arrives as IllegalStateException or IOException. The body stored in
	        	// strJson is later overwritten by the read-back, so only the second response is
	        	// parsed.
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
	    
	    
	    
	    
	    
	    // The read-back is attempted only when the state change was sent; otherwise the flag stays
	    // "1" and no state is appended.
	    if(toReturn.get(0)!="1"){
            Integer cantIntentos2=0;
            Boolean flagIntentos2=true;
            while(flagIntentos2){
                /* timer to wait for the data response */
                try {
                	if(cantIntentos2>0){
    	                Log.d("GetTaxisCerca: Esperando timer", "GetTaxisCerca: Esperando timer");
    	                // Read-back attempts are spaced 3 s apart, up to four attempts, so this
    	                // loop sleeps at most 9 s.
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
		            // When result is 1, i_idEstado of the first Servicio element is appended as
		            // index 1; any other result appends "0". A missing key throws JSONException,
		            // which only sets the flag, so nothing is appended in that case.
		            Integer answer=userJson.getInt("result");
		            Log.d("answer",answer.toString());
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
	    // Always appended, so the list has at least two entries and onPostExecute can read
	    // result.get(1) on every path.
	    toReturn.add("0");
    	Log.d("SetEstadoTaxi: Antes del toReturn", "SetEstadoTaxi: Antes del toReturn"); 
		return toReturn;
	}


	@Override
	protected void onPostExecute(ArrayList<String> result) {
		Log.d("Entro al onPostEcecute SetEstadoTaxi", "Entro al onPostEcecute --"+result.get(0)+" "+result.get(1));
		// Any exception from dismiss is swallowed, so the result is still stored and the listener
		// still called.
		try{
			this.dialogoProgreso.dismiss();
		}catch(Exception e){
		}
		// Stored before the callback because the listener receives no arguments and reads the
		// state from GlobalV.
		global.set_taxiEstado(result);
        Log.d("Recargo la interface OnSetEstadoTaxiRequest", "Recargo la interface OnSetEstadoTaxiRequest");
		recallActivity.OnSetEstadoTaxiRequest();
	}

}
