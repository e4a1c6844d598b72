/*
 * Waits eleven seconds in the background and then calls the OnAsyncTaskTimerRequest callback on
 * the UI thread. It works like the thirty-second timer task: the constructor only stores
 * references, doInBackground just sleeps, and onPostExecute fires the callback. The returned value
 * is always 0 and carries no information about an interruption.
 */
package lorralor.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import lorralor.DataModel.GlobalV;
import lorralor.Interface.OnAsyncTaskTimerRequest;

public class AsyncTaskTimerMapLocation extends AsyncTask<Void,Void,Integer> {

	private OnAsyncTaskTimerRequest recallActivity;
	private Activity activity;
	private ProgressDialog dialogoProgreso;
	private String strJson;
	private String strPath;
	
	private GlobalV global;

	public AsyncTaskTimerMapLocation(Activity activity, OnAsyncTaskTimerRequest recallActivity) {
		this.activity = activity;
		this.recallActivity = recallActivity;
		global = (GlobalV) activity.getApplication();
	}

	protected void onPreExecute () {
		Log.d("Entro al Execute", "Entro al Execute");
	}

	@Override
	protected Integer doInBackground(Void... params) {
		Integer bitError = 0;
		
		try {
			Log.d("AysncTaskTimer", "Empez— timer");
			// Wait for 11 seconds
			Thread.sleep(11000);
            Log.d("AysncTaskTimer", "Termino timer 1");
        } catch (InterruptedException e) {
            e.printStackTrace();
        } 
		return bitError;
	}

	protected void onPostExecute (Integer bitError)
	{	
		Log.d("AysncTaskTimer", "onPostExecute");
		Log.d("AysncTaskTimer", "Temrin— timer");

		// The result passed to onPostExecute is ignored. The listener is told only that the delay
		// is over.
		recallActivity.OnAsyncTaskTimerRequest();
	}

}
