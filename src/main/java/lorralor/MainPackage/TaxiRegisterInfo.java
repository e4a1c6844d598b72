/*
 * Registration form where a driver enters a name and email to be sent through the SetDriverInfo
 * AsyncTask. On creation the activity binds to the InternetValidator service and registers its own
 * Messenger as a client. The service then reports connectivity through MSG_SET_INT_VALUE, and
 * IncomingHandler enables or disables the form and back button and swaps the connection image.
 * Sending requires a non-empty name and an email matching validateDatos. When SetDriverInfo calls
 * OnSetDriverInfoRequest, the fields are cleared and a success toast appears. onDestroy
 * unregisters from the service and unbinds.
 */
package lorralor.MainPackage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lorralor.AsyncTask.SetDriverInfo;
import lorralor.Interface.OnSetDriverInfoRequest;
import lorralor.Services.InternetValidator;

public class TaxiRegisterInfo extends Activity implements OnSetDriverInfoRequest{

	/**
	 * Reused for every send: cleared, then filled with exactly two entries, name at index 0 and
	 * email at index 1.
	 */
	ArrayList<String> arrData;
	EditText edittNombre;
	EditText edittCorreoElectronico;
	/**
	 * Created once in onCreate and handed to each new SetDriverInfo task.
	 */
	ProgressDialog pDialog;
	ImageView EstadoConexion;
	ImageView imageView1;
	Button btnEnviar;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected. Senders check it as
	 * well as mIsBound, because mIsBound turns true before the connection completes.
	 */
	Messenger mService = null;
	boolean mIsBound; 	
    /**
     * Passed as replyTo so the service can send to this activity. The handler is created with the
     * activity on the main thread, so its messages run there and may touch views.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    @Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taxiregisterinfo);
		
		// Binding is asynchronous. onServiceConnected runs later on the main thread, after
		// onCreate has returned.
		doBindService();
		
		
		arrData = new ArrayList<String>();
		edittNombre = (EditText) findViewById(R.id.edittNombre);
		edittCorreoElectronico = (EditText) findViewById(R.id.edittCorreoElectronico);
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		AlertDialog Alerta = new AlertDialog.Builder(this).create();
		final EditText Caja = new EditText(this);
		// The keyboard starts hidden, and the screen stays on while this activity is visible.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Oculta el teclado al tocar el contenedor
		LinearLayout Conten = (LinearLayout) findViewById(R.id.DisableTecladoLayout);
		// Every touch action on the container hides the keyboard. Returning true consumes the
		// touch, so the container itself gets no further handling.
		Conten.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					final int action = MotionEventCompat.getActionMasked(event);
			     	
			         switch (action) {
			        	 
			         case MotionEvent.ACTION_UP: 
				         	 quitarTeclado(v); break;
			             	 
			         case MotionEvent.ACTION_DOWN:
				         	 quitarTeclado(v); break;
			         case MotionEvent.ACTION_CANCEL:
				         	 quitarTeclado(v); break;
				            
				            
			         case MotionEvent.ACTION_MOVE:
				         	 quitarTeclado(v); break;
				         	 
			         case MotionEvent.ACTION_OUTSIDE:
				         	quitarTeclado(v); break;
			             default: break;
			         }
			         
					return true;
				}
			});
	    
		ImageView imagevBtnVolver = (ImageView) findViewById(R.id.imagevBtnVolver);
		EstadoConexion = (ImageView) findViewById(R.id.EstadoConexion);
		imagevBtnVolver.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
				
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("Enviando informaci\u00f3n");
		
		Button btnEnviar = (Button) findViewById(R.id.btnEnviar);
		btnEnviar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// trim() is used only for the emptiness check. The untrimmed email is validated,
				// so a leading space makes validation fail.
				if(!edittNombre.getText().toString().trim().equals("") && !edittCorreoElectronico.getText().toString().trim().equals("")){
                   boolean validate = validateDatos(edittCorreoElectronico.getText().toString());	
                   if (validate){
				   arrData.clear();
				   arrData.add(edittNombre.getText().toString());
				   arrData.add(edittCorreoElectronico.getText().toString());
				   Log.d("Lanzo el AsyncTask","Lanzo el AsyncTask");
				   // A new SetDriverInfo is built on each click because an AsyncTask instance can
				   // run only once. From Honeycomb on, execute() is serial, so the thread-pool
				   // executor is chosen there to run in parallel.
				   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				   asyncTaskDriverInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arrData);
				   else
				   asyncTaskDriverInfo().execute(arrData);
                   }
                   else {
                    	Toast.makeText(getBaseContext(), "Correo electr\u00f3nico no es v\u00e1lido ", Toast.LENGTH_LONG).show();     
                    }
				}else
					Toast.makeText(getBaseContext(), "Debes diligenciar nombre y correo electr\u00f3nico", Toast.LENGTH_SHORT).show();	
			}
		});
		
		
				
	}

	@Override
	public void OnSetDriverInfoRequest() {
		edittNombre.setText("");
		edittCorreoElectronico.setText("");
		Toast.makeText(getBaseContext(), "Los datos se enviaron correctamente", Toast.LENGTH_SHORT).show();	
	}
	
	//LLama al AsycTask
	private SetDriverInfo asyncTaskDriverInfo(){
		return new SetDriverInfo(this, this, pDialog);
	}

	/**
	 * Forwards an int to the service as arg1 of MSG_SET_INT_VALUE, with this activity's Messenger
	 * as replyTo. Nothing is sent unless bound and connected, and a RemoteException is silently
	 * dropped.
	 */
	private void sendMessageToService(int intvaluetosend) {
        if (mIsBound) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, InternetValidator.MSG_SET_INT_VALUE, intvaluetosend, 0);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                }
            }
        }
    }
	
	  /*Conecta con el servicio creado y recibe el Messenger que este devuelve.*/
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            try {
                Message msg = Message.obtain(null, InternetValidator.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service's process goes away unexpectedly. Clearing mService makes
            // later sends no-ops until a reconnect.
            mService = null;
        }
    };
    
    /*Permite recibir los mensajes que env\u00eda el servicio*/
    @SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // MSG_SET_INT_VALUE: arg1 of 1 means connected, so the form and back button are enabled. Any
            // other value disables them and shows the off images.
            switch (msg.what) {
                case InternetValidator.MSG_SET_INT_VALUE:
                	// verificar y actualizar la imagen.
                	if(msg.arg1 == 1){
                		// Boton bloquear
                    	EditText edittNombre = (EditText) findViewById(R.id.edittNombre);
                    	EditText edittCorreoElectronico = (EditText) findViewById(R.id.edittCorreoElectronico);
                    	Button btnEnviar = (Button) findViewById(R.id.btnEnviar);
                		// Imagen cambio estado conexion
                		ImageView EstadoConexion = (ImageView) findViewById(R.id.EstadoConexion);
                		//Boton volver
                		ImageView imagevBtnVolver = (ImageView) findViewById(R.id.imagevBtnVolver);
                		
                		// Imagen wifi
                		EstadoConexion.setImageResource(R.drawable.wifi_on);
                		
                		// Estados 
                		btnEnviar.setEnabled(true);
                		edittCorreoElectronico.setEnabled(true);
                		edittNombre.setEnabled(true);
                		imagevBtnVolver.setEnabled(true);
                		// Imagenes
                		imagevBtnVolver.setImageResource(R.drawable.user_rate_btn_rate_atras);
                    	}
                	else {
                		// Boton bloquear
                    	EditText edittNombre = (EditText) findViewById(R.id.edittNombre);
                    	EditText edittCorreoElectronico = (EditText) findViewById(R.id.edittCorreoElectronico);
                    	Button btnEnviar = (Button) findViewById(R.id.btnEnviar);
                		// Imagen cambio estado conexion
                		ImageView EstadoConexion = (ImageView) findViewById(R.id.EstadoConexion);
                		//Boton volver
                		ImageView imagevBtnVolver = (ImageView) findViewById(R.id.imagevBtnVolver);
                		// Imagen wifi
                		EstadoConexion.setImageResource(R.drawable.wifi_off);
                		// Estados
                		btnEnviar.setEnabled(false);
                		edittCorreoElectronico.setEnabled(false);
                		edittNombre.setEnabled(false);
                		imagevBtnVolver.setEnabled(false);
                		// Imagenes
                		imagevBtnVolver.setImageResource(R.drawable.user_rate_btn_rate_atras_disable);
                	}
                	break;
                // Any other message code falls through to the default Handler behaviour.
                default:
                    super.handleMessage(msg);
            }
        }
    }

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running. It lives as long as a client
        // stays bound.
        bindService(new Intent(this, InternetValidator.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Sends MSG_UNREGISTER_CLIENT while the Messenger is still usable, then unbinds. If the connection never
     * completed, only the unbind happens.
     */
    void doUnbindService() {
        if (mIsBound) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, InternetValidator.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                	Log.e("Error Deteniendo el servicio","----------Error---------------------");
                }
            }

            unbindService(mConnection);
            // Reset so a second call, for example from onDestroy, does nothing.
            mIsBound = false;
        }
    }

    @Override
    protected void onDestroy ()
    {
		super.onDestroy();
		// Any Throwable from unbinding, such as unbinding a connection that is no longer
		// registered, is only logged, so destruction still completes.
		try {
			doUnbindService();
		}
		catch (Throwable t) {
			Log.e("MainActivity", "Failed to unbind from the service", t);
		}
    }
    
    public boolean validateDatos(String email){
    	{
    		Boolean Resul = false;
    		Pattern pattern;
            Matcher matcher;
            String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
            pattern = Pattern.compile(EMAIL_PATTERN);
            matcher = pattern.matcher(email);
            if (matcher.matches()){
            	Resul = true;
            }
            else{
            	Resul = false;
            }
            return Resul;
        }
    }	
    
    private void quitarTeclado(View v){
 		InputMethodManager teclado = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
 		// Uses the touched view's window token; flag 0 means no extra hide conditions.
 		teclado.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    
}
