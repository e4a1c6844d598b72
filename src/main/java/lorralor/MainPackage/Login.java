/*
 * Logs a taxi driver in and sends them on to the service screens. onCreate wires the form, checks
 * the push-messaging token and starts GetGeneralInfo. onStart reads the "perfil" preferences and
 * takes one of three paths: show the expiry alert, check the stored session with GetEstadoSesion,
 * or replay saved credentials through ValidDriverSqlite. The login button runs ValidDriver. Every
 * callback reads its result from the GlobalV application object rather than from parameters. The
 * "perfil" preferences, the shared data list and the orientation lock (BloqearPantalla before a
 * task, DesbloquearPantalla in its callback) tie the paths together.
 */
package lorralor.MainPackage;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;

import lorralor.AsyncTask.GetEstadoSesion;
import lorralor.AsyncTask.GetGeneralInfo;
import lorralor.AsyncTask.ValidDriver;
import lorralor.AsyncTask.ValidDriverSqlite;
import lorralor.DataModel.DriverObject;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.UrlControl;
import lorralor.Interface.OnGeneralInfoRequest;
import lorralor.Interface.OnInfoSesion;
import lorralor.Interface.OnValidDriverRequest;
import lorralor.Interface.OnValidDriverRequestSqlite;
import lorralor.MapsPackage.MapUserLocation2;
import lorralor.Services.InternetValidator;

public class Login extends Activity implements OnGeneralInfoRequest,OnValidDriverRequest,OnInfoSesion,OnValidDriverRequestSqlite
{
	/**
	 * Loaded in onStart from the "tNombreActividad" preference; OnInfoSesion matches it against
	 * activity names to choose which screen to reopen.
	 */
	private String _NombreActividad="";
	private GlobalV global;
	private ProgressDialog pDialog,dProgreso;
	/**
	 * Request list reused by every validation task, always filled in the order plate, password,
	 * document, app version, device token after a clear().
	 */
	private ArrayList<String> data;
	/**
	 * InfoSesion is sent to GetEstadoSesion as [iIDTaxi, iIDConductor]; InfoSesionGet receives the
	 * reply, whose elements 0 and 1 OnInfoSesion inspects.
	 */
	private ArrayList<Integer> InfoSesionGet,InfoSesion;
	private AlertDialog alertDialog_newVersion;
	private Integer _iIDTaxi,_iIDConductor,_iIDUsuarioTaxi,_iIDService;
	private String _tNombre,_tPlacaTaxi,_tDispositivo,_userAddress,_tClaveUsuario,_tNombreUsuario,_tFotoConductor,_tFotoTaxi;
	private SharedPreferences.Editor editor;
	private SharedPreferences settings;
	private DriverObject driverObject;
	private Float _fRateUser;
	/**
	 * versionName is the installed version, and lastVersionName is element 4 of the general info;
	 * onGeneralInfoRequest compares them as numbers.
	 */
	private String versionName="",lastVersionName="";
	private String tcedula;
	private String tpass;
	private String tPlacaTaxi="";
	private ImageView EstadoConexion;
	boolean mIsBound;
	GoogleCloudMessaging gcm;
	private String strPath,strPath2;
	private String strJson;
	public Bitmap loaderImage; 
	LocationManager locationManager;
	private String _UrlControl="";
	private ArrayList<String> infoTaxiFacil=new ArrayList<String>();
	private Boolean isGPS=false;
	Messenger mService = null;
	private UrlControl CONTROL_URLMiDDEWARES;
	private String URLMiddlewares;
	private ImageView imagevFotoTaxi;
	/**
	 * An empty _DeviceTokenDriver means no messaging registration is known yet, and the login
	 * button refuses to proceed while it is empty; the three validity strings mirror the
	 * preference keys of the same names.
	 */
	private String _DeviceTokenDriver="",_bVigencia,_bActivo,_dtFechaVigencia;
	/**
	 * Passed to GoogleCloudMessaging.register in the background registration task.
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		// The middleware URL is copied into GlobalV before any task starts, since the session and
		// info tasks are logged as reading it from there.
		CONTROL_URLMiDDEWARES = new UrlControl();
	    URLMiddlewares=CONTROL_URLMiDDEWARES.URLMiddlewares;
	    global = ((GlobalV)getApplication());
	    global.set_URLMiddlewares(URLMiddlewares);
	    
	    // Registration may be started asynchronously here, so the token can still be empty by the
	    // time the user presses the login button.
	    checkTokenDriver();
		
		InfoSesion =new ArrayList<Integer>();
		InfoSesionGet=new ArrayList<Integer>();
		data = new ArrayList<String>();
		
		Log.d("Login: URLMiddlewares 1",global.get_URLMiddlewares());
		
		Log.d("Login: URLMiddlewares 2",global.get_URLMiddlewares());
		
		 final EditText edittDriverCedula = (EditText)findViewById(R.id.edittDriverCedula);
		 final EditText edittDriverPassword = (EditText)findViewById(R.id.edittDriverPassword);
		 final EditText edittTaxiPlaca = (EditText)findViewById(R.id.edittTaxiPlaca);
		 EstadoConexion = (ImageView)findViewById(R.id.EstadoConexion);
		 
		 // The same string is shown in the label, sent with every validation request, and compared
		 // with the server's latest version.
		 versionName = getAppVersion();
		 
		 TextView textvVersion = (TextView)findViewById(R.id.textvVersion);
		 textvVersion.setText("VERSIÓN "+versionName);
		 
		 // Created once and configured later in onGeneralInfoRequest only when a newer version is
		 // reported.
		 alertDialog_newVersion = new AlertDialog.Builder(Login.this).create();
		 
		// Ocultar el teclado al terminar la edicion de cada campo
		 edittDriverCedula.setOnEditorActionListener(new TextView.OnEditorActionListener(){
		        @Override
		        public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
		                InputMethodManager inputManager = 
		                        (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		                inputManager.hideSoftInputFromWindow(
		                        edittDriverCedula.getWindowToken(),0);
		                return true;

		        }
		 });

		 
		 edittDriverPassword.setOnEditorActionListener(new TextView.OnEditorActionListener(){
		        @Override
		        public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
		                InputMethodManager inputManager = 
		                        (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		                inputManager.hideSoftInputFromWindow(
		                        edittDriverPassword.getWindowToken(),0);
		                return true;

		        }
		 });
		 
		 edittTaxiPlaca.setOnEditorActionListener(new TextView.OnEditorActionListener(){
		        @Override
		        public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
		                InputMethodManager inputManager = 
		                        (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		                inputManager.hideSoftInputFromWindow(
		                        edittTaxiPlaca.getWindowToken(),0);
		                return true;

		        }
		 });
		 
			// Keeps the soft keyboard hidden when the screen first opens; the form fields bring it
			// up only on touch.
			getWindow().setSoftInputMode(
				      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			//Evita que la pantalla se apague 
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	

			LinearLayout Conten = (LinearLayout)findViewById(R.id.DisableTecladoLayout);
			
			// Any touch phase on the background layout hides the keyboard. Returning true consumes
			// every touch event the layout receives.
			Conten.setOnTouchListener(new OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {

		        	// Get the action that was done on this touch event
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
		                case MotionEvent.ACTION_CANCEL:
		                	quitarTeclado(v);
		                	break;
		                case MotionEvent.ACTION_OUTSIDE:
		                	quitarTeclado(v);
		                	break;
						default:
							break;
		            }
		            return true;
		        }
		    });
		

		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		 ImageView imagevBtnIr = (ImageView)findViewById(R.id.imagevBtnIr);
		 imagevBtnIr.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0)
			{
				// Play services are checked first because login needs a push token; without them
				// only the install prompt is shown.
				if(checkPlayServices())
				{
					isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					quitarTeclado(arg0);
				    if ( isGPS==false)
					{
				     	Log.d("ServiceRequest: TaxiAuto2", "ServiceRequest: TaxiAuto2");
						AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
		                // Location being off blocks login. "Si" opens location settings, and if
		                // that intent throws, the security settings screen is opened instead.
		                builder.setMessage("Tu módulo de ubicación está deshabilitado."+"¿Deseas habilitarlo ahora?.")
		                       .setCancelable(false)
		                       .setPositiveButton("Si", new DialogInterface.OnClickListener() {
		                           public void onClick(DialogInterface dialog, int id) {
		                           	try{
		                               Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		                               startActivity(intent);
		                               dialog.dismiss();
		                           	   }
		                           	   catch(Exception e){
		                           		Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
		                                startActivity(intent);
		                                dialog.dismiss();
		                           	}
		                           }
		                       })
		                       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		                           public void onClick(DialogInterface dialog, int id) {
		                               dialog.cancel();
		                           }
		                       });
		                AlertDialog alert = builder.create();
		                alert.show();
			            
					}
					else
					{
						// The token is only loaded or registered asynchronously, so an empty value
						// here shows the alert whose buttons can retry registration.
						if(_DeviceTokenDriver.equals(""))
						{
							showAlertDeviceTokenUserNull();
						}else{
						//Valida el conductor con los datos ingresados
						tPlacaTaxi = edittTaxiPlaca.getText().toString();
						tpass = edittDriverPassword.getText().toString();
						tcedula = edittDriverCedula.getText().toString();
						data.clear();
						data.add(tPlacaTaxi);
						data.add(edittDriverPassword.getText().toString());
						data.add(edittDriverCedula.getText().toString());
						data.add(versionName);
						data.add(_DeviceTokenDriver);
						// Orientation is locked so the activity is not recreated while the task
						// runs; OnValidDriverRequest unlocks it.
						BloqearPantalla();
						// From Honeycomb on, the thread-pool executor lets this task run alongside
						// the info and registration tasks instead of queuing behind them.
						if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
						{
							asyncTaskValidDriver().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
						}
						else
						{
						asyncTaskValidDriver().execute(data);
						}
						}
					}
				}else{
					showAlertInstallGooglePlayService();
									}
			}
		});
		
		ImageView imagevBtnRegistrate = (ImageView)findViewById(R.id.imagevBtnRegistrate);
		imagevBtnRegistrate.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0){
				startActivity(new Intent(Login.this, TaxiRegisterInfo.class));
				}
		});

		// This dialog is handed to GetGeneralInfo and is also the one asyncTaskValidDriver passes
		// to ValidDriver, unless onStart or OnInfoSesion has replaced it first.
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("Cargando sesión");
	    // Completion arrives in onGeneralInfoRequest, which reads the list stored in GlobalV.
	    GetGeneralInfo asyncTaskInfoTaxi =new GetGeneralInfo(this, this, pDialog, false);
	    if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
	    {
		    asyncTaskInfoTaxi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    }
	    else
	    {
	    	asyncTaskInfoTaxi.execute();
	    }
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Re-reading the token on every resume picks up a registration that finished in the
	    // background while the activity was paused.
	    checkTokenDriver();
	   if(!checkPlayServices())
		 {
			 showAlertInstallGooglePlayService(); 
		 }
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// This local variable shadows the settings field; both refer to the same "perfil" file.
		SharedPreferences settings = getSharedPreferences("perfil", 
	    		Context.MODE_PRIVATE);
		
		_iIDTaxi= settings.getInt("iIDTaxi", 0);
		_iIDConductor= settings.getInt("iIDConductor", 0);
		_iIDUsuarioTaxi=settings.getInt("iIDUsuarioTaxi", 0);
		// iIDService is stored as a string; a non-numeric value makes parseInt throw here.
		_iIDService=Integer.parseInt(settings.getString("iIDService","0"));
		_tNombre= settings.getString("tNombre", "");
		_tPlacaTaxi= settings.getString("tPlacaTaxi", "");
		_tDispositivo= settings.getString("tDispositivo", "");
		_NombreActividad= settings.getString("tNombreActividad", "");
		_userAddress= settings.getString("userAddress", "");
		_tClaveUsuario= settings.getString("tClaveUsuario", "");
		_tNombreUsuario= settings.getString("tNombreUsuario", "");
		// Float.valueOf trims surrounding whitespace, so the default "0 " yields 0.0.
		_fRateUser=Float.valueOf (settings.getString("fRateUser", "0 "));
		_tFotoConductor=settings.getString("tFotoConductor", "");
		_tFotoTaxi=settings.getString("tFotoTaxi", "");
		_bVigencia=settings.getString("bVigencia", "");
		_bActivo=settings.getString("bActivoVigencia", "");
		_dtFechaVigencia=settings.getString("dtFechaVigencia", "");
		
		// The expiry check runs first. A driver with bVigencia "1" and bActivoVigencia "0" sees
		// only the alert, and no session is restored.
		if(_bVigencia.equals("1") && _bActivo.equals("0"))
		{
			showAlertExpireVigencia(_dtFechaVigencia);
		}
		else if(_iIDTaxi != 0 && _iIDConductor != 0)
		{	
			Log.d("SelectMobil: URLMiddlewares X","SelectMobil: URLMiddlewares X");
			Log.d("SelectMobil: URLMiddlewares 3",global.get_URLMiddlewares());
			global.set_iIDTaxi(_iIDTaxi);
			global.set_iIDConductor(_iIDConductor);
			global.set_iIDUsuarioTaxi(_iIDUsuarioTaxi);
			global.set_tNombreConductor(_tNombre);
			global.set_tPlacaTaxi(_tPlacaTaxi);
			
			InfoSesion.clear();
			InfoSesion.add(_iIDTaxi);
			InfoSesion.add(_iIDConductor);
		   
			dProgreso=new ProgressDialog(this);
		    dProgreso.setMessage("Obteniendo Sesión...");
		    
		    Log.d("SelectMobil: URLMiddlewares 4",global.get_URLMiddlewares());
		    
		    // The lock is released in OnInfoSesion.
		    BloqearPantalla();
			GetEstadoSesion asyncTaskEstadoSesion=new GetEstadoSesion(this, this, dProgreso);
		    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		    {
		    	asyncTaskEstadoSesion.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,InfoSesion);
		    }
		    else
		    {
		    	asyncTaskEstadoSesion.execute(InfoSesion);
		    }
		}else
		{
			// onStart runs every time the activity becomes visible, so these saved credentials may
			// be replayed more than once. All three must be non-empty.
			String _login_pass=settings.getString("tpass_LOGIN", "");
			String _login_placa=settings.getString("tPlacaTaxi__LOGIN", "");
			String _login_documento=settings.getString("tDocumento__LOGIN", "");
			
			if(!_login_pass.equals("") && !_login_placa.equals("") && !_login_documento.equals(""))
			{
				data.clear();
				data.add(_login_placa);
				data.add(_login_pass);
				data.add(_login_documento);
				data.add(versionName);
				data.add(_DeviceTokenDriver);
				pDialog = new ProgressDialog(this);
				pDialog.setMessage("Cargando...");
				
				BloqearPantalla();
				
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
				{
					asyncTaskValidDriverSqlite().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
				}
				else
				{
					asyncTaskValidDriverSqlite().execute(data);
				}
			}else{
				Log.d("No data Sesion", "No data Sesion-No data Sesion");
			}
		}
	}
	
	/**
	 * Returns true as soon as any network reports CONNECTED; a null ConnectivityManager or a null
	 * network array gives false.
	 */
	public boolean isNetworkAvailable() 
	{
	    ConnectivityManager connectivity = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivity == null)
	    {
	    	Log.d("connectity null", "connectity null");
	    }
	    else
	    {
	        NetworkInfo[] info = connectivity.getAllNetworkInfo();
	        if (info != null)
	            for (int i = 0; i < info.length; i++)
	                if (info[i].getState() == NetworkInfo.State.CONNECTED)
	                {
	                    return true;
	                }
	    }        
	    return false;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	
	@Override
	public void onGeneralInfoRequest()
	{
		// Element 0 equal to "1" selects the failure display; otherwise elements 1 and 3 are
		// counts and element 4 is the latest version name.
		infoTaxiFacil=global.getGeneralInfo();
		if (infoTaxiFacil.get(0)=="1")
		{
				TextView textvCantUsuarios = (TextView)findViewById(R.id.textvCantUsuarios);
				TextView textvCantServicios = (TextView)findViewById(R.id.textvCantServicios);
				
				textvCantUsuarios.setText("!No hay conexión a internet¡");
				textvCantServicios.setText("Tocar para reintentar");
				
				textvCantServicios.setOnClickListener(new OnClickListener(){
					   @Override
					   public void onClick(View v)
					   {
						   // Retrying restarts this activity from scratch, which runs
						   // GetGeneralInfo again in its onCreate.
						   startActivity(new Intent(Login.this,Login.class));
						   finish();
					   }
					});
		}else
		{
			
			TextView textvCantUsuarios = (TextView)findViewById(R.id.textvCantUsuarios);
			TextView textvCantServicios = (TextView)findViewById(R.id.textvCantServicios);
			
			// Both labels are hidden before and after their text is set, so the counts are never
			// visible.
			textvCantUsuarios.setVisibility(View.GONE);
		    textvCantServicios.setVisibility(View.GONE);

			textvCantUsuarios.setText(infoTaxiFacil.get(1)+" USUARIOS");
			textvCantServicios.setText(infoTaxiFacil.get(3)+" SERVICIOS");
			
			textvCantUsuarios.setVisibility(View.GONE);
			textvCantServicios.setVisibility(View.GONE);
			
			lastVersionName = infoTaxiFacil.get(4);
			
			Log.d("Login: versionName", versionName);
			Log.d("Login: lastVersionName", lastVersionName);
			
			try{
			// Both names are parsed as doubles. "2.3" against "2.4" shows the dialog. An empty or
			// non-numeric name throws, and the empty catch then skips the dialog silently.
			if(Double.parseDouble(versionName) < Double.parseDouble(lastVersionName))
			{
				alertDialog_newVersion.setTitle("NUEVA VERSÍON DISPONIBLE");
				
				alertDialog_newVersion.setButton(AlertDialog.BUTTON_POSITIVE,
						"Aceptar",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=taxifacil-taxi")));
					}
				});
				
				alertDialog_newVersion.setMessage("Está disponible la última versión de TAXIfácil - Conductor. ¡Es importante que la actualices! ");
				// The dialog cannot be dismissed with back; only the button, which opens the store
				// search, closes it.
				alertDialog_newVersion.setCancelable(false);
				alertDialog_newVersion.show();
			   }
			}catch(Exception e)
			{
			}
			
			SharedPreferences settings = getSharedPreferences("perfil", 
	   				Context.MODE_PRIVATE);
			
			SharedPreferences.Editor editor = settings.edit();
			
			// getRegistrationId compares this key with the running version, so writing it here
			// makes any stored token count as current before checkTokenDriver reloads it.
			editor.putString("APP_VERSION", versionName);
		    editor.commit();
			
			checkTokenDriver();
		  }
		}
	
	
	@Override
	public void OnValidDriverRequest()
	{
		try{
		// Unlocks the orientation that the login button locked, before any outcome is handled.
		DesbloquearPantalla();
		driverObject = global.get_doDriverInfo();
		
		
		// errorBit 1 is treated as a connection failure. Otherwise a non-zero iIDConductor means
		// success and zero means bad credentials.
		if(driverObject.errorBit == 1)
		{
			Toast.makeText(getBaseContext(), "Revisa tu conexión a internet", Toast.LENGTH_SHORT).show();
		}else
		{
		
		if ( driverObject.iIDConductor != 0 )
		{
			
			_iIDTaxi= driverObject.iIDTaxi;
			_iIDConductor= driverObject.iIDConductor;
			_iIDUsuarioTaxi=driverObject.iIDUsuarioTaxi;
			_tNombre= driverObject.tNombre;
			// The plate comes from what the driver typed, not from the server reply.
			_tPlacaTaxi= tPlacaTaxi;
			_tFotoTaxi=driverObject.tPicturePath_taxi;
			_tFotoConductor=driverObject.tPicturePath_conductor;
			_bVigencia=driverObject.tBitVigencia;
			_bActivo=driverObject.bActivo;
			_dtFechaVigencia=driverObject.dtFechaVigencia;
			
		    Log.d("Login- _bVigencia ",""+_bVigencia);
		    Log.d("Login- _bActivo",""+_bActivo);
		    Log.d("Login- _dtFechaVigencia ",""+_dtFechaVigencia);
		    
			settings = getSharedPreferences("perfil", 
		    		Context.MODE_PRIVATE);
		    
		    editor=settings.edit();
		    
			editor.putInt("iIDTaxi", _iIDTaxi);
			editor.putInt("iIDConductor", _iIDConductor);
			editor.putInt("iIDUsuarioTaxi", _iIDUsuarioTaxi);
			editor.putString("tNombre", _tNombre);
			editor.putString("tPlacaTaxi", _tPlacaTaxi);
			// Both login paths write "Tableta", which sends OnInfoSesion into its activity-routing
			// branch rather than the empty "Celular" branch.
			editor.putString("tDispositivo", "Tableta");
			editor.putString("tFotoTaxi", _tFotoTaxi);
			editor.putString("tFotoConductor", _tFotoConductor);
			// Records the middleware URL that was in use for this login.
			editor.putString("UrlControl", this.URLMiddlewares);
			editor.putString("bVigencia", _bVigencia);
			editor.putString("bActivoVigencia", _bActivo);
			editor.putString("dtFechaVigencia", _dtFechaVigencia);
			

			editor.commit();
			
			  
			global.set_iIDTaxi(driverObject.iIDTaxi);
			global.set_iIDConductor(driverObject.iIDConductor);
			global.set_iIDUsuarioTaxi(driverObject.iIDUsuarioTaxi);
			global.set_tNombreConductor(driverObject.tNombre);
			global.set_tPlacaTaxi(tPlacaTaxi);
			global.set_tFotoConductor(_tFotoConductor);
			global.set_tFotoTaxi(_tFotoTaxi);
			
			//Agregar propiedades de usuario conductor
			Log.d("dATOS sqlite-", tPlacaTaxi+" "+tcedula);
			 
			settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
		    editor=settings.edit();
		    
			// These three keys are what onStart and OnInfoSesion check when they replay a login
			// through ValidDriverSqlite.
			editor.putString("tpass_LOGIN", tpass);
			editor.putString("tPlacaTaxi__LOGIN", _tPlacaTaxi);
			editor.putString("tDocumento__LOGIN", tcedula);
		    
			editor.commit();
			
			final EditText edittDriverCedula = (EditText)findViewById(R.id.edittDriverCedula);
			final EditText edittDriverPassword = (EditText)findViewById(R.id.edittDriverPassword);
			final EditText edittTaxiPlaca = (EditText)findViewById(R.id.edittTaxiPlaca);
			edittDriverCedula.setText("");
			edittDriverPassword.setText("");
			edittTaxiPlaca.setText("");
			
			
			// Even after a successful login, an expired validity keeps the driver on this screen
			// with the alert.
			if(_bVigencia.equals("1") && _bActivo.equals("0"))
			{
				showAlertExpireVigencia(_dtFechaVigencia);
			}
			else
			{
				//Almacena ID del taxi que se envia a la actividad donde se piden los servicios
				startActivity(
						new Intent(Login.this,WaitingService2.class)
						.putExtra("iIDTaxi", driverObject.iIDTaxi)
						);
				// Finishing removes Login from the back stack, so back from WaitingService2 does
				// not return here.
				finish();  
			}
		}else if(driverObject.iIDConductor == 0)
		{
			Toast.makeText(getBaseContext(), "Cédula o clave incorrectos", Toast.LENGTH_SHORT).show();
		}
		}	
		}catch(NullPointerException e)
		{
		}
	}
	
	/**
	 * A new task is built on each call because an AsyncTask instance can execute only once; it
	 * captures whatever pDialog holds at that moment.
	 */
	private ValidDriver asyncTaskValidDriver()
	{
		return new ValidDriver(Login.this,this,pDialog);
	}
	
	private ValidDriverSqlite asyncTaskValidDriverSqlite()
	{
		return new ValidDriverSqlite(Login.this,this,pDialog);
	}
	
	
	/**
	 * Both buttons have empty handlers, so pressing either one only closes the dialog. The message
	 * shows the date passed in.
	 */
	private void showAlertExpireVigencia(String _dtFechaVigencia2)
	{	
		//Crear dialogo para mensajeria
		AlertDialog alertDialog_error = new AlertDialog.Builder(Login.this).create();	
			
		//Establecer titulo y el mensaje del dialogo
		alertDialog_error.setTitle("!Su vigencia a caducado!.");
		
		alertDialog_error.setButton(DialogInterface.BUTTON_POSITIVE,
				"Uno",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1){


			}
		});
		
		alertDialog_error.setButton(DialogInterface.BUTTON_NEGATIVE,
				"Dos",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
			}
		});
		
		alertDialog_error.setMessage("Servicio activo hasta "+_dtFechaVigencia2);
		alertDialog_error.show();
		
		// The dialog is dismissed again if the activity is already finishing.
		if (!isFinishing())
	       {
	           alertDialog_error.show(); 
	       } 
		  else
	      {
			  alertDialog_error.dismiss();
	      }
	}
	
	/**
	 * "REINTENTAR" restarts Login and "CERRAR" finishes it.
	 */
	private void showAlert()
	{	
		//Crear dialogo para mensajeria
		AlertDialog alertDialog_error = new AlertDialog.Builder(Login.this).create();	
		
		//Establecer titulo y el mensaje del dialogo
		alertDialog_error.setTitle("!TAXIfácil ha generado una alerta!.");
		
		alertDialog_error.setButton(DialogInterface.BUTTON_POSITIVE,
				"REINTENTAR",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1){

				startActivity(new Intent(Login.this,Login.class));
				finish();
			}
		});
		
		alertDialog_error.setButton(DialogInterface.BUTTON_NEGATIVE,
				"CERRAR",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){

				finish();
			}
		});
		alertDialog_error.setMessage("En este momento tu dispositivo no se pudo conectar con nuestros servidores. Por favor revisa tu conexión a internet e intentalo nuevamente.");
		alertDialog_error.show();
		
		if (!isFinishing())
	       {
	           alertDialog_error.show(); 
	       } 
		  else
	      {
			  alertDialog_error.dismiss();
	      }
	}

	@Override
	public void OnInfoSesion()
	{
		// Releases the lock that onStart applied before GetEstadoSesion.
		DesbloquearPantalla();
		
		Log.d("SeleftMobil: Entro a la interfaz","SeleftMobil: Entro a la interfaz");
		Log.d("SelectMobil: URLMiddlewares 5",global.get_URLMiddlewares());
		
		InfoSesionGet=global.get_infoSesion();
		
		// The session is examined only when element 0 is not 1. Element 1 equal to 1, together
		// with stored ids, counts as an active session.
		if(InfoSesionGet.get(0)!=1)
		{
			if(InfoSesionGet.get(1)==1 && _iIDTaxi != 0 && _iIDConductor != 0)
			{		
				if(_tDispositivo.equals("Celular"))
				{
					
				}
				else
				{
			
					        SharedPreferences settings = getSharedPreferences("perfil", 
						    		Context.MODE_PRIVATE);
						   
					 
								   // The order of the checks decides the screen. A missing or
								   // "off" "enservicio" always goes to WaitingService2, so later
								   // branches see only "on" or another value. For example,
								   // "ChatRoomService" with "on" opens MapUserLocation2, but with
								   // "off" opens WaitingService2.
								   if(_NombreActividad.equals("WaitingService2") || settings.getString("enservicio", "off").equals("off") ||_NombreActividad.equals("App_Chat")||_NombreActividad.equals("Addfriends"))
									  {
										 	startActivity(
											new Intent(Login.this,WaitingService2.class)
											.putExtra("iIDTaxi", _iIDTaxi)
											);
											finish();
										  
									  }

                              else if(_NombreActividad.equals("Login")||
                                    _NombreActividad.equals("MapUserLocation") ||
                                    _NombreActividad.equals("ResponseHandlerF"))
                              {
                                    
                              }
                              else if(_NombreActividad.equals("MapUserLocation2") ||
                                    _NombreActividad.equals("ChatRoomService") ||
                                    settings.getString("enservicio", "off").equals("on"))
                                    
                              {
                                    // Restores the in-progress service from the extras loaded in
                                    // onStart, including the iIDService parsed there.
                                    startActivity(new Intent(Login.this,MapUserLocation2.class)
                                                              .putExtra("iIDService", _iIDService)
                                                              .putExtra("iIDTaxi", _iIDTaxi)
                                                              .putExtra("userAddress", _userAddress)
                                                              .putExtra("tClaveUsuario", _tClaveUsuario)
                                                              .putExtra("tNombreUsuario", _tNombreUsuario)
                                                              .putExtra("fRateUser",_fRateUser));
                                    finish();
                             }
							  else if(_NombreActividad.equals("UserRate"))
							  {
								  
							  }
				}
			}
			else
			{
				// With no active session, the saved credentials are replayed. Unlike onStart, this
				// path does not lock the orientation first, and any exception is dropped.
				try
				{
				
				SharedPreferences settings = getSharedPreferences("perfil", 
			    		Context.MODE_PRIVATE);
				
				String _login_pass=settings.getString("tpass_LOGIN", "");
				String _login_placa=settings.getString("tPlacaTaxi__LOGIN", "");
				String _login_documento=settings.getString("tDocumento__LOGIN", "");
				
				if(!_login_pass.equals("") && !_login_placa.equals("") && !_login_documento.equals(""))
				{
					data.clear();
					data.add(_login_placa);
					data.add(_login_pass);
					data.add(_login_documento);
					data.add(versionName);
					data.add(_DeviceTokenDriver);
					pDialog = new ProgressDialog(this);
					pDialog.setMessage("Cargando...");
					
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
					{
						asyncTaskValidDriverSqlite().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
					}
					else
					{
						asyncTaskValidDriverSqlite().execute(data);
					}
				}else{
					Log.d("No data Sesion", "No data Sesion-No data Sesion");
				}
				}catch(Exception e)
				{
				}
			}
		}
	}
	
	@Override
	public void OnValidDriverRequestSqlite() {

		// A NullPointerException anywhere in this block, such as a null driver object, ends the
		// callback without any message.
		try{

			DesbloquearPantalla();
			driverObject = global.get_doDriverInfo();

			// On a connection error this replay path shows nothing and leaves the driver on the
			// form.
			if(driverObject.errorBit == 1)
			{
			}else
			{

				if ( driverObject.iIDConductor != 0 )
				{
					
					_iIDTaxi= driverObject.iIDTaxi;
					_iIDConductor= driverObject.iIDConductor;
					_iIDUsuarioTaxi=driverObject.iIDUsuarioTaxi;
					_tNombre= driverObject.tNombre;
					// The plate is taken from the saved login preference, because the form fields
					// are empty during a replay.
					tPlacaTaxi = _tPlacaTaxi = getSharedPreferences("perfil", Context.MODE_PRIVATE).getString("tPlacaTaxi__LOGIN", "");
					
					settings = getSharedPreferences("perfil", 
							Context.MODE_PRIVATE);
					
					editor=settings.edit();

					editor.putInt("iIDTaxi", _iIDTaxi);
					editor.putInt("iIDConductor", _iIDConductor);
					editor.putInt("iIDUsuarioTaxi", _iIDUsuarioTaxi);
					editor.putString("tNombre", _tNombre);
					editor.putString("tPlacaTaxi", _tPlacaTaxi);
					editor.putString("tDispositivo", "Tableta");
					
					editor.commit();
					
					
					global.set_iIDTaxi(driverObject.iIDTaxi);
					global.set_iIDConductor(driverObject.iIDConductor);
					global.set_iIDUsuarioTaxi(driverObject.iIDUsuarioTaxi);
					global.set_tNombreConductor(driverObject.tNombre);
					global.set_tPlacaTaxi(tPlacaTaxi);
					
					// Unlike the manual login, this path does not check validity expiry before
					// opening WaitingService2.
					startActivity(
							new Intent(Login.this,WaitingService2.class)
							.putExtra("iIDTaxi", driverObject.iIDTaxi)
							);
					finish();
					

				}else if(driverObject.iIDConductor == 0)
				{
					Toast.makeText(getBaseContext(), "Cédula o clave incorrectos", Toast.LENGTH_SHORT).show();
				}
			}	
		}catch(NullPointerException e)
		{
		}
	
		
		
	}

	/**
	 * Scans every running service for one whose class name matches InternetValidator.
	 */
	private boolean isMyServiceRunningValidator() 
	{
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
	    {
	        if (InternetValidator.class.getName().equals(service.service.getClassName())) 
	        {
	            return true;
	        }
	    }
	    return false;
	}
	
	//Detectar tipo de orientacion y lockear
	public void BloqearPantalla(){
        //Checar para tener cuidado con las orientaciones
        if (getResources().getConfiguration().orientation == getResources().getConfiguration().ORIENTATION_LANDSCAPE)
        {
               setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            // Orientacion vertical
            if (getResources().getConfiguration().orientation == getResources().getConfiguration().ORIENTATION_PORTRAIT)
            {
               setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

 }

	/**
	 * Both branches return control of rotation to the user setting, so the orientation check makes
	 * no difference to the outcome.
	 */
	public void DesbloquearPantalla(){
        //Checar para tener cuidado con las orientaciones
        if (getResources().getConfiguration().orientation == getResources().getConfiguration().ORIENTATION_LANDSCAPE) {
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
            // Orientacion vertical
        if (getResources().getConfiguration().orientation == getResources().getConfiguration().ORIENTATION_PORTRAIT)
        {
            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }

        		
}
	
	
       private void quitarTeclado(View v){
       	    InputMethodManager teclado = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
       	    teclado.hideSoftInputFromWindow(v.getWindowToken(), 0);
       	}
	 
	
		/**
		 * Does nothing without Play services. Otherwise it loads the stored token, and if that is
		 * empty it starts background registration, which fills _DeviceTokenDriver later from
		 * another thread.
		 */
		public void checkTokenDriver(){
			
			 if(checkPlayServices())
			
			 {
				  
				      gcm = GoogleCloudMessaging.getInstance(this);
				      _DeviceTokenDriver = getRegistrationId();
				    // if there is not device token, register it.
				   if (_DeviceTokenDriver.equals("")){
				        registerInBackground();
				   }
			       else 
			       {
			    	   Log.d("Sender id", _DeviceTokenDriver);
				   }
		       }
		}
		
	
	   /**
	    * Returns the stored token only if it was saved under the running app version. For example,
	    * a token stored with APP_VERSION "2.3" is ignored once "2.4" is installed, which forces a
	    * new registration.
	    */
	   private String getRegistrationId(){
	    	SharedPreferences settings = getSharedPreferences("perfil", 
		    		Context.MODE_PRIVATE);
	    	String registrationId = settings.getString("DeviceTokenAndroiDriver", "");
	    	if (registrationId.equals("")) 
	    	{
	            return "";
	        }
	    	
	    	String registeredVersion = settings.getString("APP_VERSION", "");
	    	String currentVersion = getAppVersion();
	    	if (!registeredVersion.equals(currentVersion))
	    	{
	    		return "";
	    	}
	    	return registrationId;
	    }
	    
	   
		/**
		 * Any result other than SUCCESS, including an update being required or the services being
		 * disabled, counts as unavailable.
		 */
		private boolean checkPlayServices() {
		    int resultado = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		    if (resultado != ConnectionResult.SUCCESS) 
		    {
		        return false;
		    }
		    return true;
		}
		
         /**
          * Returns the installed versionName, or an empty string if the package lookup fails.
          */
         public String getAppVersion(){
		        String vName = "";
		        try {
		              vName = getPackageManager()
		                .getPackageInfo(getPackageName(), 0).versionName;
		        } 
		        catch (PackageManager.NameNotFoundException e) 
       		{

		        }

		        return vName;
		    }


    	
          /**
           * Registers with the messaging service off the main thread. The token field is written
           * from the background thread, and the token is stored in preferences only when
           * registration succeeds.
           */
          private class GoogleCloudMessageRegister extends AsyncTask<Void, Integer, String>{
               @Override
			protected void onPreExecute() 
              {
               }
               @Override
			protected String doInBackground(Void... params) 
              {
                   String msg = "";
                   try 
                   {
                       if (gcm == null) 
                       {
                           // Uses the application object as the context when no instance was
                           // created in checkTokenDriver.
                           gcm = GoogleCloudMessaging.getInstance(global);
                       }

                       _DeviceTokenDriver = gcm.register(SENDER_ID);
                       msg = "Device registered, registration ID=" + _DeviceTokenDriver;

                       storeRegistrationId(global,_DeviceTokenDriver);

                   } catch (IOException ex) {
                       // On an IOException the token field and the preferences keep their previous
                       // values; only the returned message records the error.
                       msg = "Error :" + ex.getMessage();

                   }
                   return msg;
            }
             @Override
				protected void onProgressUpdate(Integer... Int)
            {
            }
            @Override
				protected void onPostExecute(String msg) 
            {
            }
            @Override
				protected void onCancelled()
            {
            }
        }
         /**
          * Each call creates a new task, since a finished AsyncTask cannot be executed again.
          */
         public void registerInBackground(){
         GoogleCloudMessageRegister ejecutar = new GoogleCloudMessageRegister();
        
         if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
   	{
   		ejecutar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   	}
   	else
   	{
   		ejecutar.execute();
   	}
       }


         /**
          * The token and the current version are saved together, which lets getRegistrationId
          * accept the token until the app version changes.
          */
         private void storeRegistrationId(Context context, String regId) 
	    {
	    	SharedPreferences settings = getSharedPreferences("perfil", 
		    		Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putString("DeviceTokenAndroiDriver", regId);
	    	editor.putString("APP_VERSION", getAppVersion());
	    	editor.commit();
	    }
		 
		/**
		 * This dialog is cancelable and has only a download button; onResume shows it again while
		 * Play services remain unavailable.
		 */
		public void showAlertInstallGooglePlayService()
		{	
			//Crear dialogo para mensajeria
			AlertDialog alertDialog_error = new AlertDialog.Builder(Login.this).create();
			
			//Establecer titulo y el mensaje del dialogo
			alertDialog_error.setTitle("Descargar servicios de Google Play");
			
			alertDialog_error.setButton(DialogInterface.BUTTON_POSITIVE,
					"Descargar servicios",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1){
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms&hl=es_419")));
				}
			});

			
			alertDialog_error.setMessage("Esta aplicación no se ejecutará si tu telefono no tiene instalado los servicios de Google Play");
			alertDialog_error.show();
		}

		/**
		 * "Agregar" opens the sync settings, and "REINTENTAR" starts registration again without
		 * resubmitting the login, so the driver presses the login button again once a token
		 * exists. The dialog cannot be dismissed with back.
		 */
		public void showAlertDeviceTokenUserNull()
		{	
			//Crear dialogo para mensajeria
			AlertDialog alertDialog_error = new AlertDialog.Builder(Login.this).create();
			
			//Establecer titulo y el mensaje del dialogo
			alertDialog_error.setTitle("!TAXIfácil ha generado una alerta!");
			
			alertDialog_error.setButton(DialogInterface.BUTTON_POSITIVE,
					"Agregar",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1){
					startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));
				}
			});
			
			alertDialog_error.setButton(DialogInterface.BUTTON_NEGATIVE,
					"REINTENTAR",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1){
					registerInBackground();
				}
			});
			
			alertDialog_error.setCancelable(false);
			alertDialog_error.setMessage("!En este momento tu dispositivo no se pudo conectar con los servidores de Google¡.");
			alertDialog_error.show();
		}
	
}
