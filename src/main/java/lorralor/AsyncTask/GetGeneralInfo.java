/*
 * Loads general service statistics from the middleware on a background thread and passes them to
 * GlobalV via setGeneralInfo before calling onGeneralInfoRequest. The fetch takes no input and is
 * retried up to four times with 1.5-second pauses. Its result is a list of strings whose index 0
 * is a status flag, "0" for success or "1" for failure.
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
import lorralor.Interface.OnGeneralInfoRequest;

public class GetGeneralInfo extends AsyncTask<Void, Void, ArrayList<String>> {

	// Activity
	private Activity activity;
	private OnGeneralInfoRequest recallActivity;
	private ProgressDialog dialogoProgreso;
	private GlobalV global;
	private boolean showDialog;
	// Control
	private UrlControl CONTROL_URLMiDDEWARES;
	private String URLMiddlewares;

	// JSON data web service
	private String strJson;
	private String strPath;

	/**
	 * showDialog governs both show and dismiss, so the dialog is never touched when it is false;
	 * the Application must be a GlobalV.
	 */
	public GetGeneralInfo(Activity activity,
			OnGeneralInfoRequest recallActivity,
			ProgressDialog dialogoProgreso, boolean showDialog) {
		this.activity = activity;
		this.recallActivity = recallActivity;
		this.dialogoProgreso = dialogoProgreso;
		this.showDialog = showDialog;
		global = (GlobalV) activity.getApplication();

		CONTROL_URLMiDDEWARES = new UrlControl();
		URLMiddlewares = CONTROL_URLMiDDEWARES.URLMiddlewares;

	}

	@Override
	protected void onPreExecute() {
		Log.d("Entro al Execute", "Entro al Execute");
		if (showDialog)
			dialogoProgreso.show();
	}

	@Override
	protected ArrayList<String> doInBackground(Void... params) {
		Log.d("Entro al doInBackGroun", "Entro al doInBackGroun");
		Boolean flagIntentos = true;
		Integer cantIntentos = 0;
		ArrayList<String> infoTaxiFacil = new ArrayList<String>();
		// The status slot is reserved first so each attempt can overwrite it with set.
		infoTaxiFacil.add("0");
		while (flagIntentos) {
			try {
				if (cantIntentos > 0) {
					Log.d("GetTaxisCerca: Esperando timer",
							"GetTaxisCerca: Esperando timer");
					Thread.sleep(1500);
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			cantIntentos++;
			Log.d("GetGeneralInfo: cantIntentos", cantIntentos.toString());
			strPath = URLMiddlewares
					+ "middlewares/middlewares/servicios/get_info.php";
			try {
				strJson = HttpRequest.GetStringFromHttpGet(strPath);
				flagIntentos = false;
				infoTaxiFacil.set(0, "0");
			} catch (IllegalStateException e) {
				infoTaxiFacil.set(0, "1");
				// Attempts 1 to 3 retry after a failure; a fourth failure stops the loop with
				// status "1".
				if (cantIntentos < 4) {
					flagIntentos = true;
				} else {
					flagIntentos = false;
				}
			} catch (IOException e) {
				Log.d("Error en GetGenerlInfoAsyncTask2",
						"Error en GetGenerlInfoAsyncTask2" + e);
				infoTaxiFacil.set(0, "1");
				if (cantIntentos < 4) {
					flagIntentos = true;
				} else {
					flagIntentos = false;
				}

			}

		}
		try {
			if (infoTaxiFacil.get(0) == "0") {
				JSONObject InfoJson = new JSONObject(strJson);

				// Only the first object of registrados is read; on success the list becomes
				// status, user count, taxi count, service count and driver app version, five
				// strings in all.
				JSONObject J_infoObject = InfoJson.getJSONArray("registrados")
						.getJSONObject(0);
				infoTaxiFacil.add(J_infoObject.getString("CantUsuarios"));
				infoTaxiFacil.add(J_infoObject.getString("CantTaxis"));
				infoTaxiFacil.add(J_infoObject.getString("CantServicios"));
				infoTaxiFacil.add(J_infoObject
						.getString("androidAppDriverVersion"));
			}
		} catch (JSONException e) {
			// If a key is missing, fields already added stay in the list behind the "1" flag.
			infoTaxiFacil.set(0, "1");
		}
		Log.d("Termino al doInBackGroun", "Termino al doInBackGroun");
		return infoTaxiFacil;
	}

	@Override
	protected void onPostExecute(ArrayList<String> result) {
		if (showDialog)
			dialogoProgreso.dismiss();
		// The result is stored before the callback so the data is in place when
		// onGeneralInfoRequest runs.
		global.setGeneralInfo(result);
		recallActivity.onGeneralInfoRequest();
	}
}
