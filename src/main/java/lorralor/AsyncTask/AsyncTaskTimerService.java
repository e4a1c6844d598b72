/*
 * Shows a countdown in a non-cancelable progress dialog supplied by the caller, then notifies the
 * caller through OnAsyncTaskTimerRequestService. onPreExecute shows the dialog with the starting
 * count. doInBackground publishes each remaining second and sleeps one second per step, and
 * onProgressUpdate rewrites the dialog message on the UI thread. Nothing in this task dismisses
 * the dialog.
 */
package lorralor.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import lorralor.DataModel.GlobalV;
import lorralor.Interface.OnAsyncTaskTimerRequestService;

public class AsyncTaskTimerService extends AsyncTask<Void,Integer,Integer> {

	private OnAsyncTaskTimerRequestService recallActivity;
	private Activity activity;
	private ProgressDialog dialogoProgreso;
	private String strJson;
	private String strPath;
	
	private GlobalV global;
	private int time;
	private ProgressDialog proggres;

	/**
	 * proggres must be non-null, because onPreExecute calls methods on it straight away. time is
	 * the number of seconds to count down from.
	 */
	public AsyncTaskTimerService(Activity activity, OnAsyncTaskTimerRequestService recallActivity,int time,ProgressDialog proggres) {
		this.activity = activity;
		this.recallActivity = recallActivity;
		global = (GlobalV) activity.getApplication();
		this.time=time;
		this.proggres=proggres;
		
	}

	protected void onPreExecute () {
		proggres.setMessage("Enviando respuesta en "+this.time);
	    proggres.setCancelable(false);
	    proggres.show();
		Log.d("Entro al Execute", "Entro al Execute");
	}

	@Override
	protected Integer doInBackground(Void... params) {
		Integer aa = 0;
		Log.d("time",""+time);
		try {
			// Count down one second per step, reporting the remaining seconds
			for(int k=time;k>=0;k--){
				Log.d("time",""+time);
				Log.d("time",""+time);
				publishProgress(k);
				Thread.sleep(1000);
			}
			Log.d("AysncTaskTimer", "Empez— timer SERVICE");
            Log.d("AysncTaskTimer", "Termino timer 1 SERVICE");
            return aa; 
        } catch (InterruptedException e) {
            e.printStackTrace();
        } 
		return aa;
	}
	
	/**
	 * progress[0] is the single value passed to publishProgress, which is the number of seconds
	 * still remaining.
	 */
	protected void onProgressUpdate(Integer... progress) {
        proggres.setMessage("Enviando respuesta en "+progress[0]);
    }

	protected void onPostExecute (Integer bitError)
	{	
		Log.d("AysncTaskTimer", "onPostExecute");
		Log.d("AysncTaskTimer", "Temrin— timer");

		recallActivity.AsyncTaskTimerRequestService();
	}

}
