/*
 * Waits thirty seconds off the main thread and then notifies the caller through its
 * OnAsyncTaskTimerRequest callback. The constructor stores the activity and the callback.
 * doInBackground only sleeps, and onPostExecute runs on the UI thread after the sleep and invokes
 * the callback. The result is always 0, so a full wait and an interrupted one look the same.
 */
package lorralor.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import lorralor.DataModel.GlobalV;
import lorralor.Interface.OnAsyncTaskTimerRequest;

public class AsyncTaskTimer extends AsyncTask<Void,Void,Integer> {

	private OnAsyncTaskTimerRequest recallActivity;
	private Activity activity;
	private ProgressDialog dialogoProgreso;
	private String strJson;
	private String strPath;
	
	private GlobalV global;

	public AsyncTaskTimer(Activity activity, OnAsyncTaskTimerRequest recallActivity) {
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
			// Wait for 30 seconds
			Thread.sleep(30000);
            Log.d("AysncTaskTimer", "Termino timer 1");
        } catch (InterruptedException e) {
            e.printStackTrace();
        } 
		// bitError is never changed from 0, whether the sleep completes or is interrupted.
		return bitError;
	}

	protected void onPostExecute (Integer bitError)
	{	
		Log.d("AysncTaskTimer", "onPostExecute");
		Log.d("AysncTaskTimer", "Temrin— timer");

		// The callback takes no arguments, so the integer result is not passed on to the listener.
		recallActivity.OnAsyncTaskTimerRequest();
	}

}
