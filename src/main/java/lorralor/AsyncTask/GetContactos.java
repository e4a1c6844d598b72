/*
 * Runs a background HTTP GET for a user's contact list and hands the parsed contacts to the app's
 * shared GlobalV object. doInBackground tries the request up to four times, pausing 1.5 seconds
 * between attempts, then parses the JSON body into ContactosObject entries. Slot 0 of the returned
 * list is a status marker whose _bitError is 0 on success and 1 on failure, and the contacts
 * follow it. onPostExecute stores the list with set_listContactos and only then calls
 * OnGetContactos, so the data is in place when the callback runs.
 */
package lorralor.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import lorralor.DataManager.HttpRequest;
import lorralor.DataModel.ContactosObject;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.UrlControl;
import lorralor.Interface.OnGetContactos;

public class GetContactos extends
		AsyncTask<ArrayList<String>, Void, ArrayList<ContactosObject>> {

	private Activity activity;
	private OnGetContactos recallActivity;
	private ProgressDialog dialogoProgreso;
	private GlobalV global;

	private UrlControl _UrlControl;
	private String URLMiddlewares;

	private boolean isShow;

	// JSON
	private String strPath;
	private String strJson;

	/**
	 * The activity's Application must be a GlobalV or the cast throws ClassCastException; the
	 * middleware base URL is read once here and reused by every attempt.
	 */
	public GetContactos(Activity activity, OnGetContactos recallActivity,
			ProgressDialog dialogoProgreso, boolean IsShow) {
		this.activity = activity;
		this.recallActivity = recallActivity;
		this.dialogoProgreso = dialogoProgreso;
		this.isShow = IsShow;

		global = (GlobalV) activity.getApplication();
		_UrlControl = new UrlControl();
		URLMiddlewares = _UrlControl.URLMiddlewares;
	}

	@Override
	protected void onPreExecute() {
		try {
			// Any exception raised while showing the dialog is ignored so the request still runs.
			if (isShow) {
				dialogoProgreso.show();
			}
		} catch (Exception e) {

		}
	}

	@Override
	protected ArrayList<ContactosObject> doInBackground(
			ArrayList<String>... params) {
		ArrayList<Integer> getTaxisInfo = new ArrayList<Integer>();
		ArrayList<ContactosObject> arrContactosObjects = new ArrayList<ContactosObject>();
		// The marker is added before the loop so the catch blocks can always call set(0, ...) on
		// an existing slot.
		ContactosObject ContactosData = new ContactosObject();
		ContactosData._bitError = 0;
		ArrayList<String> getContactosInfo = params[0];

		arrContactosObjects.add(ContactosData);

		Boolean flagIntentos = true;
		Integer cantIntentos = 0;

		while (flagIntentos) {
			try {
				// The pause applies only from the second attempt on, so a first success costs no
				// delay.
				if (cantIntentos > 0) {
					Thread.sleep(1500);
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			cantIntentos++;
			// params[0] must hold at least two strings, with the current user id first; each is
			// URL-encoded before it goes into the query.
			strPath = URLMiddlewares
					+ "middlewares/middlewares/chat/get_contactos.php?idCurrentUser="
					+ URLEncoder.encode(getContactosInfo.get(0)) + "&parametro="
					+ URLEncoder.encode(getContactosInfo.get(1));
			Log.d("GetAddContactos: ", strPath);
			try {

				strJson = HttpRequest.GetStringFromHttpGet(strPath);
				Log.d("GetAddContactos: ", strJson);
				flagIntentos = false;
				// A fresh marker with _bitError 0 replaces any error flag left by an earlier
				// failed attempt.
				ContactosData = new ContactosObject();
				ContactosData._bitError = 0;
				arrContactosObjects.set(0, ContactosData);

			} catch (IllegalStateException e) {
				Log.d("Get friens: Se totio 1", "Get TAxis: Se totio 1" + e);
				ContactosData = new ContactosObject();
				ContactosData._bitError = 1;
				arrContactosObjects.set(0, ContactosData);
				// cantIntentos is already incremented, so failures on attempts 1 to 3 retry and a
				// fourth failure ends the loop with _bitError 1.
				if (cantIntentos < 4) {
					flagIntentos = true;
				} else {
					flagIntentos = false;
				}
			} catch (IOException e) {

				Log.d("Get friens: Se totio 2", "Get TAxis: Se totio 2" + e);
				ContactosData = new ContactosObject();
				ContactosData._bitError = 1;
				arrContactosObjects.set(0, ContactosData);
				if (cantIntentos < 4) {
					flagIntentos = true;
				} else {
					flagIntentos = false;
				}
			}
		}
		// Parsing runs only when the last attempt succeeded; after four failures the list holds
		// just the error marker.
		if (arrContactosObjects.get(0)._bitError != 1) {
			try {

				JSONObject InfoJson = new JSONObject(strJson);

				Integer cantContactos = InfoJson.getJSONArray("contactosResul")
						.length();

				Log.d("friens: count", "" + cantContactos);
				for (Integer i = 0; i < cantContactos; i++) {
					ContactosData = new ContactosObject();
					JSONObject ContactosLocations = InfoJson.getJSONArray(
							"contactosResul").getJSONObject(i);

					ContactosData._idContactos = ContactosLocations
							.getString("i_idContactos");
					ContactosData._idUsuario = ContactosLocations
							.getString("i_idUsuario");
					ContactosData._nombre = ContactosLocations
							.getString("t_nombre");
					ContactosData._apellido = ContactosLocations
							.getString("t_apellido");
					ContactosData._telefono = ContactosLocations
							.getString("t_telefono");
					ContactosData._foto = ContactosLocations
							.getString("t_foto");
					ContactosData._email = ContactosLocations
							.getString("t_email");
					ContactosData._cedula = ContactosLocations
							.getString("t_cedula");
					ContactosData._idEstado = ContactosLocations
							.getString("i_idEstado");
					ContactosData._activo = ContactosLocations
							.getString("t_activo");

					// Contacts are appended after the marker, so contact i sits at index i + 1;
					// two contacts give a list of size 3.
					arrContactosObjects.add(ContactosData);
				}
			}

			catch (JSONException e) {
				Log.d("Get friens: Se totio 3", "Get TAxis: Se totio 3" + e);

				// On a malformed body or a missing key the marker is flagged, but contacts already
				// appended stay in the list.
				ContactosData = new ContactosObject();
				ContactosData._bitError = 1;
				arrContactosObjects.set(0, ContactosData);
			}
		}
		Log.d("friens: Termino DoBackgorund", "GetTaxis: Termino DoBackgorund");
		return arrContactosObjects;
	}

	@Override
	protected void onPostExecute(ArrayList<ContactosObject> result) {

		if (isShow) {
			dialogoProgreso.dismiss();
		}

		// The list is stored before the callback fires because OnGetContactos takes no arguments.
		global.set_listContactos(result);
		recallActivity.OnGetContactos();
	}
}
