/*
 * Screen for a taxi service in progress. onCreate loads the service, passenger and special-service
 * data from the "perfil" SharedPreferences and wires the buttons. Each action goes through
 * ServiceStateChanged, which packs the service id and a state code into data and runs
 * SetServiceState in the background. That task calls back OnSetServiceStateRequest, which reads
 * the result from the GlobalV application object: either the key-entry field is revealed, or the
 * screen resets iIDService to "0" and moves to WaitingService2. onResume keeps the UpdateLocation
 * service running and, when idServicioCancel holds "4", runs cancelservice to handle a
 * cancellation made by the passenger.
 */
package lorralor.MapsPackage;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import lorralor.AsyncTask.SetServiceState;
import lorralor.ChatRoom.ChatRoomService;
import lorralor.DataModel.GlobalV;
import lorralor.Interface.OnSetServiceStateRequest;
import lorralor.MainPackage.R;
import lorralor.MainPackage.Vigencia;
import lorralor.MainPackage.WaitingService2;
import lorralor.Services.UpdateLocation;

/**
 * Implements three callbacks. OnSetServiceStateRequest receives the result of SetServiceState,
 * OnCompletionListener frees the player used by cancelservice, and OnInitListener finishes setting
 * up the text-to-speech engine.
 */
public class MapUserLocation2 extends Activity implements OnSetServiceStateRequest, OnCompletionListener,
		OnInitListener {

	// Atributos de clase que almacenan información principal
	private String userAddress = "";
	private String strLblLatitud = "";
	private String strLblLongitud = "";
	private Integer intLblLatitud = 0;
	private Integer intLblLongitud = 0;
	private int notificationID = 1;
	/**
	 * Counts wrong passenger keys. Once it reaches 3, the next wrong key shows the out-of-attempts
	 * dialog instead of the retry dialog.
	 */
	private Integer iIntentos = 0;
	/**
	 * Counts how many times the vale-number prompt has been opened, not how many wrong numbers
	 * were typed. It is capped at 3 in the same way as iIntentos.
	 */
	private Integer iIntentosVale = 0;
	/**
	 * Application object shared with SetServiceState. It carries the server response list that
	 * OnSetServiceStateRequest reads and the availability flag that this screen sets before
	 * leaving.
	 */
	private GlobalV global;

	private Chronometer chronometer;
	// Establecemos atributos para el Alert Dialog
	private AlertDialog alertDialog_validar_clave;
	private AlertDialog alertDialog_validar_clave2;
	private AlertDialog alertDialog_validar_clave3; // para el alertdialog de "lo sentimos"
	private AlertDialog alertDialog_validar_tvale; // para validar el numero del vale
	// Atributos para el alerta del la caja de texto para la clave del usuario
	public EditText edittClave;
	/**
	 * Expected passenger key, parsed from tClaveUsuario. It is compared with the typed value
	 * iClaveUsuario2 through equals, because both are Integer objects.
	 */
	private Integer iClaveUsuario;
	private Integer iClaveUsuario2;
	private String tClaveUsuario;
	private String tNombreUsuario;
	private Float fRateUser;
	private String strJson;
	private ArrayList<Integer> arrServiceStatus;
	private Boolean asyncTaskWithResponse = false;
	private Integer iIDService;
	/**
	 * Progress dialog handed to every SetServiceState task created by ServiceStateChanged.
	 */
	private ProgressDialog pDialog;
	private Integer iIDTaxi;

	
	

	/**
	 * Static, so a single engine is shared. It is built in onCreate, used by talk_address and
	 * stopped and shut down in onDestroy.
	 */
	private static TextToSpeech talker;
	LocationManager locationManager;

	
	private ImageView VerWaze;

	
	ImageView EstadoConexion;
	private ArrayList<Integer> arrDataGetService;

	/**
	 * Destination for the Waze link, read as strings from preferences. When the keys are missing
	 * the value is 0.0.
	 */
	private Double wazeLatitud;
	private Double wazeLongitud;
	
	// Atributos para el servicio especial
	private String tvale;
	private String tplanilla;
	private ImageView imagevBtnClave;
	boolean mIsBound;
	Messenger mService = null;

	Boolean flagStatus = false;
	private ProgressDialog dProgreso;
	private ArrayList<String> data;
	/**
	 * Response list copied from global. Only index 0 and index 2 are read.
	 */
	private ArrayList<Integer> iServiceExpiredResponse;

	private AlertDialog alertDialog_serv_cancelado;

	// Varibales para poder utilizar el audio de la app cuando se cancela el
	// servicio
	private String strPath;
	/**
	 * A new player is created on each cancelservice call and released in onCompletion once
	 * playback ends.
	 */
	private MediaPlayer player;

	// variables para quitar el servicio
	private ArrayList<String> validServiceCancel;
	private AlertDialog alertDialog_serv_cancelado2;
	
	// Variable pora obtener la imagen de favorito
	private ImageView imgFavorito;
	

	// Método que se llama automáticamente!
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_user_location2);
		data = new ArrayList<String>();
		validServiceCancel = new ArrayList<String>();

		// Keeps the soft keyboard hidden at start. The second flag keeps the screen on for as long
		// as this screen is showing.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Locks the screen to its current orientation. Without this, rotating the device would
		// recreate the activity and rerun onCreate, which restarts the chronometer and loses the
		// attempt counters.
		switch (this.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			// On older API levels only the plain orientation constant is used. On newer levels the
			// display rotation chooses between the normal and the reverse constant.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				int rotation = getWindowManager().getDefaultDisplay().getRotation();

				// A portrait configuration rotated 90 or 180 degrees is locked as reverse
				// portrait, and any other rotation as normal portrait.
				if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				int rotation = getWindowManager().getDefaultDisplay().getRotation();

				// A landscape configuration at rotation 0 or 90 is locked as normal landscape, and
				// any other rotation as reverse landscape.
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
			break;
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		LinearLayout Conten = (LinearLayout) findViewById(R.id.DisableTecladoLayout);

		// Any down, up, move, outside or cancel touch on the background layout hides the keyboard.
		// Returning true consumes the event.
		Conten.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				final int action = MotionEventCompat.getActionMasked(event);
				switch (action) {

				case MotionEvent.ACTION_DOWN:
					quitarTeclado(v);
					break;

				case MotionEvent.ACTION_UP:
					quitarTeclado(v);
					break;

				case MotionEvent.ACTION_MOVE:
					quitarTeclado(v);
					break;

				case MotionEvent.ACTION_OUTSIDE:
					quitarTeclado(v);
					break;

				case MotionEvent.ACTION_CANCEL:
					quitarTeclado(v);
					break;

				}
				return true;
			}
		});

		TextView textvAddress = (TextView) findViewById(R.id.textvAddress);
		TextView textvUsuario = (TextView) findViewById(R.id.textvUsuario);
		showMenuUtils();
		ImageView repetir_direccion = (ImageView) findViewById(R.id.repetir_direccion);

		edittClave = (EditText) findViewById(R.id.edittClave);
		edittClave.setVisibility(View.INVISIBLE);
		VerWaze = (ImageView) findViewById(R.id.verWaze);

		// Instanciamos a los AlertDialogs
		alertDialog_validar_clave = new AlertDialog.Builder(this).create();
		alertDialog_validar_clave2 = new AlertDialog.Builder(this).create();
		alertDialog_validar_clave3 = new AlertDialog.Builder(this).create(); // alertdialog
																				// de
																				// lo
																				// sentimos
		alertDialog_validar_tvale = new AlertDialog.Builder(this).create();

		// A single EditText is created once and set as the view of the vale dialog each time that
		// dialog opens.
		final EditText input = new EditText(this);

		chronometer = (Chronometer) findViewById(R.id.chronometer1);
		Button btnAlFrente = (Button) findViewById(R.id.btnAlFrente);
		ImageView imagevBtnCancelar = (ImageView) findViewById(R.id.imagevBtnCancelar);
		

		EstadoConexion = (ImageView) findViewById(R.id.EstadoConexion);

		alertDialog_serv_cancelado = new AlertDialog.Builder(this).create();
		alertDialog_serv_cancelado2 = new AlertDialog.Builder(this).create();

		// Five cancellation reasons are offered, but the switch below sends state 5 for every one
		// of them, so the chosen reason is not transmitted.
		final String[] opciones = { "Usuario no espero el servicio", "Móvil no apto para el servicio", "Seguridad",
				"Clave errónea", "Usuario borracho - drogado" };
		final ArrayAdapter<String> lista_opciones_adapter = new ArrayAdapter<String>(this, R.layout.row_group_list,
				R.id.row_lista_texto, opciones);

		arrServiceStatus = new ArrayList<Integer>();
		global = (GlobalV) getApplication();

		// Both objects read the same "perfil" file with mode 0, the private mode.
		SharedPreferences settings = getSharedPreferences("perfil", 0);

		SharedPreferences settings2 = getSharedPreferences("perfil", 0);
		SharedPreferences.Editor editor = settings2.edit();

		// Records this screen as the current activity in the shared preferences.
		editor.putString("tNombreActividad", "MapUserLocation2");
		// idServicioCancel con valor "4" indica que se viene de un servicio cancelado
		editor.putString("idServicioCancel", "");
		editor.commit();

		// Obtener información de las coordenadas de Waze
		wazeLatitud = Double.parseDouble(settings.getString("latitudWaze", "0.0"));
		wazeLongitud = Double.parseDouble(settings.getString("longitudWaze", "0.0"));

		arrDataGetService = new ArrayList<Integer>();
		// The chronometer counts from creation and is stopped in OnSetServiceStateRequest when the
		// response carries state 14.
		chronometer.start();

		// The extras are fetched but not used; every value below comes from preferences instead.
		getIntent().getExtras();

		iIDTaxi = settings.getInt("iIDTaxi", 0);
		// iIDService is stored as a string, and "0" means there is no service. Every exit path in
		// this screen writes "0" back.
		iIDService = Integer.parseInt(settings.getString("iIDService", "0"));

		userAddress = settings.getString("userAddress", " ");
		tClaveUsuario = settings.getString("tClaveUsuario", " ");
		// Requires tClaveUsuario to hold a decimal integer. With the " " default, parseInt throws
		// NumberFormatException, and parseFloat does the same for fRateUser below.
		iClaveUsuario = Integer.parseInt(tClaveUsuario);
		tNombreUsuario = settings.getString("tNombreUsuario", " ");
		fRateUser = Float.parseFloat(settings.getString("fRateUser", " "));

		tvale = settings.getString("tvale", "N/A");
		tplanilla = settings.getString("tplanilla", "N/A");

		LinearLayout ServicioEspecial = (LinearLayout) findViewById(R.id.layautServicioEspecial);
		LinearLayout ServicioEspecialVale = (LinearLayout) findViewById(R.id.layautServicioEspecialVale);
		LinearLayout ServicioEspecialPlanilla = (LinearLayout) findViewById(R.id.layautServicioEspecialPlanilla);

		TextView textvale = (TextView) findViewById(R.id.ServicioVale);
		TextView textplanilla = (TextView) findViewById(R.id.ServicioPlanilla);

		// Neither value set hides the whole panel. Both set shows both rows. Only a planilla hides
		// the vale row, and only a vale hides the planilla row. The vale row never shows the vale
		// number itself.
		if (tvale.equals("N/A") && tplanilla.equals("N/A")) {
			ServicioEspecial.setVisibility(View.GONE);
		} else {

			if ((!(tvale.equals("N/A"))) && (!(tplanilla.equals("N/A")))) {
				textvale.setText("Vale ");
				textplanilla.setText("Planilla a " + tplanilla);
			} else {

				if (!(tplanilla.equals("N/A"))) {
					ServicioEspecialVale.setVisibility(View.GONE);
					textplanilla.setText("Planilla a " + tplanilla);
				} else {
					if (!(tvale.equals("N/A"))) {
						ServicioEspecialPlanilla.setVisibility(View.GONE);
						textvale.setText("Vale");
					}
				}

			}

		}

		imagevBtnClave = (ImageView) findViewById(R.id.imagevBtnClave);
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("Cargando");

		textvAddress.setText(userAddress);
		textvUsuario.setText(tNombreUsuario);
		iClaveUsuario = Integer.parseInt(tClaveUsuario);

		// Tapping the address text or the repeat icon reads the address aloud through
		// repetir_direccion.
		textvAddress.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				repetir_direccion();
			}
		});

		repetir_direccion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				repetir_direccion();
			}
		});

		// Sends state 14. A response carrying 14 makes OnSetServiceStateRequest stop the
		// chronometer and reveal the key field and its button.
		btnAlFrente.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d("MapUserLocation2: taxi en la puerta 1", "MapUserLocation2: taxi en la puerta 1");
				if (isNetworkAvailable()) {
					ServiceStateChanged(14, "");

				} else {
					Toast.makeText(getBaseContext(), "Revisa tu conexión a internet", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Ir a Waze
		VerWaze.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Chequeamos sí el dispositivo tiene Waze
				try {
					String url = "waze://?ll=" + String.valueOf(wazeLatitud) + "," + String.valueOf(wazeLongitud)
							+ "&z=10&navigate=yes";
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					instalarwaze();
				}
			}
		});

		// Any editor action only hides the keyboard. Returning true consumes the action.
		edittClave.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(edittClave.getWindowToken(), 0);
				return true;
			}
		});

		// Opción para poder validar la clave del pasajero.
		imagevBtnClave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {

				if (isNetworkAvailable()) {
					String text = edittClave.getText().toString().trim();
					if (!text.equals("")) {
						// Assumes the field holds digits only. Any other text makes parseInt
						// throw.
						iClaveUsuario2 = Integer.parseInt(text);

						if (iClaveUsuario.equals(iClaveUsuario2)) {
							flagStatus = true;
							if (tvale.equals("N/A")) {
								ServiceStateChanged(2, "");
								quitarTeclado(v);
							} else {
								// Example: the first three openings show titles 1/3, 2/3 and 3/3.
								// On the fourth press iIntentosVale is 3, and the dialog offers
								// only Ignorar, which sends state 3.
								if (iIntentosVale < 3) {
									iIntentosVale++;
									alertDialog_validar_tvale.setTitle("Cantidad de intentos = "
											+ iIntentosVale.toString() + "/3");
									alertDialog_validar_tvale.setButton(Dialog.BUTTON_POSITIVE, "Aceptar",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {

													// Exact string match against the stored tvale, with
													// no trimming. A wrong number only shows a toast and
													// leaves the state unchanged.
													if (input.getText().toString().equals(tvale)) {

														ServiceStateChanged(2, "");
														quitarTeclado(v);

													} else {

														try {
															Toast.makeText(getBaseContext(), "Número no válido", 6000)
																	.show();
														} catch (Exception e2) {
															Toast.makeText(getBaseContext(), "Número no válido",
																	Toast.LENGTH_LONG).show();
														}

													}

												}
											});

									alertDialog_validar_tvale.setMessage("Número de vale:");
									alertDialog_validar_tvale.setView(input);

									alertDialog_validar_tvale.show();
								} else {
									if (iIntentosVale >= 3) {
										alertDialog_validar_clave3.setTitle("!Lo sentimos!");

										alertDialog_validar_clave3.setButton(Dialog.BUTTON_NEGATIVE, "Ignorar",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														ServiceStateChanged(3, "");
														quitarTeclado(v);

													}
												});
										alertDialog_validar_clave3.setMessage("Ya no tiene más intentos!!");
										alertDialog_validar_clave3.show();
									}
								}
							}
						} else {
							// The counter is raised before the title is built, so the first wrong
							// key shows 1/3. After the third wrong key, the next wrong key shows
							// "Lo sentimos".
							if (iIntentos < 3) {
								iIntentos++;
								alertDialog_validar_clave2.setTitle("Cantidad de intentos = " + iIntentos.toString()
										+ "/3");
								// Nueva clave clears the field so the key can be retyped. Ignorar
								// gives up and sends state 3.
								alertDialog_validar_clave2.setButton(Dialog.BUTTON_POSITIVE, "Nueva clave",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												edittClave.setText("");
												quitarTeclado(v);
											}
										});
								alertDialog_validar_clave2.setButton(Dialog.BUTTON_NEGATIVE, "Ignorar",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												quitarTeclado(v);
												ServiceStateChanged(3, "");

											}
										});
								alertDialog_validar_clave2.setMessage(
										"La clave " + iClaveUsuario2.toString() + " es incorrecta.");
								alertDialog_validar_clave2.show();
							} else {
								if (iIntentos >= 3) {
									alertDialog_validar_clave3.setTitle("!Lo sentimos!");

									alertDialog_validar_clave3.setButton(Dialog.BUTTON_NEGATIVE, "Ignorar",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													ServiceStateChanged(3, "");
													quitarTeclado(v);
												}
											});
									alertDialog_validar_clave3.setMessage("Ya no tiene más intentos!!");
									alertDialog_validar_clave3.show();
								}
							}
						}
					} else {
						Toast.makeText(getBaseContext(), "Debe indicar la clave de usuario", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(getBaseContext(), "Revisa tu conexión a internet", Toast.LENGTH_SHORT).show();
				}

			}
		});

		// Botón para cancelar un servicio
		imagevBtnCancelar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Chequeamos la conectividad del dispositivo

				if (isNetworkAvailable()) {
					// Two-step cancellation: confirming with Aceptar opens the reason list, and
					// picking any reason sends state 5. The negative button closes the dialog
					// without sending anything.
					alertDialog_serv_cancelado.setTitle("Cancelar servicio");
					alertDialog_serv_cancelado.setButton(Dialog.BUTTON_POSITIVE, "Aceptar",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AlertDialog.Builder dialogo_taxi = new AlertDialog.Builder(MapUserLocation2.this);
									dialogo_taxi.setTitle("TAXIfácil");
									dialogo_taxi.setAdapter(lista_opciones_adapter,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													switch (which) {
													case 0: // Opción 1
														ServiceStateChanged(5, "");
														break;
													case 1: // Opción 2
														ServiceStateChanged(5, "");
														break;
													case 2: // Opción 3
														ServiceStateChanged(5, "");
														break;
													case 3: // Opción 4
														ServiceStateChanged(5, "");
														break;
													case 4: // Opción 5
														ServiceStateChanged(5, "");
														break;
													}
													dialog.dismiss();
												}
											});
									AlertDialog dialogo = dialogo_taxi.create();
									// A transparent selector removes the highlight from list rows.
									dialogo.getListView().setSelector(android.R.color.transparent);
									dialogo.show();
								}
							});

					alertDialog_serv_cancelado.setButton(Dialog.BUTTON_NEGATIVE, "Cancelar",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Aquí ignoramos el colocar el servicio como
									// cancelado.
								}
							});
					alertDialog_serv_cancelado.setMessage("¿Realmente deseas cancelar el servicio?.");

					alertDialog_serv_cancelado.show();
				} else {
					Toast.makeText(getBaseContext(), "Revisa tu conexión a internet", Toast.LENGTH_SHORT).show();
				}
			}
		});

		edittClave.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(edittClave.getWindowToken(), 0);
				return true;
			}
		});

		// Iniciamos el objeto TTS
		try {
			// The engine is created with this activity as its OnInitListener. setLanguage is
			// called again in onInit once the engine is ready.
			talker = new TextToSpeech(this, this);
			talker.setLanguage(Locale.getDefault());
		} catch (Exception e) {
			Log.d("tts ", "" + e);
		}

		// Obtener la imagen de favorito
		 imgFavorito = (ImageView) findViewById(R.id.imgFavorito);
		
		// A missing servicioFavorito, or the value "0", hides the favorite icon.
		if(settings.getString("servicioFavorito", "0").equals("0"))
		{
			imgFavorito.setVisibility(View.GONE);
		}else
		{
			imgFavorito.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * QUEUE_FLUSH drops any speech still queued, so tapping again restarts the address instead of
	 * repeating it twice.
	 */
	private void talk_address(String _userAddress) {
		TextToSpeech tts;
		tts = talker;
		tts.speak(_userAddress, TextToSpeech.QUEUE_FLUSH, null);
	}

	/**
	 * Wires the bottom menu buttons. The message counter starts hidden, and CountMsgChatApp in
	 * onResume shows it again when there are unread messages.
	 */
	public void showMenuUtils() {
		TextView countmsj = (TextView) findViewById(R.id.countmsm);
		countmsj.setVisibility(View.GONE);
		ImageView btnChatRoom = (ImageView) findViewById(R.id.ImgBtnChat);
		ImageView btnConfig = (ImageView) findViewById(R.id.ImgConf);
		ImageView btnBackMenu = (ImageView) findViewById(R.id.ImgBackMenu);
		btnBackMenu.setImageResource(R.drawable.menu_back_down);

		btnChatRoom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// REORDER_TO_FRONT brings an existing chat screen forward instead of stacking a
				// new copy.
				startActivity(new Intent(MapUserLocation2.this, ChatRoomService.class)
						.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});

		btnConfig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SharedPreferences settings = getSharedPreferences("perfil", 0);
				String texto;
				// A bVigencia of "0" shows a free subscription; any other value shows " hasta"
				// followed by the stored date. Tapping the single row opens Vigencia.
				if (settings.getString("bVigencia", "0").equals("0")) {
					texto = " Gratuita";
				} else {
					texto = " hasta" + settings.getString("dtFechaVigencia", "0");
				}

				final String[] opciones = { "Vigencia:" + texto };
				final ArrayAdapter<String> lista_opciones_adapter = new ArrayAdapter<String>(MapUserLocation2.this,
						R.layout.row_contactos_opciones, R.id.row_lista_texto, opciones);
				AlertDialog.Builder dialogo_taxi = new AlertDialog.Builder(MapUserLocation2.this);
				dialogo_taxi.setTitle("TAXIfácil");
				dialogo_taxi.setAdapter(lista_opciones_adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(MapUserLocation2.this, Vigencia.class));
						dialog.dismiss();
					}
				});
				AlertDialog dialogo = dialogo_taxi.create();
				dialogo.getListView().setSelector(android.R.color.transparent);
				dialogo.show();
			}
		});

		btnBackMenu.setOnClickListener(new View.OnClickListener() {
			// The back-menu button is given a no-op listener.
			@Override
			public void onClick(View v) {}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Cancels notification 1101 and starts UpdateLocation if it is not already running. It
		// then marks this screen as on and the driver as in service, refreshes the chat count, and
		// finally checks for the cancellation marker.
		super.onResume();
		// Removemos la notificacion que se envia cuando se encuentra en segundo
		// plano
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager_ = (NotificationManager) getSystemService(ns);
		mNotificationManager_.cancel(1101);

		if (!isMyServiceRunning()) {
			startService(new Intent(getBaseContext(), UpdateLocation.class));
		}

		SharedPreferences settings = getSharedPreferences("perfil", 0);
		SharedPreferences settings2 = getSharedPreferences("perfil", 0);

		SharedPreferences.Editor editor = settings2.edit();
		editor.putString("tNombreActividad", "MapUserLocation2");

		editor.putString("MapUserLocation2Mode", "MapUserLocation2ModeOn");
		editor.putString("enservicio", "on");
		editor.commit();

		CountMsgChatApp();

		Log.d("Mu2", settings.getString("idServicioCancel", "1"));

		// idServicioCancel con valor "4" indica que se viene de un servicio cancelado
		if (settings.getString("idServicioCancel", "1").equals("4")) {
			Log.d("Mu2", "Entro servicio Cancelado");
			cancelservice();
		}

	}

	@Override
	protected void onPause() {

		super.onPause();

		SharedPreferences settings = getSharedPreferences("perfil", 0);
		SharedPreferences.Editor editor = settings.edit();

		// Turns the mode flag off here; onResume turns it back on, so the key reflects whether
		// this screen is in the foreground.
		editor.putString("MapUserLocation2Mode", "MapUserLocation2ModeOff");

		editor.commit();

	}

	/**
	 * The data field is cleared and refilled on every call in the fixed order id, state, time. In
	 * this screen state 14 comes from btnAlFrente, 2 from an accepted key or vale, 3 from Ignorar
	 * and 5 from a cancellation reason.
	 */
	private void ServiceStateChanged(Integer _state, String _time) {
		data.clear();
		data.add(iIDService.toString()); // Id del servicio
		data.add(_state.toString()); // Estado del servicio
		data.add(_time); // La hora de envio

		// Se crea el Objeto de la Clase asyncTask
		SetServiceState asyncTaskSetServiceState = new SetServiceState(MapUserLocation2.this, MapUserLocation2.this,
				pDialog);

		// Se ejecuta la clase
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, the task runs on the thread pool, so it does not wait behind
			// other AsyncTasks on the default serial executor.
			asyncTaskSetServiceState.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
		} else {
			asyncTaskSetServiceState.execute(data);
		}
	}

	@Override
	public void OnSetServiceStateRequest() {
		try{
			iServiceExpiredResponse = global.get_iServiceExpiredResponse();
	
			if (iServiceExpiredResponse.get(0) == 1) {
			} else {
				if (iServiceExpiredResponse.get(2) == 14) {
	
					chronometer.setTextColor(Color.RED);
					chronometer.stop();
					edittClave.setEnabled(true);
					edittClave.setVisibility(View.VISIBLE);
					imagevBtnClave.setVisibility(View.VISIBLE);
					ImageView view = (ImageView) findViewById(R.id.imagevBtnCancelar);
				} else {
					if (iServiceExpiredResponse.get(2) == 5) {
						// A cancellation (state 5) leaves the taxi available again; any other
						// closing state marks it unavailable.
						global.set_flagAvailable(true);
	
					} else {
						global.set_flagAvailable(false);
					}
					SharedPreferences settings2 = getSharedPreferences("perfil", 0);
					SharedPreferences.Editor editor = settings2.edit();
					editor.putString("iIDService", "0");
					editor.commit();
	
					Intent i = new Intent(this, WaitingService2.class);
					i.putExtra("iIDTaxi", iIDTaxi);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
					finish();
	
				}
			}
		}catch(NullPointerException e) {}
			
	}

	@Override
	public void onBackPressed() {}

	/**
	 * Alertas para cuando el dispositivo no se pudo conectar con los
	 * servidores.
	 */
	private void showAlert() {
		AlertDialog alertDialog_error = new AlertDialog.Builder(this).create();
		alertDialog_error.setTitle("!TAXIfácil ha generado una alerta!");

		alertDialog_error.setButton(Dialog.BUTTON_POSITIVE, "REINTENTAR", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

				Intent i = new Intent(MapUserLocation2.this, MapUserLocation2.class);

				i.putExtra("iIDService", iIDService).putExtra("iIDTaxi", iIDTaxi).putExtra("userAddress", userAddress)
						.putExtra("tClaveUsuario", tClaveUsuario).putExtra("tNombreUsuario", tNombreUsuario)
						.putExtra("fRateUser", fRateUser);

				startActivity(i);
				finish();

			}
		});

		alertDialog_error.setButton(Dialog.BUTTON_NEGATIVE, "CERRAR", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				SharedPreferences settings2 = getSharedPreferences("perfil", 0);
				SharedPreferences.Editor editor = settings2.edit();
				editor.putString("iIDService", "0");
				editor.commit();

				Intent i = new Intent(MapUserLocation2.this, WaitingService2.class);
				i.putExtra("iIDTaxi", iIDTaxi);
				// setFlags replaces every earlier flag, so after these three calls only NEW_TASK
				// remains. SINGLE_TOP and NO_HISTORY are then added to it.
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(i);
				finish();

			}
		});

		alertDialog_error.setMessage("En este momento tu dispositivo no se pudo conectar con nuestros servidores.");
		alertDialog_error.show();

	}

	private void showAlert2() {
		AlertDialog alertDialog_error = new AlertDialog.Builder(this).create();
		alertDialog_error.setTitle("!TAXIfácil ha generado una alerta!");

		// In this variant REINTENTAR only closes the dialog.
		alertDialog_error.setButton(Dialog.BUTTON_POSITIVE, "REINTENTAR", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});

		alertDialog_error.setButton(Dialog.BUTTON_NEGATIVE, "CERRAR", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				SharedPreferences settings2 = getSharedPreferences("perfil", 0);
				SharedPreferences.Editor editor = settings2.edit();
				editor.putString("iIDService", "0");
				editor.commit();

				Intent i = new Intent(MapUserLocation2.this, WaitingService2.class);
				i.putExtra("iIDTaxi", iIDTaxi);

				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				// As the last setFlags call, this overwrites the four flags set above, so the
				// intent starts with only NEW_TASK.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(i);
				finish();

			}
		});

		alertDialog_error.setMessage("En este momento tu dispositivo no se pudo conectar con nuestros servidores.");
		alertDialog_error.show();

	}

	/**
	 * Called when the intercom sound finishes; the player is stopped and freed.
	 */
	@Override
	public void onCompletion(MediaPlayer arg0) {
		// The player is stopped and then released through the callback argument, which is the
		// player registered by cancelservice.
		player.stop();
		arg0.release();
	}

	@Override
	protected void onDestroy() {
		// Detener el TTS
		if (talker != null) {
			// talker is static, so it is shut down here to free the engine when this activity is
			// destroyed.
			talker.stop();
			talker.shutdown();
		}
		super.onDestroy();
	
	}
	

	public void instalarwaze() {

		// Instalar opens the store page for com.waze. If that intent fails, it falls back to the
		// bare market: URI. Cancelar does nothing.
		final AlertDialog alertDialog_inst = new AlertDialog.Builder(this).create();

		alertDialog_inst.setTitle("!Waze no instalado!");
		alertDialog_inst.setButton(Dialog.BUTTON_POSITIVE, "Instalar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
					startActivity(intent);
				} catch (Exception e) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://"));
					startActivity(intent);
				}
			}
		});

		alertDialog_inst.setButton(Dialog.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		alertDialog_inst.setMessage("¿Deseas instalar waze?");
		alertDialog_inst.show();

	}

	/**
	 * Scans the running services for one whose class name matches UpdateLocation.
	 * Integer.MAX_VALUE asks for the whole list rather than a limited count.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (UpdateLocation.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private void quitarTeclado(View v) {

		// Uses the window token of the given view, so any view attached to this window can be
		// passed in.
		InputMethodManager teclado = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		teclado.hideSoftInputFromWindow(v.getWindowToken(), 0);

	}

	// Inicialización del TTS
	@Override
	public void onInit(int status) {

		// Logs an error when the engine fails to start or the device locale lacks voice data.
		// Speech is not disabled in either case.
		if (status == TextToSpeech.SUCCESS) {

			int result = talker.setLanguage(Locale.getDefault());
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e("TTS", "This Language is not supported");
			}

		} else {
			Log.e("TTS", "Initilization Failed!");
		}

	}

	public boolean isNetworkAvailable() {

		// Returns true as soon as any network interface is CONNECTED. It returns false when there
		// is no manager, the array is null, or no interface is connected.
		ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			Log.d("connectity null", "connectity null");
		} else {
			// Obtener todos las interfaces de redes
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {

						return true;
					}
		}

		return false;

	}

	/**
	 * Example: with vale "12", planilla "Centro" and an address, the engine speaks "Servicio con
	 * vale y planilla a Centro" followed by the address. The vale number itself is never spoken.
	 */
	public void repetir_direccion() {
		String _Text = "";
		if (tvale.equals("N/A") && tplanilla.equals("N/A")) {
			_Text = userAddress;
		} else {
			if ((!(tvale.equals("N/A"))) && (!(tplanilla.equals("N/A")))) {
				_Text = "Servicio con vale y planilla a " + tplanilla + " " + userAddress;
			} else {
				if (!(tplanilla.equals("N/A"))) {
					_Text = "Servicio con Planilla a " + tplanilla + " " + userAddress;
				} else {
					if (!(tvale.equals("N/A"))) {
						_Text = "Servicio con vale " + userAddress;
					}
				}
			}
		}

		talk_address(_Text);
	}

	private void CountMsgChatApp() {

		// Example: countmsmchat 3 shows "3"; 0 or a missing key clears the label and hides it.
		SharedPreferences settings = getSharedPreferences("perfil", 0);
		TextView countmsjchatapp = (TextView) findViewById(R.id.countmsm);
		Integer countmsj = settings.getInt("countmsmchat", 0);

		if (settings.getInt("countmsmchat", 0) == 0) {

			countmsjchatapp.setText("");
			countmsjchatapp.setVisibility(View.GONE);
		}
		else {

			countmsjchatapp.setVisibility(View.VISIBLE);
			countmsjchatapp.setText(countmsj.toString());
		}
	}

	public void cancelservice() {
		// Makes the volume keys adjust the music stream the alert plays on, then plays
		// intercom.m4a from the assets.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AssetManager manager = getAssets();
		player = new MediaPlayer();

		try {
			AssetFileDescriptor descriptor = manager.openFd("intercom.m4a");
			player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			descriptor.close();
			player.prepare();
			player.start();
			player.setOnCompletionListener(MapUserLocation2.this);

		} catch (Exception e) {}
		
		AlertDialog alertDialog_UserCancelledService = new AlertDialog.Builder(this).create();
		alertDialog_UserCancelledService.setTitle("!El usuario ha cancelado el servicio!");

		// Not cancelable, so the only way out is Aceptar, which always runs the reset below.
		alertDialog_UserCancelledService.setCancelable(false);
			alertDialog_UserCancelledService.setButton(Dialog.BUTTON_POSITIVE, "Aceptar", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					global.set_flagAvailable(true);
					
					SharedPreferences settings2 = getSharedPreferences("perfil", 0);
					SharedPreferences.Editor editor = settings2.edit();
					editor.putString("iIDService", "0");

					// Se limpia la marca de servicio cancelado
					editor.putString("idServicioCancel", "");
					editor.commit();
					Intent i = new Intent(MapUserLocation2.this, WaitingService2.class);
					i.putExtra("iIDTaxi", iIDTaxi);

					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					finish();
					}
				});
			alertDialog_UserCancelledService.setMessage("El usuario ha cancelado el servicio.");
			alertDialog_UserCancelledService.show();
	}
	
	
	
	
	}
