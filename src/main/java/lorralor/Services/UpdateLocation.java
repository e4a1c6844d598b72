/*
 * Periodically reports the device's position to a server until the service is destroyed.
 * onStartCommand reads the taxi, driver and device settings, starts GPS and network location
 * updates through actualizarPosicion, then schedules a task every 45 seconds. Each run sends the
 * latest coordinates in a GET query and retries up to five times on I/O failures. Location
 * callbacks write the coordinates and the timer thread reads them, so those fields are shared
 * across threads.
 */
package lorralor.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import lorralor.DataManager.HttpRequest;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.ServiceObject;
import lorralor.DataModel.UrlControl;
import lorralor.MainPackage.WaitingService2;

public class UpdateLocation extends Service {
	/**
	 * Both stay null until the first fix arrives; the timer task then sends 0.0 for each.
	 */
	Double latitud = null;
	Double longitud = null;
	
	/* Módulo para actualizar posición */	
	private String strLblLatitud;
	private String strLblLongitud;
	LocationManager locationManager;
	private LocationListener locationListener;
	private GlobalV global;
	public boolean flagWaiting = true;
	private Integer iIDConductor,iIDTaxi,sesionState;
	private ServiceObject serviceObject;
	private String strPath,strJson,URLMiddlewares,URLMiddlewares_settings;
	private UrlControl CONTROL_URLMiDDEWARES;	
	/**
	 * Only iIDLastService gets an initial value here; countException is null until onStartCommand
	 * sets it to 0, before the timer is scheduled.
	 */
	private Integer countException,Error,iIDLastService = 0;
	private String tDispositivo;
 
	
	private Timer timer = new Timer();
	
	SharedPreferences settings;
	
	@Override
	public void onCreate() {
		// The cast only succeeds if the application class is GlobalV. The flag is set before
		// onStartCommand runs.
		global = (GlobalV) getApplication();
		global.set_flagWaitingUpdateLocation(true);
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients can only start this service, not bind to it.
		return null;
	}
	
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Obtengo las preferencias del usuario
		settings = getSharedPreferences("perfil", 0);
		URLMiddlewares_settings=settings.getString("UrlControl", "");
		// Defaults to an empty string, which never equals "Celular", so a missing setting still
		// allows WaitingService2 to be launched.
		tDispositivo=settings.getString("tDispositivo", "");
		
	    this.iIDTaxi=settings.getInt("iIDTaxi", 0);
	    this.iIDConductor=settings.getInt("iIDConductor", 0);
	    
	    countException = 0;
	    
	    // Inicializo el objeto para traer la Dirección del servidor
	    CONTROL_URLMiDDEWARES= new UrlControl();
	    URLMiddlewares=CONTROL_URLMiDDEWARES.URLMiddlewares;	    
	    // Runs before the timer is scheduled, so the first send can already use the last known GPS
	    // position instead of 0.0.
	    actualizarPosicion();
	    serviceObject = new ServiceObject();
	    
	    
	    serviceObject.bitError=0;
	    serviceObject.flagNewService=false;
	    
	    /* Envía periódicamente la posición al servidor */
	    timer.scheduleAtFixedRate(new TimerTask(){ 
    		@Override
    		public void run() {
    			
    			// Read again on every run, so ids saved to the preferences after the service
    			// started are used on the next send.
    			iIDTaxi=settings.getInt("iIDTaxi", 0);
    			iIDConductor=settings.getInt("iIDConductor", 0);
    			
				try {
				
					Boolean flagIntentos;
					Integer cantIntentos = 0;
						
					flagIntentos  = true;
					
					while (flagIntentos) 
					{
							if (latitud==null || longitud == null)
							{
								latitud = 0.0;
								longitud = 0.0;
								
								strLblLatitud = latitud.toString();
								strLblLongitud = longitud.toString();
							}
							
							
				       		// Actualiza la posición actual del conductor
				       		try 
				       		{
				       		      // There is no pause before the first attempt; with five attempts
				       		      // there are at most four 3-second pauses, 12 seconds in total.
				       		      if (cantIntentos>0) Thread.sleep(3000);
				       		} catch (InterruptedException e) {}
				       		
				       		cantIntentos++;
				       		
				       		// evaluo si tengo una Url Guardada sino, me conecto con la matriz de datos en MiddleWares
				       		if (URLMiddlewares==null)
				       		{
				       			
				       			// When UrlControl has no address, the URL saved under "UrlControl"
				       			// in the preferences is used as the base, and the query is built
				       			// by plain concatenation.
				       			strPath = URLMiddlewares_settings+"middlewares/middlewares/taxis/set_position_taxi1.php?" +
								   	    "idTaxi="+iIDTaxi.toString()+"&idConductor="+iIDConductor.toString()+"&lat="+strLblLatitud+"&lon="+strLblLongitud;		
				       		}
				       		else
				       		{
				       		
				       			strPath = URLMiddlewares+"middlewares/middlewares/taxis/set_position_taxi1.php?" +
				       			"idTaxi="+iIDTaxi.toString()+"&idConductor="+iIDConductor.toString()+"&lat="+strLblLatitud+"&lon="+strLblLongitud;
				       		}
				       		
			       		
							try 
							{
				       		    strJson = HttpRequest.GetStringFromHttpGet(strPath);			    	
				       		   serviceObject.bitError=0;
				       		   flagIntentos = false; 
				       		   Log.d("actualizando Posicion ","&lat="+strLblLatitud+"&lon="+strLblLongitud);
				       		} 
					       	catch (IllegalStateException e) 
					       	{
					       		serviceObject.bitError=1;
					       		Log.d("error ",""+e);
					       		// cantIntentos is counted before the request, so after failures 1
					       		// to 4 the loop retries, and after the fifth 5 < 5 is false and it
					       		// stops.
					       		flagIntentos = cantIntentos < 5;
					       	} 
					       	catch (IOException e) 
					       	{
						       serviceObject.bitError=1;
					       	   Log.d("error ",""+e);
					       	   flagIntentos = cantIntentos < 5;
					      	}	
				     }	
					// Reached after a success or after five failed attempts, so only consecutive
					// runs that end in some other exception add up.
					countException = 0;
				} catch (Exception e) {
					/**
					 * 1. capturo el error
					 * 2. desecho el error y sigo intentando tomar las actualizaciones de ubicación
					 * 3- si van 3 errores y el dispositivo no es celular lanzo WaitingService2
					 **/
					countException++;
					
					// Launches on the third such run in a row, then starts counting from zero
					// again, so the next launch needs three more.
					if (countException==3 && !tDispositivo.equals("Celular"))
			        {
						countException = 0;
						Intent i = new Intent(getBaseContext(), WaitingService2.class);
						i.putExtra("iIDTaxi", iIDTaxi);
				        // Needed because the activity is started from the application context
				        // rather than from an activity.
				        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        getApplication().startActivity(i);	
			        }
					
					Log.d("error ",""+e);
					
				}
			}
		}, 0, 45*1000);
		  
		
		return START_STICKY;
	}
	
	
	/**
	 * Detiene el Timer al destruir el servicio.
	 */
	@Override
    public void onDestroy() {
		super.onDestroy();
        // Stops future runs; a run that has already started still finishes.
        timer.cancel();
        stopSelf();
    }
	
	
	 private void actualizarPosicion()
	 {
		 locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		 // Returns null when there is no cached GPS fix, and actualizaLoc ignores null.
		 Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		 actualizaLoc(location);
		 
		 /* Definicion del Listener */
		 locationListener = new LocationListener()
		 {  
		    public void onLocationChanged(Location location) 
		    {
		       actualizaLoc(location);
		    }
		   
		    public void onProviderDisabled(String provider){
		      
		    }
		   
		    public void onProviderEnabled(String provider){
		      
		    }
		   
		    public void onStatusChanged(String provider, int status, Bundle extras){
		      
		    }
		 };
		 		 		 
		 // A minimum time and distance of 0 mean every fix from either provider overwrites the
		 // coordinates, so the last provider to report wins.
		 locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		 locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

	}
	
	
	public void ShowToast(String _TEXT){
		
	}
	
	/**
	 * Updates the numbers and their string forms together, so the query always sends the same fix
	 * that is stored.
	 */
	private void actualizaLoc(Location loc)
    {
       if (loc != null)
       {
          latitud   = loc.getLatitude();
          longitud  = loc.getLongitude();
          
          
          strLblLatitud = latitud.toString();
          strLblLongitud = longitud.toString();

       }
    }
	
}
