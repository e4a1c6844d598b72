/*
 * Shows an incoming ride offer, lets the driver answer with an arrival-time range, and sends that
 * answer to the server. Service data comes from the intent extras, or from the "perfil"
 * preferences when the activity was started without extras. The alert sound plays first; when it
 * finishes, onCompletion creates TextToSpeech, and onInit reads the address aloud. The 0-5 button
 * sends state 1 through SetServiceState at once. The 5-10 and 10-15 buttons first run
 * AsyncTaskTimerService and send from AsyncTaskTimerRequestService, and the server's reply, read
 * from GlobalV, is routed in OnSetServiceStateRequest. The activity hands itself to each task as
 * the callback, and the flags wasTimeout, Mpcontrol, controltimer and Start carry state between
 * those callbacks.
 */
package lorralor.MapsPackage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import lorralor.AsyncTask.AsyncTaskTimerMapLocation;
import lorralor.AsyncTask.AsyncTaskTimerService;
import lorralor.AsyncTask.SetServiceState;
import lorralor.DataManager.CountdownChronometer;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.ServiceObject;
import lorralor.Interface.OnAsyncTaskTimerRequest;
import lorralor.Interface.OnAsyncTaskTimerRequestService;
import lorralor.Interface.OnSetEstadoTaxiRequest;
import lorralor.Interface.OnSetServiceStateRequest;
import lorralor.MainPackage.R;
import lorralor.MainPackage.WaitingService2;

/**
 * Actividad que anuncia por voz la dirección del servicio
 * y notifica al servidor la respuesta del conductor.
 * */
public class MapUserLocation extends Activity implements TextToSpeech.OnInitListener,
		OnAsyncTaskTimerRequest, OnSetServiceStateRequest,
		OnSetEstadoTaxiRequest,MediaPlayer.OnCompletionListener,OnAsyncTaskTimerRequestService {
	
	static float rate = 0.5F;
	Drawable drawable;
	Drawable drawable2;
	private GlobalV global;
	private String userAddress;
	private String tNombreUsuario;
	private Float fRateUser;
	private String tClaveUsuario;
	private Integer iIDService;
	private Integer iIDConductor;
	/**
	 * Read from the preference "iIDTaxi"; this is the taxi id sent to the server and passed to
	 * WaitingService2. iIDTaxiServicio comes from the extra "iIDTaxi" or the preference
	 * "iIDTaxi_2" and only selects a branch in OnAsyncTaskTimerRequest.
	 */
	private Integer iIDTaxiAplicacion;
	private Integer iIDTaxiServicio;
	private Integer iPosLatitud;
	private Integer iPosLongitud;
	/**
	 * Pickup coordinates in degrees. They come from either an integer string divided by 1000000 or
	 * a decimal string parsed as is, and are stored back to "perfil" as latitudWaze and
	 * longitudWaze.
	 */
	private Double iPosLatitud1;
	private Double iPosLongitud1;
	private Integer myLat;
	private Integer myLon;
	private String strJson;
	private String strPath;
	private TextToSpeech talker;
	/**
	 * Server reply read from GlobalV in OnSetServiceStateRequest. Element 0 equal to 1 marks a
	 * failed send; element 1 holds the result code 1, 2 or 3.
	 */
	private ArrayList<Integer> iServiceExpiredResponse;
	private Integer serviceResult = 0;
	private AlertDialog alertDialog_serv_vencido;
	private ProgressDialog pDialog;
	private String tvale;
	private String tplanilla;
	/**
	 * Counts onStart calls. The timer task and chronometer start only while it is 1, so coming
	 * back to the screen does not start a second timer.
	 */
	private Integer Start = 1;
	private ImageView imagevBtn0_5,EstadoConexion;
	private ImageView imagevBtn5_10,imgFavorito;
	private ImageView imagevBtn10_15;
	/**
	 * Stays 1 until OnAsyncTaskTimerRequest sets it to 2. onCompletion only creates the speech
	 * engine while it is 1, so no announcement starts after the offer has expired.
	 */
	private Integer Mpcontrol = 1;
	private Integer prueba100 = 0;
	/**
	 * Set to true by any answer button and by every server reply. Once true,
	 * OnAsyncTaskTimerRequest does nothing, so a late expiry cannot send the driver back to
	 * waiting after they answered.
	 */
	private boolean wasTimeout = false;
	/**
	 * Payload for SetServiceState, cleared and refilled by ServiceStateChanged on each call in a
	 * fixed order: service id, state, time text, taxi id, driver id.
	 */
	private ArrayList<String> data;
	private ArrayList<Integer> dataTaxiStatus = new ArrayList<Integer>();
	private ProgressDialog dProgreso;
	private ArrayList<String> infoAsyncTask = new ArrayList<String>();
	Messenger mService = null;
	boolean mIsBound;
	/**
	 * Which delayed answer was chosen: 1 for 5-10 and 2 for 10-15. AsyncTaskTimerRequestService
	 * reads it to pick the time text and sends nothing while it is 0.
	 */
	private Integer controltimer = 0;
	/**
	 * Plays the alert sound. Its completion callback starts speech, and onDestroy releases it.
	 */
	private MediaPlayer player;

	/**
	 * Metodo construye activity, carga info usuario
	 * e inicia sonido alerta.
	 * 
	 * */
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_user_location);
		setOrientacion();
		SharedPreferences settings = getSharedPreferences("perfil", 0);
		// Driver and taxi ids default to 0 when the preferences lack them; both go into every
		// state request.
		this.iIDConductor = settings.getInt("iIDConductor", 0);
		this.iIDTaxiAplicacion = settings.getInt("iIDTaxi", 0);
		data = new ArrayList<String>();
		global = ((GlobalV) this.getApplication());
		global.set_mySharedPreferences("tNombreActividad","MapUserLocation");
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.getWindow().addFlags(
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		LinearLayout Conten = (LinearLayout) findViewById(R.id.DisableTecladoLayout);
		// Every touch on the root layout hides the soft keyboard and is consumed, because each
		// case, including default, returns true.
		Conten.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				int action = MotionEventCompat.getActionMasked(event);

				switch (action) {
				case (MotionEvent.ACTION_DOWN): {
					quitarTeclado(v);
					return true;
				}
				case (MotionEvent.ACTION_MOVE): {
					quitarTeclado(v);
					return true;
				}
				case (MotionEvent.ACTION_UP): {
					quitarTeclado(v);
					return true;
				}
				case (MotionEvent.ACTION_CANCEL): {
					quitarTeclado(v);
					return true;
				}
				case (MotionEvent.ACTION_OUTSIDE): {
					quitarTeclado(v);
					return true;
				}
				default:
					return true;
				}
			}
		});
		// Each request builds its own pDialog again; dProgreso is the dialog that
		// OnSetEstadoTaxiRequest dismisses.
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("Enviando respuesta");
		dProgreso = new ProgressDialog(this);
		dProgreso.setMessage("Cambiando estado");

		try//Carga los datos desde el Bundle
		{
			// Without extras getExtras() returns null, so the first getString throws
			// NullPointerException and control jumps to the preference fallback below.
			Bundle myBundle = this.getIntent().getExtras();
			this.userAddress = myBundle.getString("userAddress");
			this.tNombreUsuario = myBundle.getString("tNombreUsuario");
			this.fRateUser = myBundle.getFloat("fRateUser");
			Log.d("Entro a MapUserLocation3", "Entro a MapUserLocation3");
			this.tClaveUsuario = myBundle.getString("tClaveUsuario");
			this.iIDService = myBundle.getInt("iIDService");
			this.tvale = myBundle.getString("tvale");
			this.tplanilla = myBundle.getString("tplanilla");
			this.iIDTaxiServicio = myBundle.getInt("iIDTaxi");
			try {
				// Coordinates come as one of two string forms. "4612345" parses as an integer and
				// becomes 4.612345 after the division; "4.61" makes parseInt throw, and the catch
				// parses it as a double.
				this.iPosLatitud = Integer.parseInt(myBundle.getString("tPosLatitud"));
				this.iPosLongitud = Integer.parseInt(myBundle.getString("tPosLongitud"));
				this.iPosLatitud1 = (double) this.iPosLatitud / 1000000;
				this.iPosLongitud1 = (double) this.iPosLongitud / 1000000;
			} catch (Exception e) {
				this.iPosLatitud1 = Double.parseDouble(myBundle.getString("tPosLatitud"));
				this.iPosLongitud1 = Double.parseDouble(myBundle.getString("tPosLongitud"));
			}

			
		} catch (NullPointerException nullxception) // Si no hay Bundle carga desde las preferencias
		{
			// Fallback from "perfil" with empty-string or "0" defaults, so the screen still opens
			// when no data was saved; the service id is read from iIDLastService.
			this.userAddress = settings.getString("userAddress", "");
			this.tNombreUsuario = settings.getString("tNombreUsuario", "");
			this.fRateUser = Float.parseFloat(settings.getString("fRateUser", "0"));
			this.tClaveUsuario = settings.getString("tClaveUsuario", "");
			this.iIDService = Integer.parseInt(settings.getString("iIDLastService", "0"));
			this.tvale = settings.getString("tvale", "");
			this.tplanilla = settings.getString("tplanilla", "");
			this.iIDTaxiServicio = settings.getInt("iIDTaxi_2", 0);
			this.iIDTaxiServicio = settings.getInt("iIDTaxi_2", 0);

			try {
				// Same two-form parsing as above. With nothing saved, the default "0" takes the
				// integer path and gives 0.0.
				this.iPosLatitud = Integer.parseInt(settings.getString("t_posLatitud", "0"));
				this.iPosLongitud = Integer.parseInt(settings.getString("t_posLongitud", "0"));
				this.iPosLatitud1 = (double) this.iPosLatitud / 1000000;
				this.iPosLongitud1 = (double) this.iPosLongitud / 1000000;
			} catch (Exception e) {
				this.iPosLatitud1 = Double.parseDouble(settings.getString("t_posLatitud", "0.0"));
				this.iPosLongitud1 = Double.parseDouble(settings.getString("t_posLongitud", "0.0"));
			}
		}
		
		settings.edit();
		SharedPreferences.Editor editor;
		// The resolved coordinates are written under latitudWaze and longitudWaze, and commit
		// writes them synchronously before the screen is filled.
		editor = settings.edit();
		editor.putString("latitudWaze", this.iPosLatitud1.toString());
		editor.putString("longitudWaze", this.iPosLongitud1.toString());
		editor.commit();

		TextView textvAdress = (TextView) findViewById(R.id.textvAddress);
		TextView textvUsuario = (TextView) findViewById(R.id.textvUsuario);
		CountdownChronometer chronometer = (CountdownChronometer) findViewById(R.id.TiempoRequest);
		this.EstadoConexion = (ImageView) findViewById(R.id.EstadoConexion);
		this.alertDialog_serv_vencido = new AlertDialog.Builder(this).create();
		this.iServiceExpiredResponse = new ArrayList<Integer>();
		// Volume keys then adjust the music stream, which MediaPlayer plays on by default.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AssetManager manager = getAssets();
		player = new MediaPlayer();
		
		try //Ejecuta un sonido 
		{ 
			// The asset is opened through its descriptor's offset and length, because the clip
			// sits inside the packaged file. prepare() blocks until ready, and any exception is
			// swallowed; in that case no sound plays, onCompletion never runs, and nothing is
			// spoken.
			AssetFileDescriptor descriptor = manager.openFd("intercom_2.mp3");
			player.setDataSource(descriptor.getFileDescriptor(),descriptor.getStartOffset(),descriptor.getLength());
			descriptor.close();
			player.prepare(); 
			player.start();
			player.setOnCompletionListener(this);

		} catch (Exception e) {;} 
		

		textvAdress.setText(userAddress);
		textvUsuario.setText(tNombreUsuario);

		LinearLayout ServicioEspecial = (LinearLayout) findViewById(R.id.layautServicioEspecial);
		LinearLayout ServicioEspecialVale = (LinearLayout) findViewById(R.id.layautServicioEspecialVale);
		LinearLayout ServicioEspecialPlanilla = (LinearLayout) findViewById(R.id.layautServicioEspecialPlanilla);
		TextView textvale = (TextView) findViewById(R.id.ServicioVale);
		TextView textplanilla = (TextView) findViewById(R.id.ServicioPlanilla);

		// "N/A" marks a missing field. Both missing hides the whole panel, both present shows both
		// rows, and otherwise the missing one's row is hidden. For example, tvale "N/A" with
		// tplanilla "Centro" hides the vale row and shows "Planilla a Centro".
		if (this.tvale.equals("N/A") && this.tplanilla.equals("N/A")){
			ServicioEspecial.setVisibility(View.GONE);

		} else if (!this.tvale.equals("N/A") && !this.tplanilla.equals("N/A")) {
			textvale.setText("Vale ");
			textplanilla.setText("Planilla a " + this.tplanilla);

		} else if (!this.tplanilla.equals("N/A")) {
			ServicioEspecialVale.setVisibility(View.GONE);
			textplanilla.setText("Planilla a " + this.tplanilla);

		} else if (!this.tvale.equals("N/A")) {
			ServicioEspecialPlanilla.setVisibility(View.GONE);
			textvale.setText("Vale");
		}

		ImageView imagevBtn0_5 = (ImageView) findViewById(R.id.imagevBtn0_5); 
		imagevBtn0_5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// An answer of 0-5 is sent at once. wasTimeout blocks the expiry path, the
				// chronometer stops, state 1 goes out with its time text, and the three buttons
				// are disabled so the answer cannot be sent twice.
				MapUserLocation.this.wasTimeout = true;
				CountdownChronometer chronometer = (CountdownChronometer) findViewById(R.id.TiempoRequest);
				chronometer.stop();
				MapUserLocation.this.ServiceStateChanged(1, "entre 0 y 5 minutos");
				DisableControl();

			}
		});

		this.pDialog = new ProgressDialog(this);
		this.pDialog.setMessage("Enviando respuesta en:");
		
		
		ImageView imagevBtn5_10 = (ImageView) findViewById(R.id.imagevBtn5_10);
		// These two buttons do not send yet. They store the choice in controltimer and start
		// AsyncTaskTimerService with 4 or 6; the answer goes out later from
		// AsyncTaskTimerRequestService, which also disables the buttons.
		imagevBtn5_10.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

					MapUserLocation.this.wasTimeout = true;
					CountdownChronometer chronometer = (CountdownChronometer) findViewById(R.id.TiempoRequest);
					chronometer.stop();
					controltimer=1;
					timeService(4);

			}
		});

		ImageView imagevBtn10_15 = (ImageView) findViewById(R.id.imagevBtn10_15);
		imagevBtn10_15.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				MapUserLocation.this.wasTimeout = true;
				CountdownChronometer chronometer = (CountdownChronometer) findViewById(R.id.TiempoRequest);
				chronometer.stop();
				controltimer=2;
				timeService(6);

			}
		});
		this.imgFavorito = (ImageView) findViewById(R.id.imgFavorito); 

		
		// The favourite icon is shown unless servicioFavorito is "0" or missing.
		if(settings.getString("servicioFavorito", "0").equals("0"))
		{
			imgFavorito.setVisibility(View.GONE);
		}
		else
			imgFavorito.setVisibility(View.VISIBLE);
		
	} 

	/**
	 * Ejecuta dialogo para poner un servicio en espera,
	 * enviado por el usuario.
	 * 
	 * */
	private void timeService(int i) 
	{
		// A fresh dialog is handed to each task. From Honeycomb on, plain execute runs tasks one
		// after another on a single thread, so THREAD_POOL_EXECUTOR lets this task run alongside
		// the timer task instead of waiting behind it.
		this.pDialog = new ProgressDialog(this);
		this.pDialog.setMessage("Enviando respuesta");
		AsyncTaskTimerService asyncTaskTimerService = new AsyncTaskTimerService(
				MapUserLocation.this, MapUserLocation.this, i, pDialog);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			asyncTaskTimerService
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			asyncTaskTimerService.execute();

	}

	/**
	 * Ajusta la orientación de pantalla activity.
	 * 
	 * 
	 * */
	private void setOrientacion() {

		// Locks the screen to its current orientation so a rotation cannot flip the layout during
		// the offer. For example, portrait at ROTATION_180 requests REVERSE_PORTRAIT, and
		// landscape at ROTATION_270 requests REVERSE_LANDSCAPE.
		switch (this.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			// Below Froyo a toast is shown and only the plain portrait or landscape lock is
			// requested.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
				Toast.makeText(
						getBaseContext(),
						"Version menor ORIENTATION_PORTRAIT",
						Toast.LENGTH_LONG
						).show();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} 
			else 
			{
				int rotation = getWindowManager().getDefaultDisplay().getRotation();
				if ((rotation == Surface.ROTATION_90)
						|| (rotation == Surface.ROTATION_180))
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
				Toast.makeText(
						getBaseContext(),
						"Version menor SCREEN_ORIENTATION_LANDSCAPE",
						Toast.LENGTH_LONG).show();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				int rotation = getWindowManager().getDefaultDisplay().getRotation();
				if ((rotation == Surface.ROTATION_0)
						|| (rotation == Surface.ROTATION_90))
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}

			break;
		case Configuration.ORIENTATION_UNDEFINED:
			// An undefined orientation leaves the activity unlocked.
			break;
		}

	}

	/**
	 * Desabilita botones de dialogo de respuesta servicio.
	 * 
	 * 
	 * */
	public void DisableControl()
	{
		// The buttons are looked up by id each time rather than kept in fields, so this acts on
		// the current layout's views even after onConfigurationChanged replaces them.
		ImageView imagevBtn0_5 = (ImageView) findViewById(R.id.imagevBtn0_5);
		ImageView imagevBtn5_10 = (ImageView) findViewById(R.id.imagevBtn5_10);
		ImageView imagevBtn10_15 = (ImageView) findViewById(R.id.imagevBtn10_15);

		imagevBtn10_15.setEnabled(false);
		imagevBtn5_10.setEnabled(false);
		imagevBtn0_5.setEnabled(false);
	}
	
	/**
	 * Habilita botones de dialogo de respuesta servicio.
	 * 
	 * 
	 * */
	public void EnableControl()
	{

		// Called when an accepted answer lacks required data, so the driver can answer again.
		ImageView imagevBtn0_5 = (ImageView) findViewById(R.id.imagevBtn0_5);
		ImageView imagevBtn5_10 = (ImageView) findViewById(R.id.imagevBtn5_10);
		ImageView imagevBtn10_15 = (ImageView) findViewById(R.id.imagevBtn10_15);

		imagevBtn10_15.setEnabled(true);
		imagevBtn5_10.setEnabled(true);
		imagevBtn0_5.setEnabled(true);
	}

	/**
	 * Cambia el estado del servicio.
	 * 
	 * 
	 * */
	private void ServiceStateChanged(Integer _state, String _time)
	{

		if (_state != 8) {
			if (_state == 1);
		}

		this.pDialog = new ProgressDialog(this);
		this.pDialog.setMessage("Enviando respuesta");
		// Example payload: service 57 answered 0-5 by taxi 3 and driver 9 gives ["57","1","entre 0
		// y 5 minutos","3","9"].
		data.clear();
		data.add(this.iIDService.toString());
		data.add(_state.toString());
		data.add(_time);
		data.add(this.iIDTaxiAplicacion.toString());
		data.add(this.iIDConductor.toString());

		SetServiceState asyncTaskSetServiceState = new SetServiceState(
				MapUserLocation.this, MapUserLocation.this, pDialog);
		// Parallel executor for the reason given in timeService. The list travels inside a
		// one-element array because the task takes varargs.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			asyncTaskSetServiceState
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new ArrayList[] { data });
		else
			asyncTaskSetServiceState.execute(new ArrayList[] { data });

	}

	/**
	 * Inicia AsyncTaskTimer y el cronómetro la primera vez.
	 * 
	 * */
	public void onStart() {

		super.onStart();

		// onStart runs on every return to the screen, so Start limits this block to the first
		// call.
		if(this.Start == 1)
		{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				AsyncTaskTimer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else 
				AsyncTaskTimer().execute();


			CountdownChronometer chronometer = (CountdownChronometer) findViewById(R.id.TiempoRequest);
			// The countdown base is set 13000 ms after now. onConfigurationChanged restarts it
			// with 20000 ms instead.
			chronometer.setBase(System.currentTimeMillis() + 13 * 1000);
			chronometer.start();
		}
		// Incremented on every call, so after the first start it is 2 or more for the rest of the
		// activity's life.
		this.Start = this.Start + 1;
	}

	/**
	 * Procesa la respuesta de cambio de estado de servicio.
	 * 
	 * 
	 * */
	public void OnSetServiceStateRequest() {
		try {
			// Reads the result that the request stored in GlobalV. A null list throws
			// NullPointerException, which the outer catch swallows, leaving the screen unchanged.
			this.iServiceExpiredResponse = global.get_iServiceExpiredResponse();

			// Element 0 equal to 1 means the answer was not delivered. The dialog cannot be
			// cancelled; its only button clears iIDService and returns to WaitingService2 with the
			// taxi id.
			if (this.iServiceExpiredResponse.get(0) == 1)
			{
				wasTimeout = true;
				AlertDialog alertDialog_error = new AlertDialog.Builder(
						MapUserLocation.this).create();
				alertDialog_error.setTitle("!TAXIfácil ha generado una alerta!");
				alertDialog_error.setButton(AlertDialog.BUTTON_NEGATIVE,"Volver",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {

								SharedPreferences settings = getSharedPreferences("perfil", 0);
								SharedPreferences.Editor editor;
								editor = MapUserLocation.this.getSharedPreferences("perfil",0).edit();
								editor.putString("iIDService", "0");
								editor.commit();
								Intent i = new Intent(MapUserLocation.this,
										WaitingService2.class);
								i.putExtra("iIDTaxi", iIDTaxiAplicacion);
								i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								MapUserLocation.this.startActivity(i);
								finish();
							}
						});
				alertDialog_error.setMessage("No se pudo enviar tu respuesta.");
				alertDialog_error.setCancelable(false);
				alertDialog_error.show();

			} else {
				// Any delivered reply sets wasTimeout, so the expiry timer can no longer act.
				wasTimeout = true;

				if (this.iServiceExpiredResponse.get(1) == 1) {
					// Result 1 means the answer was accepted. If any field the next screen needs
					// is null, the buttons are re-enabled; otherwise the service is saved to
					// "perfil", the pending list is emptied, and MapUserLocation2 starts with the
					// same data before this screen finishes.
					if (this.iIDService == null
							|| this.iIDTaxiAplicacion == null
							|| this.userAddress == null
							|| this.tClaveUsuario == null
							|| this.tNombreUsuario == null
							|| this.fRateUser == null) {
						
						EnableControl();
						Log.d("errrororororoor", "errrrorororoorroo");
					} else {

						SharedPreferences settings = getSharedPreferences("perfil", 0);
						SharedPreferences.Editor editor;
						editor = getSharedPreferences("perfil", 0).edit();
						editor.putString("iIDService",this.iIDService.toString());
						editor.putInt("iIDTaxi", this.iIDTaxiAplicacion);
						editor.putString("userAddress", this.userAddress);
						editor.putString("tClaveUsuario", this.tClaveUsuario);
						editor.putString("tNombreUsuario",this.tNombreUsuario);
						editor.putString("fRateUser", this.fRateUser.toString());
						editor.putString("tvale", this.tvale);
						editor.putString("tplanilla", this.tplanilla);
						editor.putString("ChatMode", "Off");
						editor.commit();
						
						ArrayList<ServiceObject> arrServiciosPendientes = new ArrayList<ServiceObject>();
						arrServiciosPendientes = global.get_arrServiciosPendientes();
						// The list from GlobalV is cleared in place and then stored back.
						arrServiciosPendientes.clear();
						global.set_arrServiciosPendientes(arrServiciosPendientes);
						
						// CLEAR_TOP with SINGLE_TOP means that if MapUserLocation2 is already in
						// the task, the activities above it are removed and that instance receives
						// the intent instead of a new one being created.
						startActivity(new Intent(this, MapUserLocation2.class)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
								.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
								.putExtra("iIDService",iIDService)
								.putExtra("iIDTaxi",iIDTaxiAplicacion)
								.putExtra("userAddress", userAddress)
								.putExtra("tClaveUsuario", tClaveUsuario)
								.putExtra("tNombreUsuario", tNombreUsuario)
								.putExtra("fRateUser", fRateUser)
								.putExtra("tvale", tvale)
								.putExtra("tplanilla",tplanilla)
								);

						finish();
					}
				} else if (this.iServiceExpiredResponse.get(1) == 2) 
				{
					try
					{
						// Result 2 means the service was already assigned. The chronometer is
						// stopped, and any failure doing so is ignored so the dialog still shows.
						CountdownChronometer chronometer = (CountdownChronometer) findViewById(R.id.TiempoRequest);
						chronometer.stop();
					}
					catch(Exception ex){}
					alertDialog_serv_vencido.setTitle("Respuesta");
					alertDialog_serv_vencido.setButton(AlertDialog.BUTTON_NEGATIVE,"Aceptar",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) 
								{
									// Accepting marks the taxi available, removes a pending entry
									// whose id text equals this service's id, clears iIDService in
									// preferences, and returns to WaitingService2.
									global.set_flagAvailable(true);
									ArrayList<ServiceObject> arrServiciosPendientes = new ArrayList<ServiceObject>();
									arrServiciosPendientes = global.get_arrServiciosPendientes();
									if (arrServiciosPendientes.size() != 0)
									{
										for(int i=0;i < arrServiciosPendientes.size() ; i++)
										{
											
											ServiceObject pendiente = arrServiciosPendientes.get(i);
											Log.d("Es igual ","[" + String.valueOf(iIDService) + "]=["+ pendiente.iIDService + "]");
											if (iIDService.toString().equals(pendiente.iIDService.toString()))
											{
												Log.d("Es igual ","Remove");
												arrServiciosPendientes.remove(i);
											}
										}
										
										global.set_arrServiciosPendientes(arrServiciosPendientes);
									}
									
									SharedPreferences settings = getSharedPreferences("perfil", 0);
									SharedPreferences.Editor editor;
									editor = MapUserLocation.this.getSharedPreferences("perfil",0).edit();
									editor.putString("iIDService", "0");
									editor.commit();
									Intent i = new Intent(MapUserLocation.this,WaitingService2.class);
									i.putExtra("iIDTaxi", iIDTaxiAplicacion);
									i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									MapUserLocation.this.startActivity(i);
									finish();
								}
							});
					
					alertDialog_serv_vencido.setMessage("El servicio ya fue asignado");			
					
					 // Showing a dialog for an activity that is finishing can throw
					 // WindowManager.BadTokenException, so the dialog is shown only while the
					 // activity is still alive.
					 if(!isFinishing())
					 {
						 alertDialog_serv_vencido.show();
					 }
					 else
					 {
						 alertDialog_serv_vencido.dismiss();
					 }
					
				} else if (this.iServiceExpiredResponse.get(1) == 3) {
					
					
					try
					{
						// Result 3 means the service was cancelled, and it is handled like result
						// 2 with a different message. Any other code only sets wasTimeout.
						CountdownChronometer chronometer = (CountdownChronometer) findViewById(R.id.TiempoRequest);
						chronometer.stop();
					}
					catch(Exception ex){;}
					
					
					alertDialog_serv_vencido.setTitle("Respuesta");
					alertDialog_serv_vencido.setButton(AlertDialog.BUTTON_NEGATIVE,"Aceptar",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									global.set_flagAvailable(true);
									ArrayList<ServiceObject> arrServiciosPendientes = new ArrayList<ServiceObject>();
									arrServiciosPendientes = global.get_arrServiciosPendientes();
									if (arrServiciosPendientes.size() != 0)
									{
										for(int i=0;i < arrServiciosPendientes.size() ; i++)
										{
											
											ServiceObject pendiente = arrServiciosPendientes.get(i);
											Log.d("Es igual ","[" + String.valueOf(iIDService) + "]=["+ pendiente.iIDService + "]");
											if (iIDService.toString().equals(pendiente.iIDService.toString()))
											{
												Log.d("Es igual ","Remove");
												arrServiciosPendientes.remove(i);
											}
										}
										
										global.set_arrServiciosPendientes(arrServiciosPendientes);
									}							
							
									SharedPreferences settings = getSharedPreferences("perfil", 0);
									SharedPreferences.Editor editor;
									editor = MapUserLocation.this.getSharedPreferences("perfil",0).edit();
									editor.putString("iIDService", "0");
									editor.commit();
									Intent i = new Intent(MapUserLocation.this,WaitingService2.class);
									i.putExtra("iIDTaxi", iIDTaxiAplicacion);
									i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									MapUserLocation.this.startActivity(i);
									finish();
									
								}
							});

					alertDialog_serv_vencido.setMessage("Servicio cancelado");
					if(!isFinishing())
					 {
						 alertDialog_serv_vencido.show();
					 }
					 else
					 {
						 alertDialog_serv_vencido.dismiss();
					 }
				}
			}
		} catch (NullPointerException nullxception) {

		}

	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * Muestra dialogo de alerta si no se pudo conectar con el servidor.
	 * 
	 * */
	private void showAlert() {

		AlertDialog alertDialog_error = new AlertDialog.Builder(MapUserLocation.this).create();
		alertDialog_error.setTitle("!TAXIfácil ha generado una alerta!");
		// Retry only closes the dialog: its handler is empty, and AlertDialog dismisses itself on
		// any button.
		alertDialog_error.setButton(AlertDialog.BUTTON_POSITIVE,"Reintentar",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0,int arg1) {

					}
				});

		alertDialog_error.setButton(AlertDialog.BUTTON_NEGATIVE, "Cerrar",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {

						// Close clears iIDService and returns to WaitingService2 with the taxi id.
						SharedPreferences settings = getSharedPreferences("perfil", 0);
						SharedPreferences.Editor editor;
						editor = MapUserLocation.this.getSharedPreferences("perfil",0).edit();
						editor.putString("iIDService", "0");
						editor.commit();
						Intent i = new Intent(MapUserLocation.this,WaitingService2.class);
						i.putExtra("iIDTaxi", iIDTaxiAplicacion);
						i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						MapUserLocation.this.startActivity(i);
						finish();
					}
				});

		alertDialog_error.setMessage("En este momento tu dispositivo no se pudo conectar con nuestros servidores.");
		 if(!isFinishing())
		 {
			 alertDialog_error.show();
		 }
		 else
		 {
			 alertDialog_error.dismiss();
		 }

	}

	public void onCompletion(MediaPlayer mp) {
		// Runs once the alert sound ends. Speech is created only while Mpcontrol is 1, and onInit
		// then speaks.
		player.stop();
		if(this.Mpcontrol == 1){
		talker = new TextToSpeech(this, this);
		// onInit sets the language again once the engine is ready and checks the result there.
		talker.setLanguage(Locale.getDefault());
		}	
	}

	/**
	 * Procesa la respuesta de estado en actividad espera taxi.
	 * 
	 * 
	 * */
	public void OnSetEstadoTaxiRequest() 
	{
		try 
		{
			// Dismisses the status dialog, then reads and logs the first taxi-status entry from
			// GlobalV. Any exception, such as a null or empty list, is ignored.
			dProgreso.dismiss();

			this.infoAsyncTask = global.get_taxiEstado();
			Log.d("infoAsyncTask", this.infoAsyncTask.get(0));
			
			this.infoAsyncTask.get(0);

		} catch (Exception ex) {
		}

	}

	/**
	 * Pausa el sintetizador de voz
	 * Libera los recursos usados por el TextToSpeech
	 * 
	 * */
	protected void onDestroy() {

		// talker exists only if the sound finished while Mpcontrol was 1, hence the null check.
		// The player is always created in onCreate.
		if (talker != null) {

			talker.stop();
			talker.shutdown();
		}
		player.release();
		super.onDestroy();
	}

	/**
	 * Anuncia por voz los datos del servicio
	 * con el idioma por defecto, usando 'say'.
	 * 
	 * 
	 * **/
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {

			int result = talker.setLanguage(Locale.getDefault());

			// If the language is missing or unsupported, a toast is shown and nothing is spoken.
			if (result == TextToSpeech.LANG_MISSING_DATA|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Toast.makeText(getBaseContext(),"Voz no instalada",Toast.LENGTH_SHORT).show();
			} else {

				// The spoken text follows the same four cases as the panel. For example, a vale
				// with planilla "N/A" says "Servicio con vale " followed by the address.
				if (this.tvale.equals("N/A") && this.tplanilla.equals("N/A")) {
					say("" + this.userAddress);
				} else if (!this.tvale.equals("N/A")&& !this.tplanilla.equals("N/A")) {
					say("Servicio con vale y planilla a " + this.tplanilla+ " " + this.userAddress);
				} else if (!this.tplanilla.equals("N/A")) {
					say("Servicio con Planilla a " + this.tplanilla+ " " + this.userAddress);
				} else if (!this.tvale.equals("N/A")) {
					say("Servicio con vale " + this.userAddress);
				}

			}

		} else {

			Log.e("TTS", "Initilization Failed!");
		}

	}
	public void say(String text2say)
	{

		// QUEUE_FLUSH drops anything still being spoken, so only the latest text plays.
		talker.speak(text2say, TextToSpeech.QUEUE_FLUSH, null);
		
	}

	/**
	 * Si no se responde a tiempo quita dialogo de respuesta de un servicio
	 * y vuelve a la espera de servicios.
	 * 
	 * */
	public void OnAsyncTaskTimerRequest() {

		// Runs when the answer time ran out. It does nothing if an answer or a reply already set
		// wasTimeout; otherwise it disables the buttons and returns to waiting, and both branches
		// of the iIDTaxiServicio check take the same steps.
		if (!wasTimeout) {
			ImageView imagevBtn0_5 = (ImageView) findViewById(R.id.imagevBtn0_5);
			ImageView imagevBtn5_10 = (ImageView) findViewById(R.id.imagevBtn5_10);
			ImageView imagevBtn10_15 = (ImageView) findViewById(R.id.imagevBtn10_15);
			imagevBtn10_15.setEnabled(false);
			imagevBtn5_10.setEnabled(false);
			imagevBtn0_5.setEnabled(false);

			if(iIDTaxiServicio == 0)
			{
				// The launch uses the application context, which needs FLAG_ACTIVITY_NEW_TASK
				// because it is not an Activity; it brings the waiting screen forward.
				Intent openMainActivity = new Intent(getBaseContext(),WaitingService2.class).putExtra("iIDTaxi", iIDTaxiAplicacion);

				openMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				getApplication().startActivity(openMainActivity);
				// Mpcontrol 2 stops speech from starting if the alert sound is still playing.
				this.Mpcontrol = 2;

				SharedPreferences settings = getSharedPreferences("perfil", 0);
				SharedPreferences.Editor editor;
				editor = getSharedPreferences("perfil", 0).edit();
				editor.putString("iIDService", "0");
				editor.commit();
				// Clears the stored service id and marks the taxi available again in GlobalV
				// before leaving.
				global.set_flagAvailable(true);
				
				
				// A second start from this activity brings WaitingService2 forward, and finish()
				// removes the offer screen.
				Intent i = new Intent(MapUserLocation.this,WaitingService2.class);
				i.putExtra("iIDTaxi", iIDTaxiAplicacion);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				MapUserLocation.this.startActivity(i);
				finish();
			}

			else
			{

				// Same steps as the branch above.
				Intent openMainActivity = new Intent(getBaseContext(),WaitingService2.class).putExtra("iIDTaxi", iIDTaxiAplicacion);
				openMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				getApplication().startActivity(openMainActivity);
				this.Mpcontrol = 2;
				SharedPreferences settings = getSharedPreferences("perfil", 0);
				SharedPreferences.Editor editor;
				editor = getSharedPreferences("perfil", 0).edit();
				editor.putString("iIDService", "0");
				editor.commit();
				global.set_flagAvailable(true);
				
				Intent i = new Intent(MapUserLocation.this,WaitingService2.class);
				i.putExtra("iIDTaxi", iIDTaxiAplicacion);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				MapUserLocation.this.startActivity(i);
				finish();
			}
		}

	}

	private void quitarTeclado(View v) 
	{
		// Hides the keyboard using the touched view's window token, with no extra flags.
		InputMethodManager teclado = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		teclado.hideSoftInputFromWindow(v.getWindowToken(), 0);

	}

	/**
	 * The back key is ignored, so the offer closes only through an answer, a server reply or
	 * expiry.
	 */
	public void onBackPressed() {}
	 
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Inflating the layout again replaces every view, so the data, dialogs, panel and button
		// listeners are rebuilt here. The sound, speech and timer task are not restarted.
		setContentView(R.layout.map_user_location); 
		
		SharedPreferences settings = getSharedPreferences("perfil", 0);
		this.iIDConductor = settings.getInt("iIDConductor", 0);
		this.iIDTaxiAplicacion = settings.getInt("iIDTaxi", 0);
		data = new ArrayList<String>();
		global = ((GlobalV) this.getApplication());
		global.set_mySharedPreferences("tNombreActividad","MapUserLocation");
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.getWindow().addFlags(
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		LinearLayout Conten = (LinearLayout) findViewById(R.id.DisableTecladoLayout);
		
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("Enviando respuesta");
		dProgreso = new ProgressDialog(this);
		dProgreso.setMessage("Cambiando estado");

		try//Carga los datos desde el Bundle
		{
			Bundle myBundle = this.getIntent().getExtras();
			this.userAddress = myBundle.getString("userAddress");
			this.tNombreUsuario = myBundle.getString("tNombreUsuario");
			this.fRateUser = myBundle.getFloat("fRateUser");
			Log.d("Entro a MapUserLocation3", "Entro a MapUserLocation3");
			this.tClaveUsuario = myBundle.getString("tClaveUsuario");
			this.iIDService = myBundle.getInt("iIDService");
			this.tvale = myBundle.getString("tvale");
			this.tplanilla = myBundle.getString("tplanilla");
			this.iIDTaxiServicio = myBundle.getInt("iIDTaxi");
			Log.d("---IdTaxiServicio---", "---"+this.iIDTaxiServicio+"---");
			Log.d("---IdTaxiAplicacion---", "---"+this.iIDTaxiAplicacion+"---");
			try {
				this.iPosLatitud = Integer.parseInt(myBundle.getString("tPosLatitud"));
				this.iPosLongitud = Integer.parseInt(myBundle.getString("tPosLongitud"));
				this.iPosLatitud1 = (double) this.iPosLatitud / 1000000;
				this.iPosLongitud1 = (double) this.iPosLongitud / 1000000;
			} catch (Exception e) {
				this.iPosLatitud1 = Double.parseDouble(myBundle.getString("tPosLatitud"));
				this.iPosLongitud1 = Double.parseDouble(myBundle.getString("tPosLongitud"));
			}

			
		} catch (NullPointerException nullxception) // Si no hay Bundle carga desde las preferencias
		{
			this.userAddress = settings.getString("userAddress", "");
			this.tNombreUsuario = settings.getString("tNombreUsuario", "");
			this.fRateUser = Float.parseFloat(settings.getString("fRateUser", "0"));
			this.tClaveUsuario = settings.getString("tClaveUsuario", "");
			this.iIDService = Integer.parseInt(settings.getString("iIDLastService", "0"));
			this.tvale = settings.getString("tvale", "");
			this.tplanilla = settings.getString("tplanilla", "");
			this.iIDTaxiServicio = settings.getInt("iIDTaxi_2", 0);
			this.iIDTaxiServicio = settings.getInt("iIDTaxi_2", 0);
			Log.d("---IdTaxiServicio---", "---"+this.iIDTaxiServicio+"---");
			Log.d("---IdTaxiAplicacion---", "---"+this.iIDTaxiAplicacion+"---");

			try {
				this.iPosLatitud = Integer.parseInt(settings.getString("t_posLatitud", "0"));
				this.iPosLongitud = Integer.parseInt(settings.getString("t_posLongitud", "0"));
				this.iPosLatitud1 = (double) this.iPosLatitud / 1000000;
				this.iPosLongitud1 = (double) this.iPosLongitud / 1000000;
			} catch (Exception e) {
				this.iPosLatitud1 = Double.parseDouble(settings.getString("t_posLatitud", "0.0"));
				this.iPosLongitud1 = Double.parseDouble(settings.getString("t_posLongitud", "0.0"));
			}
		}
		
		settings.edit();
		SharedPreferences.Editor editor;
		editor = settings.edit();
		editor.putString("latitudWaze", this.iPosLatitud1.toString());
		editor.putString("longitudWaze", this.iPosLongitud1.toString());
		editor.commit();

		TextView textvAdress = (TextView) findViewById(R.id.textvAddress);
		TextView textvUsuario = (TextView) findViewById(R.id.textvUsuario);
		CountdownChronometer chronometer = (CountdownChronometer) findViewById(R.id.TiempoRequest);
		this.EstadoConexion = (ImageView) findViewById(R.id.EstadoConexion);
		this.alertDialog_serv_vencido = new AlertDialog.Builder(this).create();
		this.iServiceExpiredResponse = new ArrayList<Integer>();
		
		
		textvAdress.setText(userAddress);
		textvUsuario.setText(tNombreUsuario);

		LinearLayout ServicioEspecial = (LinearLayout) findViewById(R.id.layautServicioEspecial);
		LinearLayout ServicioEspecialVale = (LinearLayout) findViewById(R.id.layautServicioEspecialVale);
		LinearLayout ServicioEspecialPlanilla = (LinearLayout) findViewById(R.id.layautServicioEspecialPlanilla);
		TextView textvale = (TextView) findViewById(R.id.ServicioVale);
		TextView textplanilla = (TextView) findViewById(R.id.ServicioPlanilla);

		if (this.tvale.equals("N/A") && this.tplanilla.equals("N/A")){
			ServicioEspecial.setVisibility(View.GONE);

		} else if (!this.tvale.equals("N/A") && !this.tplanilla.equals("N/A")) {
			textvale.setText("Vale ");
			textplanilla.setText("Planilla a " + this.tplanilla);

		} else if (!this.tplanilla.equals("N/A")) {
			ServicioEspecialVale.setVisibility(View.GONE);
			textplanilla.setText("Planilla a " + this.tplanilla);

		} else if (!this.tvale.equals("N/A")) {
			ServicioEspecialPlanilla.setVisibility(View.GONE);
			textvale.setText("Vale");
		}

		ImageView imagevBtn0_5 = (ImageView) findViewById(R.id.imagevBtn0_5); 
		imagevBtn0_5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// Here the 0-5 button first checks connectivity. When offline it shows a toast and
				// leaves the offer open.
				if(isNetworkAvailable())
				{
					MapUserLocation.this.wasTimeout = true;
					CountdownChronometer chronometer = (CountdownChronometer) findViewById(R.id.TiempoRequest);
					chronometer.stop();
					MapUserLocation.this.ServiceStateChanged(1, "entre 0 y 5 minutos");
					DisableControl();
				}
				else
				{
					Toast.makeText(getBaseContext(), "Revisa tu conexión a internet",Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		ImageView imagevBtn5_10 = (ImageView) findViewById(R.id.imagevBtn5_10);
		imagevBtn5_10.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

					MapUserLocation.this.wasTimeout = true;
					CountdownChronometer chronometer = (CountdownChronometer) findViewById(R.id.TiempoRequest);
					chronometer.stop();
					controltimer=1;
					timeService(4);

			}
		});

		ImageView imagevBtn10_15 = (ImageView) findViewById(R.id.imagevBtn10_15);
		imagevBtn10_15.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				MapUserLocation.this.wasTimeout = true;
				CountdownChronometer chronometer = (CountdownChronometer) findViewById(R.id.TiempoRequest);
				chronometer.stop();
				controltimer=2;
				timeService(6);

			}
		});	
		// Restarts the countdown display with its base 20000 ms after now.
		CountdownChronometer chronometer2 = (CountdownChronometer) findViewById(R.id.TiempoRequest);
		chronometer2.setBase(System.currentTimeMillis() + 20 * 1000);
		chronometer2.start();
	}

	/**
	 * Crea la tarea en segundo plano del temporizador de respuesta.
	 * 
	 * 
	 * */
	private AsyncTaskTimerMapLocation AsyncTaskTimer() {
		// A new task is built on each call, because an AsyncTask instance can be executed only
		// once.
		AsyncTaskTimerMapLocation idleProcess = new AsyncTaskTimerMapLocation(
				MapUserLocation.this, MapUserLocation.this);
		return idleProcess;

	}

@Override
	public void AsyncTaskTimerRequestService() 

	{
		// Sends the delayed answer chosen earlier. For example, controltimer 2 sends state 1 with
		// "entre 10 y 15 minutos"; with 0 or any other value nothing is sent.
		if (this.controltimer==1)
		{
		
			ServiceStateChanged(1,"entre 5 y 10 minutos");
			DisableControl();
		} 
		else if (this.controltimer==2)
		{
			
			ServiceStateChanged(1,"entre 10 y 15 minutos");
			DisableControl();
		}
	}

public boolean isNetworkAvailable() {
	
	//Instancio objeto ConnectivityManager para ver informacion de la red actual
	ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	// Returns true as soon as any network reports CONNECTED. A null manager, a null array, or no
	// connected entry gives false.
	if (connectivity == null) 
	{
		Log.d("connectity null", "connectity null");

	} 
	else 
	{

		NetworkInfo[] info = connectivity.getAllNetworkInfo();
		if (info != null) 
		{
			for (int i = 0; i < info.length; i++)
			{
				if (info[i].getState() == NetworkInfo.State.CONNECTED) 
				{
					return true;
				}
			}
		}

	}
	return false;
}



}
