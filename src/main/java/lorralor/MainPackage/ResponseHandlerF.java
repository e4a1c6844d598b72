/*
 * Runs the screen where a driver waits for a user's answer to a service offer. The first onStart
 * shows a progress dialog and starts two tasks in parallel: GetServiceByIDService, which queries
 * the service's status, and AsyncTaskTimer. Each task is given this activity as its listener. The
 * callbacks read result lists from the GlobalV application object and act on the status code: they
 * open a map screen, play a sound with a dialog that returns to WaitingService2, or offer retry
 * and close choices on error. The wasTimeout and hasError flags record that an outcome has been
 * handled, so a later timer callback does not also mark the service as timed out. Alongside this,
 * the activity binds to InternetValidator and registers a Messenger so the service can switch the
 * connection icon.
 */
package lorralor.MainPackage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;

import lorralor.AsyncTask.AsyncTaskTimer;
import lorralor.AsyncTask.GetServiceByIDService;
import lorralor.AsyncTask.SetServiceState;
import lorralor.DataModel.GlobalV;
import lorralor.Interface.OnAsyncTaskTimerRequest;
import lorralor.Interface.OnSetServiceStateRequest;
import lorralor.Interface.OnUserCancelledServiceRequest;
import lorralor.MapsPackage.MapUserLocation2;
import lorralor.Services.InternetValidator;

/**
 * Acts as the listener for the status query, the timer and the state-change task, and as the
 * completion listener for the alert sound.
 */
public class ResponseHandlerF extends Activity implements OnUserCancelledServiceRequest, OnAsyncTaskTimerRequest,OnSetServiceStateRequest,MediaPlayer.OnCompletionListener  {
	
	/**
	 * Set true as soon as binding is requested, before onServiceConnected runs; doUnbindService
	 * relies on it to decide whether unbindService must be called.
	 */
	boolean mIsBound;
	private Integer iIDService, iIDTaxi;
	ProgressDialog pDialog;
	/**
	 * Reusable parameter list for SetServiceState, in the order service id, state, time; it is
	 * cleared and refilled on every call.
	 */
	private ArrayList<String> data;
	private GlobalV global;
	/**
	 * Copied from GlobalV: index 0 is the error flag, where 1 means the request failed, and index
	 * 1 is the service status code.
	 */
	private ArrayList<Integer> arrServiceStatus;
	/**
	 * Copied from GlobalV after a state change: index 0 is the error flag and index 2 is the
	 * resulting status code.
	 */
	private ArrayList<Integer> iServiceExpiredResponse;
	private String userAddress="";
	private String strPath="";
	ImageView EstadoConexion;
	private AlertDialog alertDialog;
	/**
	 * The back key is swallowed, so the screen can only be left through the dialogs and
	 * transitions below.
	 */
	@Override
	public void onBackPressed() {
		
	}

	/////////////////////Sonido///////////////////////////////
	private MediaPlayer player;

	/////////////////////Variables///////////////////////////
	private ProgressDialog progressDialog;

	/**
	 * Set true once any final status has been handled; together with hasError it keeps
	 * OnAsyncTaskTimerRequest from sending state 13 afterwards.
	 */
	private boolean wasTimeout=false;
	private boolean hasError = false;


	private String tClaveUsuario;
	private String tNombreUsuario;
	private Float fRateUser;
	private String strJson="";
	private String tvale;
	private String tplanilla;

	private Thread threadUserResponse;

	//Background Services

	Messenger mService = null;

	/**
	 * Stays at 1 until the first onStart launches the tasks, then becomes 2, so returning to the
	 * activity does not start a second query or timer.
	 */
	Integer Start=1;
	/**
	 * Passed as replyTo in every message to InternetValidator, so the service's replies reach
	 * IncomingHandler on the main thread.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	//Alert Dialogs

	private AlertDialog alertDialogRechazado;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.response_handler_f);
		// Binds to InternetValidator so connection updates can change the EstadoConexion icon
		// shown by this layout.
		doBindService();   
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		EstadoConexion = (ImageView)findViewById(R.id.EstadoConexion);
		alertDialogRechazado = new AlertDialog.Builder(this).create();

		arrServiceStatus= new ArrayList<Integer>();

		global = (GlobalV) getApplication();		
		// Stores this activity's name under tNombreActividad in the app's shared preferences
		// through GlobalV.
		global.set_mySharedPreferences("tNombreActividad", "ResponseHandlerF");
		// Created here because onStart appends to it; the field itself is declared further down
		// the class.
		arrDataGetService= new ArrayList<Integer>();
		data = new ArrayList<String>();
		pDialog = new ProgressDialog(ResponseHandlerF.this);
		pDialog.setMessage("Enviando Servicio...");





		hasError=false;

		// The starting intent must carry extras. getInt and getFloat return 0 for a missing key,
		// and getString returns null.
		Bundle myBundle = this.getIntent().getExtras();
		iIDTaxi = myBundle.getInt("iIDTaxi");
		iIDService = myBundle.getInt("iIDService");
		userAddress = myBundle.getString("userAddress");
		tClaveUsuario  = myBundle.getString("tClaveUsuario");
		tNombreUsuario= myBundle.getString("tNombreUsuario");
		fRateUser= myBundle.getFloat("fRateUser");
		tvale= myBundle.getString("tvale");
		tplanilla= myBundle.getString("tplanilla");

	}
	/** 
	 * Cambiar estado del servicio 
	 * Entradas:      _state: Estado del servicio, _time: Tiempo de espera para el usuario anterior: 0
	 * Descripción:   Método que inicia el servicio web encargado de cambiar el estatus del servicio               
	 */
	private void ServiceStateChanged(Integer _state, String _time) {
		// Fills data and starts SetServiceState; the task reports back through
		// OnSetServiceStateRequest, because this activity is passed as its listener.
		Log.d("Entro al metodo o funcion ServiceStateChanged","Entro al metodo o funcion ServiceStateChanged");
		data.clear();
		data.add(iIDService.toString());
		data.add(_state.toString());
		// Spaces in the time are encoded for a URL. For example, "10 min" becomes "10%20min", and
		// "" stays empty.
		data.add(_time.replace(" ", "%20"));
		
		Log.d("Antes de ejecutar la tarea asincrona","Antes de ejecutar la tarea asincrona");
		
		SetServiceState asyncTaskSetServiceState = new SetServiceState(this,
				ResponseHandlerF.this,pDialog);
		
		// From Honeycomb on, plain execute() runs tasks one after another on a serial executor.
		// The thread pool lets this task run alongside the status query and the timer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTaskSetServiceState.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					data);
		} else {
			asyncTaskSetServiceState.execute(data);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		doBindService();
		// Runs only on the first start; see Start.
		if(Start==1){
			// The query parameters are [1, iIDService]. The list is never cleared, so it must be
			// filled only once, and the Start guard ensures this.
			arrDataGetService.add(1);
			arrDataGetService.add(iIDService);		
			// Shown while waiting and handed to the query task along with this listener.
			dProgreso = new ProgressDialog(ResponseHandlerF.this);
			dProgreso.setMessage("Esperando Respuesta del Usuario");
			dProgreso.show();
			GetServiceByIDService asyncTaskGetServiceStatus = new GetServiceByIDService(this,ResponseHandlerF.this,dProgreso);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				asyncTaskGetServiceStatus.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, arrDataGetService);
			} else {
				asyncTaskGetServiceStatus.execute(arrDataGetService);
			}
			// The timer reports to OnAsyncTaskTimerRequest. It runs on the pool so it does not
			// wait behind the status query.
			AsyncTaskTimer asyncTaskTimer = new AsyncTaskTimer(this,ResponseHandlerF.this);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				asyncTaskTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				asyncTaskTimer.execute();
			}

			Start++;
		}
	}



	/** 
	 * Repuesta del usuario 
	 * Entradas:      
	 * Descripción:   Método que verifica el estatus de un servicio                
	 */



	private ArrayList<Integer> arrDataGetService;
	private ProgressDialog dProgreso;
	/**
	 * Dispatches on the status stored in GlobalV. Error flag 1 shows the connection alert, codes
	 * 11, 12, 4, 10 and 13 each end the wait, and any other code does nothing, which leaves the
	 * timer free to fire later.
	 */
	@Override
	public void OnUserCancelledServiceRequest() {


		arrServiceStatus=global.get_arrServiceStatus();


		// The comparison unboxes the Integer, so it compares by value and not by reference.
		if(arrServiceStatus.get(0)==1){
			hasError=true;
			showAlert();
		}else {
			Log.d("ResponseHandlerFCel: estado del servicio",arrServiceStatus.get(1).toString()); 

			// Code 11 saves the trip data to the "perfil" preferences and continues on
			// MapUserLocation2_control with the same extras.
			if(arrServiceStatus.get(1)==11){
				wasTimeout=true;

				getSharedPreferences("perfil", MODE_PRIVATE);

				SharedPreferences.Editor editor = getSharedPreferences("perfil", MODE_PRIVATE).edit();

				// The types differ by key: iIDService and fRateUser are stored as strings, while
				// iIDTaxi is stored as an int. Anything reading them back must use the matching
				// getter.
				editor.putString("iIDService", iIDService.toString());
				editor.putInt("iIDTaxi", iIDTaxi); 
				editor.putString("userAddress", userAddress);
				editor.putString("tClaveUsuario", tClaveUsuario);
				editor.putString("tNombreUsuario", tNombreUsuario);
				editor.putString("fRateUser", fRateUser.toString());
				editor.putString("tvale",tvale);
				editor.putString("tplanilla", tplanilla);
				editor.putString("ChatMode","Off");
				// commit() writes to disk synchronously, so the values are saved before the next
				// activity starts.
				editor.commit();



				Intent i = new Intent(ResponseHandlerF.this,MapUserLocation2_control.class);
				i.putExtra("iIDService",iIDService)
				.putExtra("iIDTaxi",iIDTaxi)
				.putExtra("userAddress",userAddress)
				.putExtra("tClaveUsuario",tClaveUsuario)
				.putExtra("tNombreUsuario",tNombreUsuario)
				.putExtra("fRateUser",fRateUser)
				.putExtra("tvale",tvale)
				.putExtra("tplanilla",tplanilla);
				// REORDER_TO_FRONT brings an existing MapUserLocation2_control instance forward
				// instead of stacking a new one.
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);			 
				startActivity(i);
				finish();


			}
			else if(arrServiceStatus.get(1)==12){ //Cancelado por el usuario 
				// Set before the dialog appears, so a timer callback that arrives while the dialog
				// is open does not send state 13.
				wasTimeout=true;
				// Makes the volume keys control the music stream the alert plays on.
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				AssetManager manager = getAssets();
				player = new MediaPlayer();
				try {
					// openFd works only on assets stored uncompressed. Any failure while setting
					// up playback is caught silently, and the dialog is still shown.
					AssetFileDescriptor descriptor = manager.openFd("intercom.m4a");                              
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());                
					descriptor.close();
					player.prepare();

					player.start();
					// onCompletion releases the player when the sound ends.
					player.setOnCompletionListener(this);	
				} catch (Exception e) {                
				}

				AlertDialog alertDialog_UserCancelledService = new AlertDialog.Builder(ResponseHandlerF.this).create();
				alertDialog_UserCancelledService.setTitle("!EL USUARIO HA RECHAZADO EL SERVICIO!");

				alertDialog_UserCancelledService.setButton(AlertDialog.BUTTON_POSITIVE, "Aceptar",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{	
						ResponseHandlerF.this.startActivity(new Intent(ResponseHandlerF.this,WaitingService2.class) 
						.putExtra("iIDTaxi",iIDTaxi));
						ResponseHandlerF.this.finish();

					}
				} );
				alertDialog_UserCancelledService.setMessage("El usuario ha rechazado el servicio.");
				// Showing a dialog for an activity that is already finishing fails because its
				// window is gone, so the dialog is dismissed instead.
				if (!isFinishing()) {
					alertDialog_UserCancelledService.show();
				} else {
					alertDialog_UserCancelledService.dismiss();
				}
			}
			else if(arrServiceStatus.get(1)==4){ //Cancelado por el usuario 
				wasTimeout=true;
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				AssetManager manager = getAssets();
				player = new MediaPlayer();
				try {
					AssetFileDescriptor descriptor = manager.openFd("intercom.m4a");                              
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());                
					descriptor.close();
					player.prepare();

					player.start();
					player.setOnCompletionListener(this);	
				} catch (Exception e) {                
				}

				AlertDialog alertDialog_UserCancelledService = new AlertDialog.Builder(ResponseHandlerF.this).create();
				alertDialog_UserCancelledService.setTitle("!EL USUARIO HA RECHAZADO EL SERVICIO!");

				alertDialog_UserCancelledService.setButton(AlertDialog.BUTTON_POSITIVE, "Aceptar",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{	
						ResponseHandlerF.this.startActivity(new Intent(ResponseHandlerF.this,WaitingService2.class) 
						.putExtra("iIDTaxi",iIDTaxi));
						ResponseHandlerF.this.finish();

					}
				} );
				alertDialog_UserCancelledService.setMessage("El usuario ha rechazado el servicio.");
				if (!isFinishing()) {
					alertDialog_UserCancelledService.show();
				} else {
					alertDialog_UserCancelledService.dismiss();
				}
			}
			else if(arrServiceStatus.get(1)==10){ 
				wasTimeout=true;
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				AssetManager manager = getAssets();
				player = new MediaPlayer();
				try {
					AssetFileDescriptor descriptor = manager.openFd("intercom.m4a");                              
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());                
					descriptor.close();
					player.prepare();

					player.start();
					player.setOnCompletionListener(this);	
				} catch (Exception e) {                
				}

				AlertDialog alertDialog_UserCancelledService = new AlertDialog.Builder(ResponseHandlerF.this).create();
				alertDialog_UserCancelledService.setTitle("!NO HUBO RESPUESTA POR PARTE DEL USUARIO!");

				alertDialog_UserCancelledService.setButton(AlertDialog.BUTTON_POSITIVE, "Aceptar",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{	
						ResponseHandlerF.this.startActivity(new Intent(ResponseHandlerF.this,WaitingService2.class) 
						.putExtra("iIDTaxi",iIDTaxi));
						ResponseHandlerF.this.finish();

					}
				} );
				alertDialog_UserCancelledService.setMessage("No hubo respuesta por parte del usuario.");
				if (!isFinishing()) {
					alertDialog_UserCancelledService.show();
				} else {
					alertDialog_UserCancelledService.dismiss();
				}
			}
			else if(arrServiceStatus.get(1)==13){ //TIMEOUT user
				wasTimeout=true;
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				AssetManager manager = getAssets();
				player = new MediaPlayer();
				try {
					AssetFileDescriptor descriptor = manager.openFd("intercom.m4a");                              
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());                
					descriptor.close();
					player.prepare();

					player.start();
					player.setOnCompletionListener(this);	
				} catch (Exception e) {                
				}

				AlertDialog alertDialog_UserCancelledService = new AlertDialog.Builder(ResponseHandlerF.this).create();
				alertDialog_UserCancelledService.setTitle("!NO HUBO RESPUESTA POR PARTE DEL USUARIO!");

				alertDialog_UserCancelledService.setButton(AlertDialog.BUTTON_POSITIVE, "Aceptar",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{	
						ResponseHandlerF.this.startActivity(new Intent(ResponseHandlerF.this,WaitingService2.class) 
						.putExtra("iIDTaxi",iIDTaxi));
						ResponseHandlerF.this.finish();

					}
				} );
				alertDialog_UserCancelledService.setMessage("No hubo respuesta por parte del usuario.");
				if (!isFinishing()) {
					alertDialog_UserCancelledService.show();
				} else {
					alertDialog_UserCancelledService.dismiss();
				}
			}		 		
		}
	}

	/**
	 * Shown when a request reports the error flag. REINTENTAR restarts this activity and CERRAR
	 * goes to Login.
	 */
	private void showAlert() {
		AlertDialog alertDialog_error = new AlertDialog.Builder(ResponseHandlerF.this).create();
		alertDialog_error.setTitle("!TAXIfácil ha generado una alerta!");

		alertDialog_error.setButton(AlertDialog.BUTTON_POSITIVE, "REINTENTAR",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) 
			{	

				// The restart passes the same extras except tvale and tplanilla, so in the new
				// instance those two fields are null.
				Intent i = new Intent(ResponseHandlerF.this,ResponseHandlerF.class)
				.putExtra("iIDService", iIDService)
				.putExtra("iIDTaxi", iIDTaxi)		
				.putExtra("userAddress", userAddress)
				.putExtra("tClaveUsuario",tClaveUsuario)
				.putExtra("tNombreUsuario",tNombreUsuario)
				.putExtra("fRateUser", fRateUser);
				startActivity(i);
				finish();
			}
		} );
		alertDialog_error.setButton(AlertDialog.BUTTON_NEGATIVE, "CERRAR",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				ResponseHandlerF.this.startActivity(new Intent(ResponseHandlerF.this,Login.class));								
				ResponseHandlerF.this.finish();
			}
		} );
		alertDialog_error.setMessage("En este momento tu dispositivo no se pudo conectar con nuestros servidores. Revisa tu conexi\u2014n a internet e intentalo nuevamente");
		if (!isFinishing()) {
			alertDialog_error.show();
		} else {
			alertDialog_error.dismiss();
		}

	}




	/**
	 * The timer callback marks the service as state 13 with an empty time, but only if no outcome
	 * has been handled and no error has been shown.
	 */
	@Override
	public void OnAsyncTaskTimerRequest() {
		Log.d("ResponseHandlerF: Entro a la interfaz de Timer","ResponseHandlerF: Entro a la interfaz de Timer");
			if(wasTimeout==false && hasError==false){
				Log.d("ResponseHandlerF: Entro a cambiar estado en timer" ,"ResponseHandlerF: Entro a cambiar estado en timer");
				ServiceStateChanged(13,"");
				
			}
		}
	/**
	 * Handles the result of ServiceStateChanged. Error flag 1 is ignored, code 11 opens
	 * MapUserLocation2 without saving preferences, and code 13 plays the sound and shows the "no
	 * response" dialog. Any exception is swallowed, so a result list with fewer than three entries
	 * leaves the screen unchanged.
	 */
	@Override
	public void OnSetServiceStateRequest() {
		try{
			iServiceExpiredResponse=global.get_iServiceExpiredResponse();
			// This log reads index 2 before the error check, so an error result shorter than three
			// entries already ends in the catch here.
			Log.d("ResponseHandlerF: iServiceExpiredResponse" ,""+String.valueOf(iServiceExpiredResponse.get(2))); 	
			
			
			if(iServiceExpiredResponse.get(0)==1){
				//Error en la respuesta: no se hace nada
			}else if(iServiceExpiredResponse.get(2)==11){
				wasTimeout=true;
				// Unlike code 11 in OnUserCancelledServiceRequest, this path sends neither tvale
				// nor tplanilla.
				Intent i = new Intent(ResponseHandlerF.this,MapUserLocation2.class);
				i.putExtra("iIDService",iIDService)
				.putExtra("iIDTaxi",iIDTaxi)
				.putExtra("userAddress",userAddress)
				.putExtra("tClaveUsuario",tClaveUsuario)
				.putExtra("tNombreUsuario",tNombreUsuario)
				.putExtra("fRateUser",fRateUser);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);			 
				startActivity(i);
				finish();
				
			}else if(iServiceExpiredResponse.get(2)==13){ //TIMEOUT user
				wasTimeout=true;
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				AssetManager manager = getAssets();
				player = new MediaPlayer();
				try {
					AssetFileDescriptor descriptor = manager.openFd("intercom.m4a");                              
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());                
					descriptor.close();
					player.prepare();

					player.start();
					player.setOnCompletionListener(this);	
				} catch (Exception e) {                
				}

				AlertDialog alertDialog_UserCancelledService = new AlertDialog.Builder(ResponseHandlerF.this).create();
				alertDialog_UserCancelledService.setTitle("!NO HUBO RESPUESTA POR PARTE DEL USUARIO!");

				alertDialog_UserCancelledService.setButton(AlertDialog.BUTTON_POSITIVE, "Aceptar",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{	
						ResponseHandlerF.this.startActivity(new Intent(ResponseHandlerF.this,WaitingService2.class) 
						.putExtra("iIDTaxi",iIDTaxi));
						ResponseHandlerF.this.finish();

					}
				} );
				alertDialog_UserCancelledService.setMessage("No hubo respuesta por parte del usuario.");
				if (!isFinishing()) {
					alertDialog_UserCancelledService.show();
				} else {
					alertDialog_UserCancelledService.dismiss();
				}


			}
			
				
			
		}catch(Exception e){

		}


	}
	////////////////////////SOUND///////////////////////////////////////////
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Stops playback when the sound ends and frees the player that finished.
		player.stop();
		// mp is the player passed in by MediaPlayer; release() frees its native resources, so it
		// must not be used afterwards.
		mp.release();
	}
	/**
	 * Sends an int to InternetValidator only when a bind was requested and the connection is live.
	 * A RemoteException is ignored.
	 */
	private void sendMessageToService(int intvaluetosend) {
		if (mIsBound) {
			if (mService != null) {
				try {
					Message msg = Message.obtain(null,
							InternetValidator.MSG_SET_INT_VALUE, intvaluetosend, 0);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
		}
	}
	/**
	 * On connect, MSG_REGISTER_CLIENT with replyTo registers mMessenger so the service can push updates
	 * to IncomingHandler.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Wraps the service's binder so messages can be sent to it, which is only possible
			// once it has connected.
			mService = new Messenger(service);
			try {
				Message msg = Message.obtain(null,
						InternetValidator.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even do
				// anything with it
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected - process crashed.
			mService = null;
		}
	};

	void doBindService() {
		// BIND_AUTO_CREATE starts InternetValidator if it is not running and keeps it alive while
		// the binding lasts.
		bindService(new Intent(this, InternetValidator.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mService != null) {
				try {
					// MSG_UNREGISTER_CLIENT unregisters this client before the unbind, so the service
					// stops replying to a dead Messenger.
					Message msg = Message.obtain(null,
							InternetValidator.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					Log.e("Error Deteniendo el servicio","----------Error---------------------");
				}
				// Detach our existing connection.

			}
			// Unbinds even if the service never connected. Clearing mIsBound afterwards makes a
			// second call do nothing.
			unbindService(mConnection);
			mIsBound = false;
		}

	}
	/**
	 * MSG_SET_INT_VALUE carries the connection state in arg1: 1 shows the wifi_on icon, any other
	 * value shows wifi_off. Created during field initialisation, so it runs on the main thread and
	 * can touch the view.
	 */
	class IncomingHandler extends Handler { // Handler of incoming messages
											// from the service.
		@Override
		public void handleMessage(Message msg) {
			// Messages other than MSG_SET_INT_VALUE fall through to the default Handler behaviour.
			switch (msg.what) {
			case InternetValidator.MSG_SET_INT_VALUE:
				if(msg.arg1==1){
					EstadoConexion.setImageResource(R.drawable.wifi_on);

				}else{
					EstadoConexion.setImageResource(R.drawable.wifi_off);

				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unbinding can throw, for example IllegalArgumentException when the connection is not
		// registered. Catching Throwable keeps destruction from crashing.
		try {
			doUnbindService();
		} catch (Throwable t) {
			Log.e("MainActivity", "Failed to unbind from the service", t);
		}
	}

}
