/*
 * Polls the middleware for a service's status on a background thread until a stop condition holds,
 * the downloads fail, or the task is cancelled. Each poll downloads the service JSON with up to
 * four attempts, reads its status through JsonAnalyzer and checks it against the mode given in
 * params[0] index 0. The result is a two-element list holding an error flag and the last status
 * read. onPostExecute stores that list in GlobalV before calling the OnUserCancelledServiceRequest
 * listener.
 */
package lorralor.AsyncTask;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

import lorralor.DataManager.HttpRequest;
import lorralor.DataManager.JsonAnalyzer;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.ServiceObject;
import lorralor.DataModel.UrlControl;
import lorralor.Interface.OnUserCancelledServiceRequest;
import lorralor.MainPackage.R;

public class GetServiceByIDService extends AsyncTask<ArrayList<Integer>, Void, ArrayList<Integer>> 
{
	private Activity activity;
	private OnUserCancelledServiceRequest recallActivity;
	private ProgressDialog dialogoProgreso;
	private String strJson;
	private String strPath;
	private GlobalV global; 
	private UrlControl CONTROL_URLMiDDEWARES;
	private String URLMiddlewares; 
	private NotificationManager mNManager; 
	
	private static final int NOTIFY_ID = 1100;

	public GetServiceByIDService(Activity activity, OnUserCancelledServiceRequest _recallActivity,ProgressDialog _dialogoProgreso) {
		super();
		this.activity = activity;
		this.recallActivity = _recallActivity;
		this.dialogoProgreso = _dialogoProgreso;
		global = (GlobalV) activity.getApplication();
		CONTROL_URLMiDDEWARES = new UrlControl();
		this.URLMiddlewares = CONTROL_URLMiDDEWARES.URLMiddlewares;
	}

	@Override
	protected ArrayList<Integer> doInBackground(ArrayList<Integer>... params) {
		Integer cantIntentos=0;
		Boolean flagIntentos=false;
		// Index 0 is the error flag (0 ok, 1 failed); index 1, added after the loop, is the last
		// status parsed and stays 0 if no poll parsed one.
		ArrayList<Integer> toReturn=new ArrayList<Integer>();
		Integer intServiceStatus =0;
		Boolean flagStatus=true;
		
		Notification notification = new Notification(R.drawable.ic_barra, "El usuario cancelo el servicio", System.currentTimeMillis());
            
		toReturn.add(0);
		ServiceObject serviceData=new ServiceObject();
		flagStatus=false;
		Integer serviceStatus =0;
		// Each poll waits 1000 ms first. There is no limit on polls while downloads succeed
		// without reaching a stop status, until the task is cancelled.
		while(flagStatus==false && !isCancelled()){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupted wait sets the flag to 1, but a later successful download resets
				// it to 0.
				toReturn.set(0,1);
			}
			cantIntentos=0;
	        flagIntentos=true;
	        while(flagIntentos){	//WEB SERVICE
	        	try {	
					if(cantIntentos>0)
					{
						Thread.sleep(1500);
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} 
		      cantIntentos=cantIntentos+1; 
			  // params[0] index 1 is the service id, and the same URL is requested on every poll.
			  strPath=URLMiddlewares+"middlewares/middlewares/servicios/get_service.php?idservice="+params[0].get(1).toString();
		      try{
					strJson=HttpRequest.GetStringFromHttpGet(strPath);
				     flagIntentos=false;
		             toReturn.set(0,0);
		      } 
		      catch(IllegalStateException e){
		      		toReturn.set(0,1);
					if(cantIntentos<4){
						flagIntentos=true;
					}else{
						flagIntentos=false;
					}		
		      }catch (IOException e) {
		    	  	toReturn.set(0,1);
					if(cantIntentos<4){
						flagIntentos=true;
					}	
					else{
						flagIntentos=false;
					}	
		      }
	      } 
		  if(toReturn.get(0)!=1){		       
			  try {
				 serviceStatus=JsonAnalyzer.JsonGetStatusToGettingServiceStatus(strJson);
				 // Los numeros son codigos de estado del servicio
				 if (params[0].get(0)==1){
					if(serviceStatus==11 ||
							serviceStatus==12 ||
							serviceStatus==13 ||
							serviceStatus==4 ||
							serviceStatus==10){
						flagStatus=true;
					}
				 }
				 if(params[0].get(0)==2){
					if(serviceStatus==4){
						flagStatus=true;
					}
					// Together with the check above, mode 2 keeps polling only while the status is
					// 11: 11 fails both tests, 4 passes the first, and any other code passes the
					// second. Modes other than 1 and 2 never stop here.
					if(serviceStatus!=11 && serviceStatus!=4){
						flagStatus=true;
					}
				 }
			  } catch (JSONException e) {
				// A parse failure flags an error but leaves flagStatus false, so polling goes on
				// and the next good download clears the flag.
				toReturn.set(0,1);
			 }
		  }
		  else{
				// Four failed downloads end the polling with flag 1; for example, failing on the
				// first poll returns [1, 0].
				flagStatus=true;
				toReturn.set(0,1);
		  }	      
	  }
		toReturn.add(serviceStatus);
		return toReturn;
	}

	@Override
	protected void onPostExecute(ArrayList<Integer> result) {
		try{
			// Dismiss errors are swallowed, so the result is still stored and the listener still
			// called.
			if (dialogoProgreso.isShowing()) {
				dialogoProgreso.dismiss();
			}
		}
		catch(Exception e){
				
		}
		global.set_arrServiceStatus(result);
		recallActivity.OnUserCancelledServiceRequest();
		
	}

}
