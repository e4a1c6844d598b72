/*
 * Waits ten seconds on a background thread and then turns a status string into a two-element
 * result list, with no network call. onPostExecute stores the list in GlobalV and then notifies
 * the callback, which reads it from there. No progress dialog is involved.
 */
package lorralor.AsyncTask;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import lorralor.DataModel.GlobalV;
import lorralor.DataModel.UrlControl;
import lorralor.Interface.OnValidServiceCancel;

public class ValidServiceCancel extends AsyncTask<ArrayList<String>, Void, ArrayList<String>>{
	
	private Activity activity;
	private OnValidServiceCancel recallActivity;
	private GlobalV global;
	private String strJson;
	private String strPath;
	private UrlControl CONTROL_URLMiDDEWARES;
	private String URLMiddlewares;
	private ArrayList<Integer> data;
	private Integer iIDEstadoTaxi;
	
	public ValidServiceCancel(Activity activity, OnValidServiceCancel recallActivity){
		
		this.activity = activity;
		this.recallActivity = recallActivity;
		this.global = (GlobalV)activity.getApplication();
		
		CONTROL_URLMiDDEWARES = new UrlControl();
		URLMiddlewares = CONTROL_URLMiDDEWARES.URLMiddlewares;
		
	}//Fin del constructor
	
	@Override
	protected void onPreExecute() {
		
		Log.d("Entro al Execute SetEstadoTaxi", "Entro al Execute");
		
	}//Fin onPreExecute

	@Override
	protected ArrayList<String> doInBackground(ArrayList<String> ... params) {

		ArrayList<String> toReturn = new ArrayList<String>();

		try {
			// Blocks for 10 s (10000 ms); an interrupt only prints the stack trace and the check
			// runs immediately.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// This is an exact string match: only "4" yields ["0","4"], and any other value, including
		// "04", yields ["1","1"].
		if(params[0].get(0).equals("4") ){
			toReturn.add("0");//VARIABLE 0
			toReturn.add("4");//VALOR QUE UTILIZAMOS PARA SABER QUE ESTA VALIDO EL REQUEST
		}else{
			toReturn.add("1");//VARIABLE 0
			toReturn.add("1");//VALOR QUE UTILIZAMOS PARA SABER QUE REQUEST CANCELADO
		}
		return toReturn;
	}
	
	/**
	 * GlobalV is set first so the callback sees the new list.
	 */
	@Override
	protected void onPostExecute(ArrayList<String> result) {
		
		//Asignar a la variable global
		global.set_validServiceCancel(result);
		
		//Hacer el llamado al Activity
		recallActivity.OnValidServiceCancel();
	}
}
