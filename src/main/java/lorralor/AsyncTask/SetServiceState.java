/*
 * Sends a service state change to the middleware in the background and reports, as a three-entry
 * Integer list, whether the request worked, the server's result code and the requested state.
 * onPreExecute shows the progress dialog. doInBackground repeats the HTTP GET up to four times
 * inside an outer loop, which runs the whole exchange again, up to four passes, while any list
 * entry is still null. onPostExecute stores the list in the GlobalV application object and then
 * calls the OnSetServiceStateRequest listener, which takes no arguments and so reads it from
 * there.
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
import lorralor.Interface.OnSetServiceStateRequest;

public class SetServiceState extends AsyncTask<ArrayList<String>, Void, ArrayList<Integer>> {
    private Activity activity;
    private OnSetServiceStateRequest recallActivity;
    private ProgressDialog dialogoProgreso;
    private GlobalV global;
    ArrayList<String> data;
    private ArrayList<Integer> serviceExpiredResponse;
    private UrlControl CONTROL_URLMiDDEWARES;
    private String URLMiddlewares;
    private String strJson;
    private String strPath;
	
	/**
	 * The cast requires the application object to be a GlobalV; otherwise ClassCastException is
	 * thrown on construction.
	 */
	public SetServiceState(Activity activity,OnSetServiceStateRequest recallActivity, ProgressDialog dialogoProgreso) {
		this.activity = activity;
		this.recallActivity = recallActivity;
		this.dialogoProgreso = dialogoProgreso;
        global = (GlobalV) this.activity.getApplication();
        CONTROL_URLMiDDEWARES= new UrlControl();
        URLMiddlewares=CONTROL_URLMiDDEWARES.URLMiddlewares;
	}

	protected void onPreExecute() {
		Log.d("Entro al Execute", "Entro al Execute");
		this.dialogoProgreso.show();
        
	}

	/**
	 * params[0] holds the service id, state id and a time text at indices 0 to 2, and optionally
	 * the taxi id and driver id at 3 and 4. The result is [flag, result, state]: for a successful
	 * call with state "5" and server result 1 it is [0,1,5]; when all HTTP attempts fail it is
	 * [1,0,0].
	 */
	protected ArrayList<Integer> doInBackground(ArrayList<String>... params) {
        serviceExpiredResponse= new ArrayList<Integer>();
        Log.d("SetService>State: Pongo el bit 1-0", "SetService>State: Pongo el bit 1-0");
        // Indices 1 and 2 start as null; the outer loop uses those nulls to detect a pass in which
        // parsing never filled them.
        serviceExpiredResponse.add(0);
        serviceExpiredResponse.add(null);
        serviceExpiredResponse.add(null);
        
        Integer cantIntentosNullException=0;
        Boolean flagNullException=true;
        while(flagNullException){
            Boolean flagIntentos=true;
            Integer cantIntentos=0;
            while(flagIntentos){
                /* timer to wait for the data response */
                try {
                	// Waits 1.5 s before attempts 2 to 4. The counter resets on each outer pass,
                	// so one pass makes at most four requests.
                	if(cantIntentos>0){
	                    Log.d("GetTaxisCerca: Esperando timer", "GetTaxisCerca: Esperando timer");
    	                Thread.sleep(1500);
                	}
                } catch (InterruptedException ie) {
                    serviceExpiredResponse.set(0, 1);
                }
                cantIntentos+=1;
                Log.d("GetTaxisCerca: cantIntentos",cantIntentos.toString());
            //get the json file from url
                try{
                    // When either optional id is null, the short URL without idTaxi and
                    // idConductor is used. A list of only three entries makes get(3) throw
                    // IndexOutOfBoundsException, which the catch below turns into the same short
                    // URL. Spaces in the time text become %20.
                    if(params[0].get(3)==null||params[0].get(4)==null){
                        strPath = URLMiddlewares+"middlewares/middlewares/servicios/set_service_estado.php?idservice="+params[0].get(0)+"&idestado="+params[0].get(1)+"&tiempo="+params[0].get(2).replace(" ", "%20");
                    }else{
                        strPath = URLMiddlewares+"middlewares/middlewares/servicios/set_service_estado.php?idservice="+params[0].get(0)+"&idestado="+params[0].get(1)+"&tiempo="+params[0].get(2).replace(" ", "%20")+"&idTaxi="+params[0].get(3)+"&idConductor="+params[0].get(4);
                    }
                }catch(Exception e){
                    strPath = URLMiddlewares+"middlewares/middlewares/servicios/set_service_estado.php?idservice="+params[0].get(0)+"&idestado="+params[0].get(1)+"&tiempo="+params[0].get(2).replace(" ", "%20");
                }
                // For state "14" the URL is logged a second time under a separate tag.
                if(params[0].get(1).equals("14")){
                    Log.d("-----------------SetServiceState: strPath", strPath);
                }
                try{
                    Log.d("strPath: SetServiceState", strPath);
                    strJson = HttpRequest.GetStringFromHttpGet(strPath);
                    Log.d("strJson: SetServiceState", strJson);
                    flagIntentos=false;
                    serviceExpiredResponse.set(0, 0);
                }catch(IllegalStateException e){
                    serviceExpiredResponse.set(0, 1);
                    // The count is raised before the request, so attempts 1 to 3 retry on failure
                    // and the 4th ends the loop with the flag at 1.
                    if(cantIntentos<4){
                        flagIntentos=true;
                    }else{
                        flagIntentos=false;
                    }
                }catch(IOException e){
                    serviceExpiredResponse.set(0, 1);
                    if(cantIntentos<4){
                        flagIntentos=true;
                    }else{
                        flagIntentos=false;
                    }
                }
            }//end while
            if(serviceExpiredResponse.get(0)!=1){
                try {
                    JSONObject serviceJson= new JSONObject(strJson);
                    // params[0].get(1) must be a decimal integer, since Integer.parseInt reads it
                    // into index 2 as an echo of the requested state.
                    serviceExpiredResponse.set(1,serviceJson.getInt("result"));
                    serviceExpiredResponse.set(2,Integer.parseInt(params[0].get(1)));
                    Log.d("SetService>State: Pongo el bit 4-1", "result="+serviceJson.getInt("result")+" - "+params[0].get(1));
                } catch (JSONException e) {
                    Log.d("SetService>State: Pongo el bit 4-1", "SetService>State: Pongo el bit 4-1");
                    // Unparsable JSON or a missing result key sets the flag and, on a first pass,
                    // leaves indices 1 and 2 null, which makes the outer loop send the request
                    // again.
                    serviceExpiredResponse.set(0, 1);
                }
            }else{
                // When every request failed, indices 1 and 2 become 0, so the null check below
                // ends the outer loop after this pass.
                serviceExpiredResponse.set(1, 0);
                serviceExpiredResponse.set(2, 0);
            }
            cantIntentosNullException+=1;
            // The outer loop ends once no entry is null. After a fourth pass that still has nulls,
            // it stops and forces the flag to 1, so indices 1 and 2 can then reach the caller as
            // null.
            if(serviceExpiredResponse.get(0)!=null&&serviceExpiredResponse.get(1)!=null&&serviceExpiredResponse.get(2)!=null){
                flagNullException=false;
            }else{
                if(cantIntentosNullException<4){
                    flagNullException=true;
                }else{
                    flagNullException=false;
                    serviceExpiredResponse.set(0, 1);
                }
            }
        }//end while
		return serviceExpiredResponse;
	}

	@Override
	protected void onPostExecute(ArrayList<Integer> result) {
		Log.d("Entro al onPostExecute", "Entro al onPostExecute");
		this.dialogoProgreso.dismiss();
		// Stored before the listener is called because OnSetServiceStateRequest receives no
		// arguments and reads the list from GlobalV.
		global.set_iServiceExpiredResponse(result);
        recallActivity.OnSetServiceStateRequest();
	}

}
