/*
 * Lets the user type a pickup address and notes, then asks the middleware for nearby taxis for
 * that address. Addresses shorter than 10 characters are rejected with a toast and no request is
 * sent. A valid address starts a background thread that calls HttpRequest.GetStringFromHttpGet and
 * hands the response to JsonAnalyzer. The screen finishes only when both steps succeed. Network or
 * parse failures post the shared avisoConexion toast back to the UI thread. The back image returns
 * to WaitingService2 and passes along the iIDTaxi received in the launching intent.
 */
package lorralor.MainPackage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;

import lorralor.DataManager.HttpRequest;
import lorralor.DataManager.JsonAnalyzer;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.UrlControl;

public class ServiceRequest extends Activity{

	private GlobalV global;
	/**
	 * Fields rather than locals so the click listener can write them and the worker thread can
	 * read strAddress. Each click overwrites them.
	 */
	String strAddress,strObservaciones,strCompleteAddress;
	Integer iIDTaxi;
	private UrlControl CONTROL_URLMiDDEWARES;
	private String URLMiddlewares;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.servicerequest);
		Button btnNewService = (Button) findViewById(R.id.btnNewService);
		final EditText edittAddress = (EditText) findViewById(R.id.edittAddress);
		final EditText edittObservaciones = (EditText) findViewById(R.id.edittObservaciones);
		
		// The application object is cast to GlobalV, so the manifest's application class must be
		// GlobalV or a subclass, or this throws ClassCastException.
		global = ((GlobalV)getApplication());
		
		CONTROL_URLMiDDEWARES = new UrlControl();
		// The request path is appended directly to this base, so the base must end with a slash
		// for the URL to be well formed.
		URLMiddlewares = CONTROL_URLMiDDEWARES.URLMiddlewares;

		// getExtras() is null when the launching intent carried no extras, which would throw here.
		// getInt returns 0 if only the key is missing.
		iIDTaxi = getIntent().getExtras().getInt("iIDTaxi");
		
		ImageView imagevBtnVolver = (ImageView) findViewById(R.id.imagevBtnVolver);
		imagevBtnVolver.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View arg0) {
				Log.d("ServiceRequest: Volver a WaitingService", "ServiceRequest: Volver a WaitingService");
				Log.d("ServiceRequest: iIDTaxi", iIDTaxi.toString());
				// The same taxi id is forwarded so WaitingService2 gets it back, and finish()
				// keeps this screen off the back stack.
				startActivity(new Intent(ServiceRequest.this, WaitingService2.class).putExtra("iIDTaxi", iIDTaxi));
				finish();
			}
		});
		
		btnNewService.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("ServiceRequest: Enrtro al boton nueva direccion", "ServiceRequest: Enrtro al boton nueva direccion");
				// The address is encoded when it goes into the request URL.
				strAddress = edittAddress.getText().toString();
				strObservaciones = edittObservaciones.getText().toString();
				// Joined with a single space, e.g. "Calle 10 # 5-20" and "Torre 2" give "Calle 10
				// # 5-20 Torre 2". The joined value is only logged.
				strCompleteAddress = strAddress+" "+strObservaciones;
				Log.d("ServiceRequest: CompleteAddress", strCompleteAddress);
				// Length is measured on the typed text.
				if(strAddress.length()<10){
					// Only the address counts toward the minimum: "Calle 10" has 8 characters and
					// is rejected even when notes are filled in.
					Toast.makeText(getBaseContext(), "Direcci\u2014n no v\u2021lida", Toast.LENGTH_SHORT).show();
				}
				else{
					// The request runs off the UI thread, where Android forbids network access.
					new Thread(new Runnable() {
					public void run() {
					String strGetResponse = "";
			  		// Sent as the cantTaxis query parameter, asking the middleware for up to this
			  		// many taxis.
			  		int cantidadTaxis=10;
			  		
			  		try {
						// URLEncoder.encode form-encodes the address with the platform charset, so
						// "Calle 10" becomes "Calle+10". The fixed suffix after it is already
						// percent-encoded and is appended unchanged.
						strGetResponse = HttpRequest.GetStringFromHttpGet(URLMiddlewares+"middlewares/middlewares/servicios/get_taxisCercaTaxis.php?cantTaxis="+
			            	    	cantidadTaxis+"&direccion="+URLEncoder.encode(strAddress)+",%20Bogot%C3%A1%20-%20Cundinamarca,%20Colombia");
					} catch (IllegalStateException e1) {
						e1.printStackTrace();
						// Toasts must be shown on the UI thread, hence runOnUiThread. The return
						// skips parsing and finish().
						runOnUiThread(avisoConexion);
						return;
					} catch (IOException e1) {
						e1.printStackTrace();
						runOnUiThread(avisoConexion);
						return;
					} 
					
					ArrayList<String> arrDrivers= new ArrayList<String>(); 	
			  		
				 	try {
			 		 	// A response that is not the JSON JsonAnalyzer expects throws
			 		 	// JSONException and takes the same toast path as a network error.
			 		 	arrDrivers=JsonAnalyzer.JsonGetTaxisCerca(strGetResponse);
				 	}				 	
				 	catch (JSONException e) {
				 		e.printStackTrace();
				 		runOnUiThread(avisoConexion);
				 		return;
				 	}
				
					// Reached once the taxis nearby were read; on a failure the screen stays
					// open to try again.
					finish();
					}
					}).start();
				}
				
			}
		});
		
	}

	/**
	 * One Runnable is shared by all three failure paths. It only builds a toast, so it is safe to
	 * post repeatedly.
	 */
	private final Runnable avisoConexion = new Runnable() {
		public void run() {
			Toast.makeText(getBaseContext(), "Revisa tu conexi\u00f3n a internet", Toast.LENGTH_SHORT).show();
		}
	};

}
