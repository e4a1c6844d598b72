/*
 * Runs the screen where a logged-in taxi driver waits for work: it shows the driver's and taxi's
 * photos, plate, name and availability, and lets the driver switch availability, sign in as
 * another driver, open the chat or open a settings menu. onCreate loads the stored profile from
 * the "perfil" preferences and starts GetTaxiByID to learn the taxi's current state. Each async
 * task is given this activity as its listener, and the matching On... callback reads the task's
 * result from the GlobalV application object rather than from parameters. State 6 is shown as
 * available and keeps the UpdateLocation service running; state 7 is shown as not available.
 * Before most requests the orientation is pinned with BloqearPantalla, and the callbacks release
 * it with DesbloquearPantalla.
 */
package lorralor.MainPackage;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import lorralor.AsyncTask.GetServicePictures;
import lorralor.AsyncTask.GetTaxiByID;
import lorralor.AsyncTask.SetEstadoSesion;
import lorralor.AsyncTask.SetEstadoSesionChange;
import lorralor.AsyncTask.SetEstadoTaxi;
import lorralor.AsyncTask.SetEstadoTaxiChange;
import lorralor.AsyncTask.ValidDriver;
import lorralor.ChatRoom.ChatRoom;
import lorralor.DataModel.DriverObject;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.ServiceObject;
import lorralor.DataModel.UrlControl;
import lorralor.Interface.OnGetServicePicturesRequest;
import lorralor.Interface.OnGetServiceTaxiRequest;
import lorralor.Interface.OnSetEstadoSesion;
import lorralor.Interface.OnSetEstadoSesionChange;
import lorralor.Interface.OnSetEstadoTaxiChange;
import lorralor.Interface.OnSetEstadoTaxiRequest;
import lorralor.Interface.OnTaxiByIDRequest;
import lorralor.Interface.OnValidDriverRequest;
import lorralor.MapsPackage.MapUserLocation;
import lorralor.Services.InternetValidator;
import lorralor.Services.UpdateLocation;

/**
 * Each listener interface pairs with one async task that this activity starts and passes itself
 * to; the matching On... method below handles that task's outcome.
 */
public class WaitingService2 extends Activity implements OnTaxiByIDRequest,OnSetEstadoTaxiRequest,OnSetEstadoSesion,
OnGetServiceTaxiRequest,OnGetServicePicturesRequest,OnValidDriverRequest,OnSetEstadoTaxiChange,OnSetEstadoSesionChange{


	/**
	 * Supplies the base URL that is put in front of the stored photo paths to build the picture
	 * download URLs.
	 */
	private UrlControl CONTROL_URLMiDDEWARES;
	private String URLMiddlewares;

	private GlobalV global;
	
	private AlertDialog alertDialog_error;

	/**
	 * Filled from global after GetServicePictures finishes: index 0 is the driver photo and index
	 * 1 is the taxi photo.
	 */
	private ArrayList<Bitmap> arrBitmapPictures;
	/**
	 * Request list for GetServicePictures, holding the driver URL and then the taxi URL, in the
	 * same order the bitmaps are read back in OnGetServicePicturesRequest.
	 */
	private ArrayList<String> arrDataToGetServicePicture;

	private ServiceObject serviceObjectWS;
	private DriverObject driverObject;

	private ImageView EstadoConexion;
	private ImageView imagevBtnCambiarEstado;
	private ImageView imagevBtnCerrarSesion;
	private ImageView imagevTaxiPicture,imagevDriverPicture,imagevEstado;
	
	private TextView textvEstado, textvPlaca, textvUserTaxi,textvCondu,version;

	/**
	 * Read from preferences with a default of 0, and validarSesion treats 0 as an expired session.
	 */
	private Integer iIDTaxi;
	private Integer iIDUsuario;
	/**
	 * Copied from global after SetEstadoSesion runs; any value other than 1 closes this screen.
	 */
	private Integer iIDErrorEstadoSesion = 0;
	private Integer iIDConductor;
	private Integer iIDUsuarioTaxi;
	private Integer taxiState;

	private String tNombreConductor;
	private String tPlacaTaxi;
	private String tFotoConductor;
	private String tFotoTaxi;
	private String urlDriverImage;
	private String urlTaxiImage;
	private String strJson = "";
	private String strPath = "";

	private Boolean flagWaiting = true;

	/**
	 * Parameter list for SetEstadoTaxi, always built in this order: taxi id, target state, device
	 * token, conductor id, taxi-user id, all as strings.
	 */
	private ArrayList<String> data = new ArrayList<String>();
	/**
	 * Parameter list for ValidDriver, built in this order: plate, password, document, app version,
	 * device token.
	 */
	private ArrayList<String> data_login = new ArrayList<String>();
	private ArrayList<Integer> data_login_change = new ArrayList<Integer>();
	/**
	 * Holds the list from global.get_taxiEstado(), where index 1 carries the state code (6, 7 or
	 * 0). It stays empty until the first state callback, so reading index 1 before then throws.
	 */
	private ArrayList<String> infoAsyncTask = new ArrayList<String>();

	private LocationManager locationManager;

	/**
	 * Rebuilt on every showLogin call, and the listener in showLogin dismisses it before
	 * validating.
	 */
	private Dialog custon_login = null;

	private ProgressDialog pDialogMapa;
	private ProgressDialog pDialog;
	/**
	 * Shared by the state-change and logout tasks; OnSetEstadoTaxiRequest dismisses it. pDialog,
	 * in contrast, is replaced in taxiView and showLogin.
	 */
	private ProgressDialog dProgreso;

	/**Tool bar**/
	private ImageView btnMenuBack, btnChatRoom, btnConfig; 
	
	/**
	 * The credentials typed into the login dialog are kept in fields so OnValidDriverRequest can
	 * store the plate and the other values once the server accepts them.
	 */
	private String _placa;
	private String _documento;
	private String _pass;
	private ArrayList<Integer> InfoSesion;
	private ArrayList<Integer> InfoSesionGet;
	
	public Bitmap loaderImage;
	
	 
	private Messenger mService = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waiting_service2);		
		
		getSharedPreferences("perfil", Context.MODE_PRIVATE); 
		global = ((GlobalV) getApplication());
		
		SharedPreferences settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Records this screen's name under tNombreActividad, and onResume writes the same value
		// again each time the screen returns.
		editor.putString("tNombreActividad", "WaitingService2");  
		editor.commit();
		
		// Esta orden evita que la pantalla se bloquee.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		imagevBtnCambiarEstado = (ImageView)findViewById(R.id.imagevBtnCambiarEstado);
		imagevBtnCerrarSesion = (ImageView)findViewById(R.id.imagevBtnCerrarSession);		
		EstadoConexion = (ImageView)findViewById(R.id.EstadoConexion);
		textvEstado = (TextView)findViewById(R.id.textvEstado);
		
		arrBitmapPictures = new ArrayList<Bitmap>();
		arrDataToGetServicePicture = new ArrayList<String>();

		alertDialog_error = new AlertDialog.Builder(WaitingService2.this).create();
		
		serviceObjectWS = new ServiceObject();
		
		// onResume sends the state again only when this flag is false, so setting it true here
		// keeps the first onResume from sending a state before the real one is known.
		global.set_flagIsWaitingService(true);
		imagevTaxiPicture = (ImageView)findViewById(R.id.imagevTaxiPicture);
		imagevDriverPicture = (ImageView)findViewById(R.id.imagevDriverPicture);
		textvPlaca = (TextView)findViewById(R.id.textvPlaca);
		textvUserTaxi = (TextView)findViewById(R.id.textvUserTaxi);
		textvCondu = (TextView)findViewById(R.id.textvConductor);
		version = (TextView)findViewById(R.id.version);
		version.setText(settings.getString("APP_VERSION", ""));
		// Availability starts as false until OnTaxiByIDRequest sees state 6, so onStart will not
		// start UpdateLocation while the state is still unknown.
		global.set_flagAvailable(false);
		
		// Also copied into global so that onResume and showAlert can recover the taxi id from
		// there.
		iIDTaxi = settings.getInt("iIDTaxi",0);
		iIDUsuario = global.get_iIDUsuario();
		dProgreso = new ProgressDialog(this);
		dProgreso.setMessage("Cambiando de estado");
		
		global.set_iIDTaxi(iIDTaxi);
		
		CONTROL_URLMiDDEWARES = new UrlControl();
		URLMiddlewares = CONTROL_URLMiDDEWARES.URLMiddlewares;
		
		tNombreConductor = settings.getString("tNombre", "");
		iIDConductor = settings.getInt("iIDConductor", 0);
		iIDUsuarioTaxi = settings.getInt("iIDUsuarioTaxi", 0);
		tPlacaTaxi = settings.getString("tPlacaTaxi", "");
		textvUserTaxi.setText("Bienvenido");
		textvPlaca.setText(tPlacaTaxi);
		textvCondu.setText(tNombreConductor);  
		tFotoConductor = settings.getString("tFotoConductor", "");
		tFotoTaxi = settings.getString("tFotoTaxi", "");
		// Each photo URL is the middleware base with the relative path saved at login appended to
		// it.
		urlDriverImage = URLMiddlewares+tFotoConductor;
		urlTaxiImage = URLMiddlewares+tFotoTaxi;
		Log.d("Urlimahen ", urlDriverImage);
		
		// Pins the current orientation so a rotation cannot recreate the activity while
		// GetTaxiByID holds a reference to it; OnTaxiByIDRequest releases the lock.
		BloqearPantalla();
		//Bringing taxi current state
		GetTaxiByID asyncTaskTaxiById = new GetTaxiByID(this,WaitingService2.this,dProgreso);
		// From HONEYCOMB on, tasks would run one at a time on the serial default executor, so the
		// thread pool is used to let this request run alongside the picture download.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		   asyncTaskTaxiById.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,iIDTaxi);
		} else {
			asyncTaskTaxiById.execute(iIDTaxi);
		}

		// Toggles availability by sending the target state saved in Tem_Estado_Taxi, which the
		// state callbacks set to the opposite of the last state reported.
		imagevBtnCambiarEstado.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						SharedPreferences settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
						try{
							flagWaiting = false;
							if(isNetworkAvailable()){
								data.clear();
								data.add(""+iIDTaxi);
								// Example: the server reported 6, so the callback saved 7. This
								// click then sends 7 and sets flagAvailable to false before the
								// reply arrives. A reported 0 is treated like 6 in the stored
								// value but marks the driver available.
								if(Integer.parseInt(infoAsyncTask.get(1)) == 6){
									global.set_flagAvailable(false);
									data.add(""+settings.getInt("Tem_Estado_Taxi", 7));							
								}else if(Integer.parseInt(infoAsyncTask.get(1)) == 7){
									global.set_flagAvailable(true);
									data.add(""+settings.getInt("Tem_Estado_Taxi", 6));						 
								}else if(Integer.parseInt(infoAsyncTask.get(1)) == 0){
									global.set_flagAvailable(true);
									data.add(""+settings.getInt("Tem_Estado_Taxi", 7));								 
								}  
								data.add(settings.getString("DeviceTokenAndroiDriver",""));
								data.add(iIDConductor.toString());
								data.add(iIDUsuarioTaxi.toString());
								
								// The ids are read again only after they were added, so this
								// request carries the values the fields held before the click.
								iIDConductor = settings.getInt("iIDConductor", 0);
								iIDUsuarioTaxi = settings.getInt("iIDUsuarioTaxi", 0);
								BloqearPantalla();
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									getAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
								} else {
									getAsyncTask().execute(data);
								}
							}else{
								Toast.makeText(getBaseContext(), "Revisa tu conexión a internet", Toast.LENGTH_SHORT).show();
							}
						}catch(Exception e){
							Toast.makeText(getBaseContext(), "Revisa tu conexión a internet", Toast.LENGTH_SHORT).show();
							Log.d("Error  ", "--"+e);
							global.set_flagAvailable(false);
							data.add("6");
							data.add(settings.getString("DeviceTokenAndroiDriver",""));
							data.add(iIDConductor.toString());	
							data.add(iIDUsuarioTaxi.toString());
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								getAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
							} else {
								getAsyncTask().execute(data);
							}   
						}
					}
				}
		);

		// Opens the sign-in dialog. A successful validation there ends the current session and
		// restarts this screen for the new driver.
		imagevBtnCerrarSesion.setOnClickListener(
				new OnClickListener() {   
					@Override
					public void onClick(View v) {
						showLogin(v);
					}
				}
		);

																 
		// The order must match the indexes read in OnGetServicePicturesRequest: driver first, then
		// taxi.
		arrDataToGetServicePicture.clear();
		arrDataToGetServicePicture.add(urlDriverImage);
		arrDataToGetServicePicture.add(urlTaxiImage);
		
		pDialog = new ProgressDialog(WaitingService2.this);
		pDialog.setMessage("Cargando fotos");
		
		// The photos are cached in preferences as Base64 and downloaded only when either one is
		// missing. cerrarSesion clears both, so a new sign-in always downloads them again.
		if(settings.getString("fotoConductor","").equals("")||settings.getString("fotoTaxi","").equals("")){
		try{
			BloqearPantalla();
			GetServicePictures asyncTaskGetServicePictures = new GetServicePictures(this,WaitingService2.this,pDialog);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				asyncTaskGetServicePictures.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,arrDataToGetServicePicture);
			} else {
				asyncTaskGetServicePictures.execute(arrDataToGetServicePicture);
			}
		}catch(Exception e){
			Log.d("Error 1", "Error 1");
		}
		}else{
			imagevDriverPicture.setImageBitmap(decodeBase64(settings.getString("fotoConductor","")));
			imagevTaxiPicture.setImageBitmap(decodeBase64(settings.getString("fotoTaxi","")));
		}
		
		
		/**Tool bar**/
		btnChatRoom = (ImageView) findViewById(R.id.ImgBtnChat); 
		btnConfig = (ImageView) findViewById(R.id.ImgConf); 
		btnMenuBack = (ImageView) findViewById(R.id.ImgBackMenu); 
		btnMenuBack.setImageResource(R.drawable.menu_back_down);
		
		
		// The chat opens only when a network is connected, and otherwise only a toast is shown.
		btnChatRoom.setOnClickListener(new OnClickListener() {

	   		 public void onClick(View v) {

	   			 	if(isNetworkAvailable()){
	   			 		startActivity(new Intent(WaitingService2.this, ChatRoom.class));
	   				} else {
	   					Toast.makeText(getBaseContext(), "Revisa tu conexión a internet", Toast.LENGTH_SHORT).show();		
	   				}  
	   		 }
		});
		
		btnConfig.setOnClickListener(new OnClickListener() {

	   		 public void onClick(View v) {
	   			 		
	   			 		
	   			 		String texto;
	   			 		SharedPreferences settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);  		
	   			 		// The default "0" shows the free plan; any other value shows the expiry
	   			 		// date stored in dtFechaVigencia.
	   			 		if(settings.getString("bVigencia", "0").equals("0")){
	   			 			texto = " Gratuita";
	   			 			
	   			 		}else{
	   			 			texto = " hasta"+settings.getString("dtFechaVigencia", "0");
	   			 		}
	   			 		
	   			 		
	   			 		String[] opciones = {"Vigencia:"+texto,"Cerrar sesión"};
	   			 		
	   			 		ArrayAdapter<String> lista_opciones_adapter = new ArrayAdapter<String>(WaitingService2.this, R.layout.row_contactos_opciones, R.id.row_lista_texto, opciones );
	   			 		AlertDialog.Builder dialogo_taxi = new AlertDialog.Builder(WaitingService2.this);
	   			 		dialogo_taxi.setTitle("TAXIfácil");
	   			 		dialogo_taxi.setAdapter(lista_opciones_adapter, new DialogInterface.OnClickListener() {

	   			 			public void onClick(DialogInterface dialog, int which) {
	   			 			
	   			 				// Row 0 opens the Vigencia screen. Row 1 performs a full logout
	   			 				// through cerrarSesion(1), whose callback closes this screen.
	   			 				switch (which)
	   			 				{					
	   			 					case 0:
	   			 						startActivity(new Intent(WaitingService2.this, Vigencia.class));
	   			 						break;
	   			 					case 1:

	   			 						cerrarSesion(1);
				
	   			 						break;

	   			 					default:
	   			 						break;
	   			 				}
	   			 				dialog.dismiss();
	   			 			}
	   			 		});

	   			 		final AlertDialog dialogo = dialogo_taxi.create();
	   			 		// A transparent selector removes the highlight from the tapped row.
	   			 		dialogo.getListView().setSelector(android.R.color.transparent);
	   			 		dialogo.show();
	   			 
	   		 }
		});
			
	}
	
	
	protected void onStart(){
		super.onStart();
		// The location service starts only when the driver is available and it is not already
		// running, which avoids a second start on every return to the screen.
		if(!isMyServiceRunning()&& global.get_flagAvailable()){
			startService(new Intent(getBaseContext(), UpdateLocation.class));
		}		
	}
	
	 public void onStop() {
		    super.onStop();
			SharedPreferences settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Paired with the ON value written in onResume, so this key tells whether the screen
			// is currently in front.
			editor.putString("WaitingService2Mode", "WaitingService2ModeOFF");  
			editor.commit();
		 }
	
	@Override
	protected void onResume() {
		super.onResume();
		/**clean a notification**/
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = 
				(NotificationManager) getSystemService(ns);
		// Clears the notification posted with id 1425 once the driver is back on this screen.
		mNotificationManager.cancel(1425);
		validarSesion();
		CountMsgChatApp();
		
		// If a queued service exists, this may open MapUserLocation immediately, taking only one
		// queued item per resume.
		getServiciosPendientes();
		
		SharedPreferences settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("tNombreActividad", "WaitingService2");  
		editor.putString("enservicio", "off");  
		editor.putString("WaitingService2Mode", "WaitingService2ModeON"); 
		editor.commit();
		
		//llamar al ws que pone disponible al conductor si la app a sido cerrada o destruida
		
	    try{
	    	// The flag is false only after showAlert cleared it. The state sent again is the
	    	// current one rather than a toggle: available sends 6 and not available sends 7.
	    	if(global.get_flagIsWaitingService()==false){
	    		global.set_flagIsWaitingService(true);
	    	    if(iIDTaxi == null){
	    	    	iIDTaxi = global.get_iIDTaxi();
		    	}
	    		data.clear();
	    		data.add(""+iIDTaxi);
	    		if(global.get_flagAvailable()){
	    			data.add("6");	    				    		
	    		}else{
	    			data.add("7");
	    		}
	    		data.add(getSharedPreferences("perfil", Context.MODE_PRIVATE).getString("DeviceTokenAndroiDriver",""));
	    		data.add(iIDConductor.toString());
	    		data.add(iIDUsuarioTaxi.toString());
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					getAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
				} else {
					getAsyncTask().execute(data);
				}  
	    		
	    	}
	    }catch(NullPointerException e){

	    }
		
	}
	/**
	 * Takes the first ServiceObject in global's queue, copies its details into preferences and
	 * Intent extras, then opens MapUserLocation for it. Any exception is swallowed. If a field is
	 * null or fails to parse before the remove call, the item stays queued and the next onResume
	 * tries it again. A parse failure after the remove drops the item without opening the map.
	 */
	private void getServiciosPendientes() {
		 ArrayList<ServiceObject> arrServiciosPendientes = global.get_arrServiciosPendientes();
		 if(arrServiciosPendientes.size()!=0){
			 try{

				String t_direccion = arrServiciosPendientes.get(0).tDireccion;					
				String i_idTaxi = arrServiciosPendientes.get(0).iIDTaxi.toString();
				String t_posLatitud = arrServiciosPendientes.get(0).tPosLatitud;
				String t_posLongitud = arrServiciosPendientes.get(0).tPosLongitud;
				String t_nombre = arrServiciosPendientes.get(0).tNombreUsuario;
				String Calificacion = arrServiciosPendientes.get(0).fCalificacionUsuario.toString();
				String tClave = arrServiciosPendientes.get(0).tClaveUsuario;
				String i_idServicio = arrServiciosPendientes.get(0).iIDService.toString();
				String i_idUsuario = arrServiciosPendientes.get(0).iIDUsuario.toString();
				String t_vale = arrServiciosPendientes.get(0).tVale;
				String t_planilla = arrServiciosPendientes.get(0).tPlanilla;
				String t_appv = arrServiciosPendientes.get(0).tAppv;
				
				String favorito =arrServiciosPendientes.get(0).isFavorito.toString();
				
				SharedPreferences settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("iIDLastService",i_idServicio);
				editor.putString("userAddress",t_direccion);
				editor.putString("tClaveUsuario",tClave);
				editor.putString("tNombreUsuario",t_nombre);
				editor.putString("fRateUser",Calificacion);
				editor.putString("tvale", t_vale); 
				editor.putString("tplanilla", t_planilla);
				editor.putString("t_appv", t_appv);
				editor.putString("t_appv", t_appv);
				editor.putString("idUserService", i_idUsuario);
				editor.putString("idUserService", i_idUsuario);
				editor.putInt("iIDTaxi_2", Integer.parseInt(i_idTaxi));
				editor.putString("servicioFavorito", favorito);
				editor.commit(); 
				
				// The item is removed and the shortened list written back before launching, so the
				// same service is not opened twice.
				arrServiciosPendientes.remove(0);
				global.set_arrServiciosPendientes(arrServiciosPendientes);
				
				Intent i = new Intent(getBaseContext(), MapUserLocation.class);
				// The activity is started from the application context, which is not an Activity,
				// so NEW_TASK is required.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("userAddress", t_direccion);
				i.putExtra("iIDTaxi", Integer.parseInt(i_idTaxi));
				i.putExtra("tPosLatitud", t_posLatitud);
				i.putExtra("tPosLongitud", t_posLongitud );
				i.putExtra("tNombreUsuario", t_nombre);
				i.putExtra("fRateUser", Float.parseFloat(Calificacion));
				i.putExtra("tClaveUsuario", tClave );
				i.putExtra("iIDService", Integer.parseInt(i_idServicio));
				i.putExtra("fCalificacionUsuario", Float.parseFloat(Calificacion));
				i.putExtra("iIDUsuario", Integer.parseInt(i_idUsuario));
				i.putExtra("tvale", t_vale);
				i.putExtra("tplanilla", t_planilla);
				
				getApplication().startActivity(i); 

			 }catch(Exception e){ 
				  
			 }
		 }
		
	}
	private void validarSesion(){
		// A stored taxi id of 0 means no driver profile is saved. The dialog cannot be dismissed:
		// "Reintentar" returns to Login on top of a cleared stack, and "Finalizar" only closes
		// this screen.
		if(iIDTaxi == 0){
			AlertDialog alertDialog_UserCancelledService = new AlertDialog.Builder(WaitingService2.this).create();
			alertDialog_UserCancelledService.setTitle("Error");
			alertDialog_UserCancelledService.setCancelable(false);
			alertDialog_UserCancelledService.setButton(DialogInterface.BUTTON_POSITIVE,"Reintentar",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(WaitingService2.this, Login.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
					finish();
				}
			});
			alertDialog_UserCancelledService.setButton(DialogInterface.BUTTON_NEGATIVE,"Finalizar",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alertDialog_UserCancelledService.setMessage("Su sesión a expirado");
			alertDialog_UserCancelledService.show();
		}
	}
	@Override
	public void onBackPressed() {
				// back button is disabled on this screen
	}
 	/**
 	 * Shows the unread chat count from countmsmchat as a badge, and a count of 0 hides the badge
 	 * entirely.
 	 */
 	private void CountMsgChatApp(){ 
	   	 SharedPreferences settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
	   	 TextView countmsjchatapp =(TextView) findViewById(R.id.countmsm);
	   	 Integer countmsj =  settings.getInt("countmsmchat", 0);
	   	 if(settings.getInt("countmsmchat", 0) == 0){
	   	     countmsjchatapp.setText("");
	   	     countmsjchatapp.setVisibility(View.GONE);
	   	  }else{
	   	     countmsjchatapp.setVisibility(View.VISIBLE);
	   	     countmsjchatapp.setText(countmsj.toString());
	   	 } 
	}
	
	@Override
	protected void onPause() {
		super.onPause();

	}
	
	/**
	 * Looks for UpdateLocation among the running services by class name; Integer.MAX_VALUE asks
	 * for the list without a size limit.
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
	private boolean isMyServiceRunningValidator() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (InternetValidator.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Returns true as soon as any network reports CONNECTED. It returns false when the
	 * connectivity service is missing or reports no networks.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			Log.d("connectity null", "connectity null");
		} else {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public void OnTaxiByIDRequest() {
			// Runs after GetTaxiByID. A reported 7 marks the driver unavailable and saves 6 as the
			// next toggle target. A reported 6 marks the driver available, starts UpdateLocation
			// and saves 7. A reported 0 changes neither the flag nor the stored target. Any
			// failure, such as an empty list, is swallowed.
			try {
				DesbloquearPantalla();
				infoAsyncTask = global.get_taxiEstado();
				if(infoAsyncTask.get(0)!="1" ){		        	
		        	Log.d("--------------------------", "----"+(String)infoAsyncTask.get(0)+"--"+(String)infoAsyncTask.get(1));
		        	if(Integer.parseInt(infoAsyncTask.get(1))==7){
			        	global.set_flagAvailable(false);
		        		SaveEstadoTaxi(6);		        	
			        }
			        if(Integer.parseInt(infoAsyncTask.get(1))==6){
			        	global.set_flagAvailable(true);
			           	if(!isMyServiceRunning()&& global.get_flagAvailable()){
							startService(new Intent(getBaseContext(), UpdateLocation.class));
						}
						SaveEstadoTaxi(7);
			        }		        	
		        	taxiView(Integer.parseInt(infoAsyncTask.get(1)));
		        }
			}catch(Exception e){
				
			}
	}
	@Override
	public void OnSetEstadoTaxiRequest() {
			// Runs after SetEstadoTaxi. It uses the same 6/7 mapping, but also stops
			// UpdateLocation on 7. It leaves flagAvailable alone, because the toggle already set
			// it before sending.
			try{
				dProgreso.dismiss();
			}catch (Exception e) {

			}
			DesbloquearPantalla();
				try{
					infoAsyncTask = global.get_taxiEstado();
					if(infoAsyncTask.get(0)!="1" ){
						if(Integer.parseInt(infoAsyncTask.get(1))==7){
							if(isMyServiceRunning()){
								stopService(new Intent(getBaseContext(), UpdateLocation.class));
							}			        		
							SaveEstadoTaxi(6);
						}
						if(Integer.parseInt(infoAsyncTask.get(1))==6){    
			              	if(!isMyServiceRunning()){
			              		startService(new Intent(getBaseContext(), UpdateLocation.class));
							}
							SaveEstadoTaxi(7);
						}				        
						taxiView(Integer.parseInt(infoAsyncTask.get(1)));			        	
					}
				}catch(Exception e){
					
				}	
	}
	private void taxiView(int _TaxiEstado) {
		// Only 6 and 7 change the label and icon; any other code leaves the previous display in
		// place.
		ImageView imagevEstado = (ImageView)findViewById(R.id.imagevEstado);
		if(_TaxiEstado == 6){
				textvEstado.setText("Disponible"); 
				imagevEstado.setImageResource(R.drawable.taxi_disponible);
				pDialog = new ProgressDialog(this);
				pDialog.setMessage("Cargando");
		}else if(_TaxiEstado == 7){
			textvEstado.setText("No disponible");
			imagevEstado.setImageResource(R.drawable.taxi_no_disponible);
		}		
	}
	/**
	 * The last SetEstadoTaxi is kept here so that cerrarSesion can cancel it.
	 */
	private SetEstadoTaxi asyncTaskSetEstadoTaxi;
	/**
	 * An AsyncTask can execute only once, so every request gets a new instance.
	 */
	private SetEstadoTaxi getAsyncTask() { 
		asyncTaskSetEstadoTaxi = new SetEstadoTaxi(this,WaitingService2.this,dProgreso);        
		return asyncTaskSetEstadoTaxi;
	}
	private SetEstadoTaxiChange changeEstadoDriverOld() { 
		SetEstadoTaxiChange asyncTaskSetEstadoTaxiChange = new SetEstadoTaxiChange(this,WaitingService2.this,dProgreso);
		return asyncTaskSetEstadoTaxiChange;
	}
	private SetEstadoSesionChange getAsyncTaskSesionChange() {
		SetEstadoSesionChange asyncTaskSetEstadoSesion = new SetEstadoSesionChange(this,WaitingService2.this);
		return asyncTaskSetEstadoSesion;
	}
	private SetEstadoSesion getAsyncTaskSesion() { 
		SetEstadoSesion asyncTaskSetEstadoSesion = new SetEstadoSesion(this,WaitingService2.this,dProgreso);
		return asyncTaskSetEstadoSesion;
	}
	
	@Override
	public void OnSetEstadoSesion() {
		// Runs after the full-logout SetEstadoSesion. An error code of 1 keeps the screen open,
		// and any other value such as 0 finishes it.
		DesbloquearPantalla();
		iIDErrorEstadoSesion = global.get_iIDErrorEstadoSesion();
		if(iIDErrorEstadoSesion.intValue() != 1){
			finish();
		}
	}
	@Override
	public void OnGetServiceTaxiRequest() {
		
		try {   
		    // Opens the map only when serviceObjectWS carries no error and is flagged as a new
		    // service; the customer details go to both global and preferences first.
		    if (serviceObjectWS.bitError != 1 && serviceObjectWS.flagNewService) {
		    	global.set_mySharedPreferences("iIDService", serviceObjectWS.iIDService.toString());
		    	global.set_mySharedPreferences("userAddress", serviceObjectWS.tDireccion);
		    	global.set_mySharedPreferences("tClaveUsuario", serviceObjectWS.tClaveUsuario);
		    	global.set_mySharedPreferences("tNombreUsuario", serviceObjectWS.tNombreUsuario);
		    	global.set_mySharedPreferences("fRateUser", serviceObjectWS.fCalificacionUsuario.toString());

				global.set_tNombreUsuario(serviceObjectWS.tNombreUsuario);
		    	global.set_fCalificacionUsuario(serviceObjectWS.fCalificacionUsuario);
				global.set_iIDService(serviceObjectWS.iIDService);
			    startActivity(new Intent(this, MapUserLocation.class).putExtra("userAddress",serviceObjectWS.tDireccion).putExtra("iIDTaxi", iIDTaxi).putExtra("tPosLatitud", serviceObjectWS.tPosLatitud).putExtra("tPosLongitud", serviceObjectWS.tPosLongitud ).putExtra("tNombreUsuario", serviceObjectWS.tNombreUsuario).putExtra("fRateUser", serviceObjectWS.fCalificacionUsuario).putExtra("tClaveUsuario", serviceObjectWS.tClaveUsuario ));
		    }
					
		} catch (NullPointerException e) {
			
		}
	}

	@Override
	public void OnGetServicePicturesRequest() {
		try{  
			// Runs after GetServicePictures. It shows the two bitmaps and caches them as Base64 so
			// later launches skip the download. If fewer than two bitmaps arrived, the exception
			// leads to an alert, which is shown only while the activity is not finishing, since a
			// dialog cannot attach to a closing window.
			DesbloquearPantalla();
			SharedPreferences settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
			arrBitmapPictures = global.get_arrBitmapPictures();
				 
			imagevDriverPicture.setImageBitmap(arrBitmapPictures.get(0));
			imagevTaxiPicture.setImageBitmap(arrBitmapPictures.get(1));
			
			editor.putString("fotoConductor", encodeTobase64(arrBitmapPictures.get(0)));
			editor.putString("fotoTaxi", encodeTobase64(arrBitmapPictures.get(1)));
			editor.commit();		
			}catch (Exception e) {
				AlertDialog alertaSimple = new AlertDialog.Builder(WaitingService2.this).create();
				alertaSimple.setTitle("Alerta");
				alertaSimple.setMessage("A ocurrido un error cargando una de las fotos");
				alertaSimple.setButton("Aceptar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				});
				alertaSimple.setButton("Aceptar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {}	
				});  
				if (!isFinishing()) {
					alertaSimple.show();
				} else {
					alertaSimple.dismiss();
				}	
			}	
	} 


	private void showAlert() {
		// Clearing this flag makes the next onResume send the current state again. "REINTENTAR"
		// brings this screen to the front with the taxi id taken from global.
		global.set_flagIsWaitingService(false);
		AlertDialog alertDialog_error = new AlertDialog.Builder(WaitingService2.this).create();
		alertDialog_error.setTitle("!TAXIfácil ha generado una alerta!");
		alertDialog_error.setButton(DialogInterface.BUTTON_POSITIVE,"REINTENTAR",	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				iIDTaxi = global.get_iIDTaxi();
				Intent i = new Intent(WaitingService2.this,WaitingService2.class);
				i.putExtra("iIDTaxi", iIDTaxi);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
			}
		});
		alertDialog_error.setButton(DialogInterface.BUTTON_NEGATIVE,"CERRAR",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(WaitingService2.this, Login.class));
				finish();
			}
		});
		alertDialog_error.setMessage("En este momento "
						+ "tu dispositivo no se pudo conectar con nuestros servidores.");
		alertDialog_error.show();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	//Esta orden bloquea y desbloquea la pantalla.
	public void BloqearPantalla(){
		// Requests whichever orientation the screen is already in, which stops rotation until
		// DesbloquearPantalla runs.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	public void DesbloquearPantalla(){
		// Returns control of rotation to the user. Only landscape and portrait are checked, so an
		// undefined orientation leaves any earlier lock in place.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
	}
	public void SaveEstadoTaxi(Integer _Estado){
		
		// Tem_Estado_Taxi is the state the toggle button will send next, not the state currently
		// shown.
		SharedPreferences settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("Tem_Estado_Taxi", _Estado);
		editor.commit();
		
	}
	public void showLogin(View view){
		// The keyboard is hidden before the dialog opens. Pressing the go button dismisses the
		// dialog and sends the typed values to ValidDriver in the order the task expects.
		quitarTeclado(view);
		custon_login  = new Dialog(this, R.style.Theme_Dialog_Translucent);
		custon_login.requestWindowFeature(Window.FEATURE_NO_TITLE);
		custon_login.setContentView(R.layout.alert_login);
		custon_login.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		ImageView imageBtnIr = (ImageView) custon_login.findViewById(R.id.imagevBtnIr);
		final EditText Editplaca = (EditText) custon_login.findViewById(R.id.edittTaxiPlaca);
		final EditText Editdocumento = (EditText) custon_login.findViewById(R.id.edittDriverCedula);
		final EditText Editpass = (EditText) custon_login.findViewById(R.id.edittDriverPassword);
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("Cargando Sesión");
		
		imageBtnIr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				custon_login.dismiss();
				SharedPreferences settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
				_placa = null;
				_documento = null;
				_pass =null;
					_placa = Editplaca.getText().toString();
					_documento = Editdocumento.getText().toString();
					_pass = Editpass.getText().toString();
					String _deviceToken =settings.getString("DeviceTokenAndroiDriver","");
					String _versionName =settings.getString("APP_VERSION","");
					data_login.clear();
					data_login.add(_placa);
					data_login.add(_pass);
					data_login.add(_documento);
					data_login.add(_versionName);
					data_login.add(_deviceToken);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						asyncTaskValidDriver().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								data_login);
					} else {
						asyncTaskValidDriver().execute(data_login);
					}

			}
		});
		custon_login.show();
	}
	
	private ValidDriver asyncTaskValidDriver() {
		// A new ValidDriver is built on each press, because a task instance cannot run twice.
		ValidDriver asyncTask = new ValidDriver(this, WaitingService2.this,pDialog);
		return asyncTask;
	} 
	
	@Override
	public void OnValidDriverRequest() {

		// An errorBit of 1 does nothing, and a conductor id of 0 means wrong credentials. On
		// success, cerrarSesion(0) runs first, while iIDConductor still holds the old driver's id,
		// so the session-change request targets the old session. The new identity is then written
		// to preferences and global, and this screen restarts so onCreate reloads it and downloads
		// the new photos.
		try { 
			driverObject = global.get_doDriverInfo();
			if(driverObject.errorBit!=1){
				if(driverObject.iIDConductor!=0){
					cerrarSesion(0);
					SharedPreferences settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor = getSharedPreferences("perfil", Context.MODE_PRIVATE).edit();
					editor.putInt("iIDTaxi", driverObject.iIDTaxi);
					editor.putInt("iIDConductor", driverObject.iIDConductor);
					editor.putInt("iIDUsuarioTaxi", driverObject.iIDUsuarioTaxi);
					editor.putString("tNombre", driverObject.tNombre);
					editor.putString("tPlacaTaxi", _placa);
					// The device type is always saved as the fixed label "Tableta".
					editor.putString("tDispositivo", "Tableta");
					editor.putString("tFotoTaxi", driverObject.tPicturePath_taxi);
					editor.putString("tFotoConductor", driverObject.tPicturePath_conductor);
					editor.putString("UrlControl", URLMiddlewares);
					editor.commit();
					
					global.set_iIDTaxi(driverObject.iIDTaxi);
					global.set_iIDConductor(driverObject.iIDConductor);
					global.set_iIDUsuarioTaxi(driverObject.iIDUsuarioTaxi);
					global.set_tNombreConductor(driverObject.tNombre);
					global.set_tPlacaTaxi(_placa);
					global.set_tFotoConductor(driverObject.tPicturePath_conductor);
					global.set_tFotoTaxi(driverObject.tPicturePath_taxi);
					
					editor = getSharedPreferences("perfil", Context.MODE_PRIVATE).edit();
					
					editor.putString("tpass_LOGIN", _pass);
					editor.putString("tPlacaTaxi__LOGIN", _placa);
					editor.putString("tDocumento__LOGIN", _documento);
					editor.commit();
					data_login_change.clear();
					// Holds the previous taxi id together with state 7.
					data_login_change.add(iIDTaxi);
					data_login_change.add(7);
					// Finishing before the restart means the new instance, built from the updated
					// preferences, replaces this one instead of stacking on top of it.
					finish();
					startActivity(new Intent(this, WaitingService2.class).putExtra("iIDTaxi",driverObject.iIDTaxi));
					
				}else{
					Toast.makeText(getBaseContext(), "Cédula o clave incorrectos", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (NullPointerException e) {
		}

	}
	@Override
	public void OnSetEstadoTaxiChange() {
		
	}


	private void quitarTeclado(View v) {
		// Hides the soft keyboard of the window that holds the given view.
		InputMethodManager teclado = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		teclado.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	public void cerrarSesion(Integer _ControlCerrar){
		// Wipes the stored identity, credentials and cached photos, stops UpdateLocation, cancels
		// the last state request and locks the orientation. It then tells the server with the
		// current iIDConductor. A value of 1 runs SetEstadoSesion, whose callback may close the
		// screen, and any other value runs SetEstadoSesionChange, whose callback does nothing.
		// Exceptions are only logged.
		try{

			SharedPreferences settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("iIDTaxi", 0);
			editor.putInt("iIDConductor", 0);
			editor.putInt("iIDUsuarioTaxi", 0);
			editor.putString("tNombre", "");
			editor.putString("tPlacaTaxi", "");
			editor.putString("tDispositivo", "");
			editor.putString("tpass_LOGIN", "");
			editor.putString("tPlacaTaxi__LOGIN", "");
			editor.putString("tDocumento__LOGIN", "");
			editor.putString("fotoConductor", "");
			editor.putString("fotoTaxi", "");
			editor.commit();
			stopService(new Intent(getBaseContext(), UpdateLocation.class));
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			flagWaiting = false;
			// cancel(true) also interrupts the task's background thread if the task is still
			// running.
			if(asyncTaskSetEstadoTaxi != null) asyncTaskSetEstadoTaxi.cancel(true);
			BloqearPantalla();
			if(_ControlCerrar==1){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        	getAsyncTaskSesion().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,iIDConductor);
		        } else {
		        	getAsyncTaskSesion().execute(iIDConductor);
		        }
			}else{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					getAsyncTaskSesionChange().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,iIDConductor);
				} else {
					getAsyncTaskSesionChange().execute(iIDConductor);
				}
			}
			
		}catch(Exception e){  
			Log.d("Error ", "-.- null");
		}     
		 
	}
	@Override
	public void OnSetEstadoSesionChange() {
		
	}

	/**convert images***/
	public static String encodeTobase64(Bitmap image) {
		// PNG is lossless, so the quality value of 100 has no effect. Base64.DEFAULT output
		// includes line breaks, and decodeBase64 accepts them with the matching flag 0. The full
		// encoded string is written to the log.
		Bitmap immage = image;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		immage.compress(Bitmap.CompressFormat.PNG, 100, baos);

		byte[] b = baos.toByteArray();
		String imageEncoded = Base64.encodeToString(b,Base64.DEFAULT);

		Log.d("Image Log:", imageEncoded);
		return imageEncoded;
	}

	/**convert String to image**/
	public static Bitmap decodeBase64(String input) {
		// Flag 0 is Base64.DEFAULT, the same as the encoder uses. BitmapFactory returns null when
		// the bytes are not a readable image, so the ImageView then shows nothing.
		byte[] decodedByte = Base64.decode(input, 0);
		return BitmapFactory.decodeByteArray(decodedByte, 0,decodedByte.length);
	}
	

}
