/*
 * Asks the server for the session state of a taxi and driver pair on a background thread and hands
 * the answer to GlobalV. The request is retried up to four times with 1.5-second pauses. The
 * result list holds a status code at index 0 (0 for success, 1 for error) and, on success, the
 * estadoSesion value at index 1. onPostExecute stores it with set_infoSesion and then calls
 * OnInfoSesion.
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
import lorralor.Interface.OnInfoSesion;

public class GetEstadoSesion extends
		AsyncTask<ArrayList<Integer>, Void, ArrayList<Integer>> {

	// Activity
	private Activity activity;
	private OnInfoSesion recallActivity;
	private ProgressDialog dialogoProgreso;
	private GlobalV global;

	// Control
	private UrlControl CONTROL_URLMiDDEWARES;
	private String URLMiddlewares;

	// JSON data web service
	private String strJson;
	private String strPath;

	/**
	 * The activity's Application must be a GlobalV, and dialogoProgreso must be non-null because
	 * it is shown and dismissed unconditionally.
	 */
	public GetEstadoSesion(Activity activity, OnInfoSesion recallActivity,
			ProgressDialog dialogoProgreso) {
		this.activity = activity;
		this.recallActivity = recallActivity;
		this.dialogoProgreso = dialogoProgreso;

		global = (GlobalV) activity.getApplication();

		CONTROL_URLMiDDEWARES = new UrlControl();
		URLMiddlewares = CONTROL_URLMiDDEWARES.URLMiddlewares;

	}

	@Override
	protected void onPreExecute() {
		Log.d("Entro al Execute", "Entro al Execute");
		dialogoProgreso.show();
	}

	@Override
	protected ArrayList<Integer> doInBackground(ArrayList<Integer>... params) {
		Log.d("Entro al doInBackGroun", "Entro al doInBackGroun");
		Boolean flagIntentos = true;
		Integer cantIntentos = 0;
		ArrayList<Integer> infoSesion = new ArrayList<Integer>();
		// Index 0 starts as 0 and is overwritten by each attempt's outcome.
		infoSesion.add(0);
		while (flagIntentos) {
			try {
				if (cantIntentos > 0) {
					Log.d("GetTaxisCerca: Esperando timer",
							"GetTaxisCerca: Esperando timer");
					Thread.sleep(1500);
				}
			} catch (InterruptedException e) {
				// An interrupted pause flags an error, but a successful request in the same
				// attempt sets the flag back to 0.
				infoSesion.set(0, 1);
			}

			cantIntentos++;
			Log.d("GetEstadoSesion: cantIntentos", cantIntentos.toString());

			// params[0] holds the taxi id and then the driver id; their toString values go into
			// the query without URL encoding.
			strPath = URLMiddlewares
					+ "middlewares/middlewares/taxis/get_session_state.php?idTaxi="
					+ params[0].get(0).toString() + "&idConductor="
					+ params[0].get(1).toString();
			Log.d("GetEstadoSesion: strPath", strPath);
			try {
				Log.d("GetEstadoSesion: strJson 0", "GetEstadoSesion: strJson 0");
				strJson = HttpRequest.GetStringFromHttpGet(strPath);
				Log.d("GetEstadoSesion: strJson 1", "GetEstadoSesion: strJson 1");
				flagIntentos = false;
				Log.d("GetEstadoSesion: strJson 2", "GetEstadoSesion: strJson 2");
				infoSesion.set(0, 0);
				Log.d("GetEstadoSesion: strJson 3", "GetEstadoSesion: strJson 3");
			} catch (IllegalStateException e) {
				infoSesion.set(0, 1);
				// Failures on attempts 1 to 3 retry; the fourth ends the loop with status 1.
				if (cantIntentos < 4) {
					flagIntentos = true;
				} else {
					flagIntentos = false;
				}
			} catch (IOException e) {
				Log.d("Error en GetGenerlInfoAsyncTask2",
						"Error en GetGenerlInfoAsyncTask2");
				infoSesion.set(0, 1);
				if (cantIntentos < 4) {
					flagIntentos = true;
				} else {
					flagIntentos = false;
				}

			}

		}
		try {
			// get(0) is unboxed against the int literal, so this is a numeric comparison.
			if (infoSesion.get(0) == 0) {
				JSONObject InfoJson = new JSONObject(strJson);

				JSONObject J_infoObject = InfoJson.getJSONArray("response")
						.getJSONObject(0);
				// Only the first object of the response array is read; a successful result is [0,
				// estadoSesion].
				infoSesion.add(J_infoObject.getInt("estadoSesion"));
			}
		} catch (JSONException e) {
			// A parse failure leaves the one-element list [1], with no state value.
			infoSesion.set(0, 1);
		}
		Log.d("Termino al doInBackGroun", "Termino al doInBackGroun");
		return infoSesion;
	}

	@Override
	protected void onPostExecute(ArrayList<Integer> result) {
		dialogoProgreso.dismiss();

		global.set_infoSesion(result);
		recallActivity.OnInfoSesion();
	}
}
