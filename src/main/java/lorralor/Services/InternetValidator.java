package lorralor.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import lorralor.DataManager.HttpRequest;
import lorralor.DataModel.UrlControl;

/**
 * Servicio que valida periódicamente la conexión con el servidor
 * y notifica el resultado a los clientes registrados.
 */
public class InternetValidator extends Service {
	private Timer timer = new Timer();
	private int Estado=0; 
    private int incrementby = 1;
	public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_SET_INT_VALUE = 3;
    public static final int MSG_SET_STRING_VALUE = 4;
	private UrlControl CONTROL_URLMiDDEWARES;	
	private String Estado_taxi="0";
	private String URLMiddlewares,URLMiddlewares_settings;
		
	/** Keeps track of all current registered clients. */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    /** Messenger that clients use to send messages to IncomingHandler. */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	    
    SharedPreferences settings;
	private Integer iIDTaxi;

	
	
	/**
	 * Sends two messages to every registered client: the int state in arg1, then the taxi state as
	 * a string under key "str1". The loop runs backwards so that removing a client does not shift
	 * the indexes still to visit.
	 */
	private void sendMessageToUI(int intvaluetosend,String _EstadoTaxi) {
       for (int i=mClients.size()-1; i>=0; i--) {
           try {
               mClients.get(i).send(Message.obtain(null, MSG_SET_INT_VALUE, intvaluetosend, 0));
               
			    Bundle bundle = new Bundle();
			    bundle.putString("str1", _EstadoTaxi);
			    Message msg = Message.obtain(null, MSG_SET_STRING_VALUE);
			    msg.setData(bundle);
			    mClients.get(i).send(msg);	
           } catch (RemoteException e) {
               // A RemoteException means the client's process is gone, so it is dropped and later
               // ticks do not try it again.
               mClients.remove(i);
           }
       }
        
   }
	
	@Override
    public void onCreate() {
		super.onCreate();
		
        Log.i("MyService", "Service Started.");
        
        // Runs ValidarConexion on the Timer's own thread right away and then every 13 seconds
        // (13*1000 ms). At a fixed rate, a slow HTTP call can make the delayed ticks run back to
        // back.
        timer.scheduleAtFixedRate(new TimerTask(){ 
    		@Override
    		public void run() {
    			ValidarConexion();
    		}
        }, 0, 13*1000);
        
        // The flag is static, so callers can ask whether the service exists without binding to it.
        isRunning = true;
    }
	
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("MyService", "Received start id " + startId + ": " + intent);
        return START_STICKY; // run until explicitly stopped.
    }
	
	
	
	private static boolean isRunning = false;
    public static boolean isRunning() 
    {
        return isRunning;
    }
    
    
    /**
     * Returns true only when some network reports CONNECTED and the server's test page answers.
     * Preferences are reread on every call, so a newly saved URL or taxi id applies on the next
     * tick.
     */
    public boolean isNetworkAvailable() 
    {
    	
	    // Inicializo el objeto para traer la Dirección del servidor
	    CONTROL_URLMiDDEWARES= new UrlControl();
	    URLMiddlewares=CONTROL_URLMiDDEWARES.URLMiddlewares;		
		settings= getSharedPreferences("perfil", 0);  
		URLMiddlewares_settings=settings.getString("UrlControl", "");
		this.iIDTaxi = this.settings.getInt("iIDTaxi", 0);
		
		
    	
    	
    	/* Obtiene información de los servicios de la red referentes a la conexión del dispositivo
    	   mediante el método getAllNetworkInfo, luego recorro todos los servicios 
    	   para obtener la información de conexión del dispositivo. */
        ConnectivityManager connectivity = (ConnectivityManager) this.getApplicationContext()
                                              .getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // Verifico si la información de la conexión es diferente a null
        if (connectivity != null) 
        {
        	// Obtengo el estado de conexión de todas las redes existentes en el dispositivo (Datos y Wi-Fi)
            NetworkInfo[] informationnetwork = connectivity.getAllNetworkInfo();
              
            //Verifico todos los objetos de estado si esta null
            if (informationnetwork != null) 
            {
            	// Recorro todos los estados de la información capturada anteriormente
               for (int i = 0; i < informationnetwork.length; i++) 
               {
                  // Realizo el chequeo para verificar el estado de la conexión
              	   if (informationnetwork[i].getState() == NetworkInfo.State.CONNECTED) 
              	   {
              		   // La red está activa, pruebo la conexión con el servidor
              		   Integer cantIntentos = 0;
              		   Boolean flagIntentos = true;
              		   String strPath;
              		   
              		   // evaluo si tengo una Url Guardada sino, me conecto con la matriz de datos en MiddleWares
              		   if (URLMiddlewares==null)
              		   {
              			   // The taxi id is added to the query only when a nonzero id has been
              			   // saved; 0 is the default when none is stored.
              			   if (iIDTaxi != 0)
              				   strPath = URLMiddlewares_settings+"middlewares/middlewares/general/testConexion.php?iIDTaxi="+iIDTaxi;
              			   else
              				   strPath = URLMiddlewares_settings+"middlewares/middlewares/general/testConexion.php";
              		   }
              		   else if (iIDTaxi != 0)
              		   {
              			   strPath = URLMiddlewares+"middlewares/middlewares/general/testConexion.php?iIDTaxi="+iIDTaxi;
              		   }
              		   else
              		   {
              			   strPath = URLMiddlewares+"middlewares/middlewares/general/testConexion.php";
              		   }
              		   
              		   if (flagIntentos)
              		   {
              			   try 
              			   {
              				   if (cantIntentos>0) Thread.sleep(3000);
              			   } catch (InterruptedException e) {
              				   Log.d("Conexion", "14-");
              			   }
              			   
              			   cantIntentos++;
              			   
              			   try 
              			   {
              				   strJson = HttpRequest.GetStringFromHttpGet(strPath);
              				   flagIntentos = false;
              				   
              				   // Obtengo el estado del taxi devuelto por el servidor
              				   try {
              					   // If the body is not JSON or lacks "estadotaxi", the previous
              					   // Estado_taxi is kept and the connection still counts as
              					   // active.
              					   Estado_taxi = new JSONObject(strJson).getString("estadotaxi");
              				   } catch (JSONException e) {}
              				   
              				   // La conexión con el servidor está activa
              				   return true;
              			   } 
              			   catch (IllegalStateException e) 
              			   {
              				   flagIntentos = cantIntentos < 5;
              				   return false;
              			   } 
              			   catch (IOException e) 
              			   {
              				   flagIntentos = cantIntentos < 5;
              				   return false;
              			   }
              		   }
              	   }
              }
            }
        }
        // No hay conexión entre el dispositivo y la red 
        return false;
    }

  
    String strJson;

	/**
	 * Called from the Timer thread. Estado is 1 when the server answered and 0 otherwise, and both
	 * cases push the last known taxi state to the clients.
	 */
	private void ValidarConexion() 
	{
		try {
			if ( isNetworkAvailable()==false)
            {	
				
				this.Estado=0;   
        		sendMessageToUI(Estado,Estado_taxi);
            }
	    	else
		    {
	    		this.Estado=1;
	    	    sendMessageToUI(Estado,Estado_taxi);
		    }
		} catch (Throwable t) { //you should always ultimately catch all exceptions in timer tasks.
			Log.e("TimerTick2", "Timer Tick Failed.", t);
		}
	}
	
	
	@Override
    public void onDestroy() {
		super.onDestroy();
        // Cancelling stops future ticks, but a tick that is already running still completes.
        if (timer != null) {timer.cancel();}
        this.Estado=0;
        Log.i("MyService", "Service Stopped.");
        isRunning = false;
    }
	
	
	
	
	/**
	 * replyTo is the client's Messenger. Registering the same client twice adds it twice, so it
	 * receives every update twice, and each unregister removes only one occurrence.
	 */
	class IncomingHandler extends Handler { // Handler of incoming messages from clients.
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
                case MSG_REGISTER_CLIENT:
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_SET_INT_VALUE:
                	
                     incrementby = msg.arg1;
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
	
	
}
