/*
 * Handles incoming Google Cloud Messaging pushes for the taxi app. Each one becomes a
 * notification, an activity launch, stored preferences or a database row. onHandleIntent reads the
 * "accion" extra and runs the matching branch; most branches decide what to do by reading the
 * screen name kept under tNombreActividad in the "perfil" preferences, together with per-screen
 * mode keys. Chat messages are first written to SQLite by saveSql, then routed through
 * savepreferenciasall or savepreferenciasshort, which keep unread counters and
 * current-conversation keys, and through sendNotificationUser. The GlobalV application object
 * holds the shared waiting flags and the queue of pending service offers.
 */
package lorralor.MainPackage;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;

import lorralor.ChatRoom.AddContactos;
import lorralor.ChatRoom.App_Chat;
import lorralor.ChatRoom.ChatRoom;
import lorralor.ChatRoom.ChatRoomService;
import lorralor.DataManager.HandlerSqliteChatApp;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.ServiceObject;
import lorralor.MapsPackage.MapUserLocation;
import lorralor.MapsPackage.MapUserLocation2;

/**
 * Runs on the IntentService worker thread, so each push is handled in turn, off the main thread.
 * Anything that must touch the UI, like the error toast, is posted to the main looper.
 */
public class GCMIntentService extends IntentService 
{
	
	private static final String TAG = "GCM TAXIfácil::Service";
	
	// ID's para las notificaciones
	private static final int NOTIF_ALERTA_ID = 1;
	
	/**
	 * Holds the Application cast to GlobalV. Branches assign it before use, and
	 * sendNotificationUser passes it as the context to setLatestEventInfo; accion "6" assigns it
	 * before any chat notification is built.
	 */
	private GlobalV global;
	
	/**
	 * The name given to super labels the worker thread that IntentService creates.
	 */
	public GCMIntentService() {
		super("GCMIntentService");
	}

	/**
	 * Only extras of type MESSAGE_TYPE_MESSAGE are acted on. Send errors and deleted-message
	 * notices go straight to completeWakefulIntent, which the finally block reaches on every path,
	 * so the receiver's wake lock is always released.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// An exception thrown in any branch, such as a failed number parse, still passes through
		// the finally below before it leaves onHandleIntent.
		try {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// getMessageType tells ordinary data messages apart from send errors and deleted-message
		// notices.
		String messageType = gcm.getMessageType(intent);
		
		Bundle extras = intent.getExtras();
		// Only a bundle with at least one extra reaches the accion dispatch.
		if (!extras.isEmpty())
		{
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				SharedPreferences settings;
				// The handled values are "0", "1", "3", "5", "6", "7", "8" and "9". Each is tested
				// in its own if, but one value can match only one of them; any other value, or
				// none, only releases the wake lock.
				String accion = extras.getString("accion", "");
				// Accion "9" ends the waiting state. It clears the GlobalV waiting and available
				// flags, then posts a notification with the pushed text that reopens
				// WaitingService2 when tapped.
				if(accion.equals("9"))
				{

					String msm = extras.getString("msm");
					
					global = (GlobalV) this.getApplication();
					global.set_flagIsWaitingService(false); 
					global.set_flagAvailable(false);
					
					// The notification is built with the older Notification constructor and
					// setLatestEventInfo rather than NotificationCompat.Builder as in accion "0".
					NotificationManager mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
					
					int icon = R.drawable.ic_barra;
					CharSequence tickerText = "TAXIfácil";
					long when = System.currentTimeMillis();
					Notification notification2 = new Notification(icon, tickerText, when);
					CharSequence contentTitle = "TAXIfácil";
					CharSequence contentText = msm;
					// Sound and vibration use the device defaults, and FLAG_AUTO_CANCEL removes
					// the notification once it is tapped.
					notification2.defaults |= Notification.DEFAULT_SOUND;
					notification2.defaults |= Notification.DEFAULT_VIBRATE;
					notification2.flags |= Notification.FLAG_AUTO_CANCEL;
					Intent notificationIntent = new Intent(this, WaitingService2.class);
					// NEW_TASK is needed because the eventual start comes from outside an
					// activity. CLEAR_TOP with SINGLE_TOP reuses a WaitingService2 already on the
					// stack instead of stacking a second copy.
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Request code 0 and flags 0 make a later identical intent return the same
					// PendingIntent. That is enough here because the intent carries no extras.
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
					// msm is the body line; if the push has no "msm" key, getString returns null
					// and the body is empty.
					notification2.setLatestEventInfo(global, contentTitle, contentText, contentIntent);
					// This id differs from the chat notification (1225) and the accion "0" one
					// (NOTIF_ALERTA_ID). A newer "9" message replaces the previous one without touching
					// chat alerts.
					final int AEV_MENSAJE = 1425;
					mNotificationManager.notify(AEV_MENSAJE, notification2); 
					
     
				}
         		// Accion "0" posts a fixed-text notification with the system warning icon.
         		if(accion.equals("0"))
				{
         			NotificationManager mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
					NotificationCompat.Builder mBuilder =
					        new NotificationCompat.Builder(this)
					        .setSmallIcon(android.R.drawable.stat_sys_warning)
					        .setContentTitle("Notificación GCM")
					        .setContentText("hi");
					Intent notIntent =  new Intent(this,GCMIntentService.class); 
					PendingIntent contIntent = PendingIntent.getActivity(this, 0, notIntent, 0); 
					mBuilder.setContentIntent(contIntent);
					
					// One id means each accion "0" message replaces the previous one.
					mNotificationManager.notify(NOTIF_ALERTA_ID, mBuilder.build());

				}

         		// Accion "1" opens TaxiRegisterInfo and passes it only the pushed "message".
         		// NEW_TASK is required because the start comes from the application context, not
         		// an activity.
         		if(accion.equals("1"))
         		{
         		
         		 String message = extras.getString("message");
        		 String title = extras.getString("title");
         		 
         		
         		Intent i = new Intent(getBaseContext(), TaxiRegisterInfo.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("message", message);
				getApplication().startActivity(i);
				
         		}
         		
				// Accion "3" is a service offer; every field arrives as a string extra. Where it
				// goes depends on the screen recorded in "perfil". On WaitingService2, ChatRoom,
				// App_Chat or AddContactos, the offer is stored and MapUserLocation opens. On
				// MapUserLocation, it is queued in GlobalV. On any other screen, nothing is done.
				if(accion.equals("3"))
				{
    			String estadoSesion = extras.getString("estadoSesion");
    			String servicioSolicitado=extras.getString("servicioSolicitado");
    			String estadoTaxi=extras.getString("estadoTaxi");
    			String i_idServicio=extras.getString("i_idServicio");
    			String i_idTaxi=extras.getString("i_idTaxi");
    			String i_idUsuario=extras.getString("i_idUsuario");
    			String t_nombre =extras.getString("t_nombre");
    			String Calificacion =extras.getString("Calificacion");
    			String t_direccion=extras.getString("t_direccion");
    			String t_posLatitud= extras.getString("t_posLatitud");
    			String t_posLongitud= extras.getString("t_posLongitud");
    			String tEstado= extras.getString("tEstado");
    			String i_idEstado= extras.getString("i_idEstado");
    			String EstadoTaxi= extras.getString("EstadoTaxi");
    			String tClave= extras.getString("tClave");
    			String t_appv= extras.getString("t_appv");
    			String favorito = extras.getString("isFavorito");
    			
				

				// Log.d rejects a null message with an exception, so this try keeps one missing
				// field from ending the handler. The catch logs the exception and processing goes
				// on.
				try
				{
	    			Log.d("-----------------------------------------------------------" ,estadoSesion);
	    			Log.d("-----------------------------------------------------------" ,servicioSolicitado);
	    			Log.d("------------------------------------------------------------",estadoTaxi);
	    			Log.d("-----------------------------------------------------------" ,i_idTaxi);
	    			Log.d("-----------------------------------------------------------" ,i_idServicio);
	    			Log.d("------------------------------------------------------------",i_idUsuario);
	    			Log.d("-----------------------------------------------------------" ,t_nombre);
	    			Log.d("-----------------------------------------------------------" ,Calificacion);
	    			Log.d("------------------------------------------------------------",t_posLatitud);
	    			Log.d("-----------------------------------------------------------" ,t_posLongitud);
	    			Log.d("-----------------------------------------------------------" ,tEstado);
	    			Log.d("------------------------------------------------------------",i_idEstado);
	    			Log.d("-----------------------------------------------------------" ,EstadoTaxi);
	    			Log.d("-----------------------------------------------------------" ,tClave);
	    			Log.d("------------------------------------------------------------",t_appv);
	    			Log.d("-----------------------------------------------------------" ,favorito);

	    			
	    			
	    			Log.d("-----------------------------------------------------------" ,i_idServicio);
	    			Log.d("-----------------------------------------------------------" ,i_idServicio);
	    			Log.d("------------------------------------------------------------",i_idServicio);
	    			Log.d("-----------------------------------------------------------" ,i_idServicio);
	    			Log.d("-----------------------------------------------------------" ,i_idServicio);
	    			Log.d("------------------------------------------------------------",i_idServicio);
				
				}
				catch(Exception e)
				{
					Log.d("------------------------------------------------------------","" + e);
				}
				

    			
    			  String t_vale = "N/A";
    			  try 
    			  {
    				t_vale = extras.getString("t_vale");
				   } catch (Exception e) { }
    			  
    			  String t_planilla = "N/A";
    			  try 
    			  {
    				  t_planilla = extras.getString("t_planilla");
    			  } catch (Exception e) { }
		
    			  // A missing key gives null from getString. These three checks turn an absent
    			  // t_vale, t_planilla or t_appv into "N/A" before they are stored or passed on.
    			  if(t_vale ==null)
    			  {
    				  t_vale="N/A";
    			  }
    			  if(t_planilla ==null)
    			  {
    				  t_planilla="N/A";
    			  }

    			  if(t_appv==null)
    			  {
    				  t_appv="N/A";
    			  }


				// Mode 0 is MODE_PRIVATE. Every branch reads and writes the same "perfil" file,
				// which is how this service learns which screen the app is showing.
				settings = this.getSharedPreferences("perfil", 0);
    			
				// tNombreActividad holds the name of the current screen. An empty value means none
				// is recorded.
				if(settings.getString("tNombreActividad", "").equals("WaitingService2")
						||settings.getString("tNombreActividad", "").equals("ChatRoom")
						||settings.getString("tNombreActividad", "").equals("App_Chat")
						||settings.getString("tNombreActividad", "").equals("AddContactos"))
				{
					
					try
					{

						global = (GlobalV) this.getApplication();
						// Copies the offer into "perfil" before MapUserLocation starts, so that
						// screen and the chat screens can read the current passenger, address,
						// voucher and service id from preferences.
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("iIDLastService",i_idServicio);
						editor.putString("userAddress",t_direccion);
						editor.putString("tClaveUsuario",tClave);
						editor.putString("tNombreUsuario",t_nombre);
						editor.putString("fRateUser",Calificacion);
						editor.putString("tvale",t_vale);
						editor.putString("tplanilla",t_planilla);
						editor.putString("t_appv",t_appv);
						editor.putString("t_appv",t_appv);
						editor.putString("idUserService",i_idUsuario);
						editor.putString("idUserService",i_idUsuario);
						// If a parse throws here, the remaining puts are skipped and commit()
						// never runs, so none of these values reach the store. The catch shows a
						// toast on the main thread and drops the offer.
						editor.putInt("iIDTaxi_2", Integer.parseInt(i_idTaxi));
						editor.putString("servicioFavorito", favorito);
						

       
						editor.commit();
						
					}
					catch (Exception e) 
					{    				
		    			// Toast needs a thread with a Looper, and this code runs on the
		    			// IntentService worker thread, so the toast is posted to the main looper.
		    			new Handler(Looper.getMainLooper()).post(new Runnable() {
		    			public void run() {
		    			Toast toast= Toast.makeText(GCMIntentService.this,"Error", Toast.LENGTH_LONG);
		    			
		    			toast.show();
		    			}
		    			});
		    			// Returning here skips the launch of MapUserLocation; the finally still
		    			// releases the wake lock.
		    			return;
		    			
			 
					}

			        // Numeric extras are parsed again for the intent. For example, i_idTaxi "12"
			        // becomes int 12, and Calificacion "4.5" becomes 4.5f. A value that does not
			        // parse throws here, outside the inner try, and the screen is not started.
			        Intent i = new Intent(getBaseContext(), MapUserLocation.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("userAddress", t_direccion);
					i.putExtra("iIDTaxi", Integer.parseInt(i_idTaxi));
					i.putExtra("tPosLatitud", t_posLatitud);
					i.putExtra("tPosLongitud", t_posLongitud);
					i.putExtra("tNombreUsuario", t_nombre);
					// The same rating goes out under two keys, fRateUser and fCalificacionUsuario,
					// both from Calificacion.
					i.putExtra("fRateUser", Float.parseFloat(Calificacion));
					i.putExtra("tClaveUsuario", tClave);
					i.putExtra("iIDService", Integer.parseInt(i_idServicio));
					i.putExtra("fCalificacionUsuario", Float.parseFloat(Calificacion));
					i.putExtra("iIDUsuario", Integer.parseInt(i_idUsuario));
					i.putExtra("tvale", t_vale);
					i.putExtra("tplanilla", t_planilla);
					getApplication().startActivity(i);

				}
				else if(settings.getString("tNombreActividad", "").equals("MapUserLocation"))
				{
					// MapUserLocation is already showing an offer, so this one is kept as a
					// ServiceObject instead of interrupting the screen.
					global = (GlobalV) this.getApplication();
					
					ServiceObject servicioEnCola = new ServiceObject();
					servicioEnCola.tDireccion=t_direccion;
					servicioEnCola.iIDTaxi =Integer.parseInt(i_idTaxi);
					servicioEnCola.tPosLatitud=t_posLatitud;
					servicioEnCola.tPosLongitud=t_posLongitud;
					servicioEnCola.tNombreUsuario=t_nombre;
					servicioEnCola.fCalificacionUsuario =Float.parseFloat(Calificacion);
					servicioEnCola.tClaveUsuario=tClave;
					servicioEnCola.iIDService =Integer.parseInt(i_idServicio);
					servicioEnCola.iIDUsuario = Integer.parseInt(i_idUsuario);
					servicioEnCola.tVale=t_vale;
					servicioEnCola.tPlanilla=t_planilla;
					servicioEnCola.tAppv=t_appv;
					// isFavorito falls back to 0 when the extra is missing or not a whole number:
					// "1" gives 1, while null or "yes" gives 0.
					try
					{
						servicioEnCola.isFavorito=Integer.parseInt(favorito);
					}
					catch(Exception e)
					{
						servicioEnCola.isFavorito=0;
					}
					
					// Appends the offer to the pending-service list held by GlobalV and stores the
					// list back, so queued offers build up in arrival order.
					ArrayList<ServiceObject> arrServiciosPendientes= new ArrayList<ServiceObject>();
					arrServiciosPendientes=global.get_arrServiciosPendientes();
					arrServiciosPendientes.add(servicioEnCola);
					global.set_arrServiciosPendientes(arrServiciosPendientes);
					
	    			Log.d("**¨*¨*¨*¨¨**SEC¨*¨*¨*¨¨*¨* ",arrServiciosPendientes.size() +"-id Servico" +i_idServicio + "-Direccion" + t_direccion);		
  
				}
    			
				}//if accion 3
				
				// Accion "5" acts only when the screen is Chat or MapUserLocation2. Both cases
				// bring MapUserLocation2_control to the front.
				if(accion.equals("5"))
				{	
				settings = this.getSharedPreferences("perfil", 0);

				
				if(settings.getString("tNombreActividad", "").equals("Chat")||settings.getString("tNombreActividad", "").equals("MapUserLocation2"))
				{
					// With Chat showing or ChatMode "On", the control screen opens at once.
					// Otherwise, NewMsj is committed as "On" before the start, so the screen can
					// read the flag when it comes up. For example, MapUserLocation2 with ChatMode
					// "Off" takes the second path.
					if(settings.getString("tNombreActividad", "").equals("Chat")||settings.getString("ChatMode", "").equals("On"))
					{
					// setFlags replaces any flags with NEW_TASK alone, which a start from a
					// service context needs.
					Intent i = new Intent(this, MapUserLocation2_control.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i); 
					}
					else
					{
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("NewMsj", "On");
						editor.commit();
						Intent i = new Intent(this, MapUserLocation2_control.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplication().startActivity(i); 
					}
					
				}

				}
				
				
				// Accion "6" is a chat message. It is always stored in SQLite first, then routed
				// by screen and mode. savepreferenciasall raises the unread counters and sets the
				// current conversation; savepreferenciasshort only sets the conversation;
				// sendNotificationUser posts the chat alert.
				if(accion.equals("6"))
				{
    			settings=getSharedPreferences("perfil",0);	
				
    			global = (GlobalV) this.getApplication();
    			String idcreador = extras.getString("creador");
    			String idContactos = extras.getString("idContactos");
    			String mensaje = extras.getString("msm");
    			String fechacreacion = extras.getString("fechacreacion");
    			String nombrecreador = extras.getString("nombrecreador");
    			// iIDUsuarioTaxi is the local user's id, and 0 when it was never saved. saveSql
    			// stores it in i_idContactoAmigo as a string such as "0".
    			Integer iIDUsuario = settings.getInt("iIDUsuarioTaxi", 0);
    			String idChatApp =extras.getString("infolastid");
    			// Saving before any routing means the message row is written even when no screen
    			// branch below matches.
    			saveSql(nombrecreador,idContactos,idcreador,mensaje,fechacreacion,iIDUsuario.toString(),idChatApp);
    			
    			Log.d("comparacion",nombrecreador + " " + idContactos + " " + idcreador+" -idChat"+idChatApp);
    			
    			
    			Log.d("----------------------------------------------" ,"----------------------------------------------");
    			Log.d("IDCONTACTOS ACTUAL "  ,settings.getString("ActualidContactos", ""));
    	    	Log.d("IDCONTACTOS ENTRANTE "  ,idContactos);
    	    	Log.d("PANTALLA ACTUAL"  ,settings.getString("tNombreActividad", ""));
    	    	Log.d("AppChatMode "  ,settings.getString("ModeApp_Chat", ""));
    			Log.d("----------------------------------------------" ,"----------------------------------------------");

    			// With no screen recorded, the message only raises the unread counters and updates
    			// the current conversation; no notification is shown.
    			if(settings.getString("tNombreActividad", "").equals(""))
    			{
    				Log.d("GSMSERVICE"  ," nO PANTALLA");
    				savepreferenciasall(nombrecreador, idContactos, idcreador, mensaje);
    				
    			}
    			Log.d("GSMSERVICE"  ,"NA:"+settings.getString("tNombreActividad", "") + " WSM"+
    					settings.getString("WaitingService2Mode", ""));
   
    			// WaitingService2 in mode ON counts the message, notifies, and brings
    			// WaitingService2 forward. In mode OFF, handled next, it only counts and notifies.
    			if(settings.getString("tNombreActividad", "").equals("WaitingService2")&&settings.getString("WaitingService2Mode", "").equals("WaitingService2ModeON"))
    			{
    				Log.d("GSMSERVICE"  ,"WS ON");
    				Log.d("comparacion1",nombrecreador + " " + idContactos + " " + idcreador );
    	    		savepreferenciasall(nombrecreador, idContactos, idcreador, mensaje);
    	    		sendNotificationUser(nombrecreador,idContactos,idcreador,mensaje);
    	    		Intent i = new Intent(this, WaitingService2.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i); 
    	    		
			    }
    			if(settings.getString("tNombreActividad", "").equals("WaitingService2")&&settings.getString("WaitingService2Mode", "N/A").equals("WaitingService2ModeOFF"))
    			{
    				Log.d("GSMSERVICE"  ,"WS OFF");
    	    		savepreferenciasall(nombrecreador, idContactos, idcreador, mensaje);
    	    		sendNotificationUser(nombrecreador,idContactos,idcreador,mensaje);
    	    		
			    }
    			// ChatRoom follows the same ON and OFF pattern: both count and notify, and only ON
    			// brings ChatRoom forward with CLEAR_TOP and SINGLE_TOP.
    			if(settings.getString("tNombreActividad", "").equals("ChatRoom")&&settings.getString("ModeChatRoom", "N/A").equals("ModeChatRoomON"))
    			{
    				savepreferenciasall(nombrecreador, idContactos, idcreador, mensaje);
    				sendNotificationUser(nombrecreador,idContactos,idcreador,mensaje);
    		    	Intent i = new Intent(this,ChatRoom.class);
    		    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		    	i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		    	startActivity(i);
			    }
    			if(settings.getString("tNombreActividad", "").equals("ChatRoom")&&settings.getString("ModeChatRoom", "N/A").equals("ModeChatRoomOFF"))
    			{
    				savepreferenciasall(nombrecreador, idContactos, idcreador, mensaje);
    				sendNotificationUser(nombrecreador,idContactos,idcreador,mensaje);

			    }
    			//APP CHAT ON !
    			if(settings.getString("tNombreActividad", "").equals("App_Chat")&&settings.getString("ModeApp_Chat", "N/A").equals("ModeApp_ChatON"))
    			{
    				// Open App_Chat in mode ON. savepreferenciasshort commits ActualidContactos
    				// and ActualidAmigo without touching counters. Because getSharedPreferences
    				// hands back the same cached object for "perfil", the reads that follow
    				// already see the incoming ids.
    				savepreferenciasshort(nombrecreador, idContactos, idcreador, mensaje);
    				Log.d("****************************" ,"****************************");
    	    		Log.d("****************************" ,"*App chat On**************");
    	    		Log.d("****************************" ,"****************************");
    				Log.d("IDCONTACTOS ACTUAL "  ,settings.getString("ActualidContactos", ""));
    				Log.d("IDCONTACTOS ACTUAL CURRENT "  ,settings.getString("chatIdContactosCurrent", ""));
    		    	Log.d("IDCONTACTOS ENTRANTE "  ,idContactos);
    		    	
					// chatIdContactosCurrent is compared with the conversation just written.
					// Incoming "15" while "15" is open reopens App_Chat with no counter change and
					// no notification. Incoming "20" moves on to the next checks.
					if(settings.getString("chatIdContactosCurrent", "").equals(settings.getString("ActualidContactos", "")))
					{
						Intent i = new Intent(this, App_Chat.class);
						
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						
						startActivity(i);
					}
					else if(!settings.getString("iIDService", "0").equals("0")&&settings.getString("idUserService", "0").equals(settings.getString("ActualidAmigo", "0")))
					{
						//ACTIVA FLAG PREFERENTSCHATCURRENTSUSER
						savepreferentschatCurrentuser(1);
						
						// Reached when a service is active (iIDService not "0") and the sender,
						// just stored as ActualidAmigo, is the service's passenger.
						// preferentschatCurrentuser is set to 1, and App_Chat opens without
						// SINGLE_TOP.
						Intent i = new Intent(this, App_Chat.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						Log.d("\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0 " ,"Mensaje de el usuario del servicio cuando ando chateando con otro");
						Log.d("\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0 " ,"Mensaje de el usuario del servicio cuando ando chateando con otro");
						Log.d("\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0 " ,"Mensaje de el usuario del servicio cuando ando chateando con otro");
						Log.d("\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0 " ,"Mensaje de el usuario del servicio cuando ando chateando con otro");
						Log.d("\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0 " ,"Mensaje de el usuario del servicio cuando ando chateando con otro");
						Log.d("\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0 " ,"Mensaje de el usuario del servicio cuando ando chateando con otro");

					}
					else
					{
						// A message for another conversation, not from the service's passenger, is
						// counted, notified, and App_Chat is brought forward.
						savepreferenciasall(nombrecreador, idContactos, idcreador, mensaje);
						sendNotificationUser(nombrecreador,idContactos,idcreador,mensaje);
						
    					Intent i = new Intent(this, App_Chat.class);
    					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    					startActivity(i);
					}
					
			    }

    			//APP CHAT OFF
    			else if(settings.getString("tNombreActividad", "").equals("App_Chat")&&settings.getString("ModeApp_Chat", "N/A").equals("ModeApp_ChatOFF"))
    			{
    				// Open App_Chat in mode OFF. The conversation keys are updated the same way as
    				// in mode ON, but without the passenger check.
    				Log.d("Chat mode of" ,"*\u00a8\u00a8*\u00a8*\u00a8*\u00a8*\u00a8*\u00a8*\u00a8*\u00a8*\u00a8*\u00a8*\u00a8*\u00a8*\u00a8*");
    				Log.d("Chat mode of" ,settings.getString("ModeApp_Chat", "N/A"));
    				Log.d("****************************" ,"****************************");
    	    		Log.d("****************************" ,"*App chat Off**************");
    	    		Log.d("****************************" ,"****************************");
					savepreferenciasshort(nombrecreador, idContactos, idcreador, mensaje);
					// The screen reopens only when the message belongs to the open conversation
					// and a service is active. Any other message is counted and notified instead.
					if(settings.getString("chatIdContactosCurrent", "").equals(settings.getString("ActualidContactos", ""))
						    	    		    				&&!settings.getString("iIDService", "0").equals("0"))
					    {
					    	Log.d("****************************" ,"****************************");
					    	Log.d("****************************" ,"*App chat On in service*****");
					    	Log.d("****************************" ,"****************************");
			    				    	         				
					    	Intent i = new Intent(this, App_Chat.class);
					    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					    	i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					    	
			    	         	startActivity(i);
				}
				else
				{
					savepreferenciasall(nombrecreador, idContactos, idcreador, mensaje);
					sendNotificationUser(nombrecreador,idContactos,idcreador,mensaje);
				}
					
			    }
    			
    			
    			

    			//AddContactos
    			if(settings.getString("tNombreActividad", "").equals("AddContactos")&&settings.getString("ModeAddContactos", "N/A").equals("ModeAddContactosON"))
    			{
    				// AddContactos follows the same ON and OFF pattern as ChatRoom: both count and
    				// notify, and only ON brings AddContactos forward.
    				savepreferenciasall(nombrecreador, idContactos, idcreador, mensaje);
    				sendNotificationUser(nombrecreador,idContactos,idcreador,mensaje);
    		    	Intent i = new Intent(this,AddContactos.class);
    		    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		    	i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		    	startActivity(i);
			    }
    			if(settings.getString("tNombreActividad", "").equals("AddContactos")&&settings.getString("ModeAddContactos", "N/A").equals("ModeAddContactosOFF"))
    			{
    				savepreferenciasall(nombrecreador, idContactos, idcreador, mensaje);
    				sendNotificationUser(nombrecreador,idContactos,idcreador,mensaje);

			    
    				
			    }
    			
    			//ChatRomoom Service
    	    	if(settings.getString("tNombreActividad", "").equals("ChatRoomService")&&settings.getString("ModeChatRoomService", "N/A").equals("ModeChatRoomServiceON"))
    	    	{
    	    		//ESTA ACTIVIDAD ES ASI CUANDO EL USUARIO ES IGUAL A EL USUARIO DEL SERVCIO
    	    		if(settings.getString("idUserService", "0").equals(idcreador))
    	    		{

						// On ChatRoomService ON, a message from the service's passenger
						// (idUserService equals the sender) opens App_Chat with
						// preferentschatCurrentuser set to 1. This path calls neither save helper,
						// so the counters and conversation keys stay as they were.
						savepreferentschatCurrentuser(1);
						
						
						Intent i = new Intent(this, App_Chat.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addFlags(0x00020000);
    	        	    getApplication().startActivity(i); 

					}
    	    		else
    	    		{ 
        	    		// A sender other than the service's passenger is counted, notified, and
        	    		// ChatRoomService is brought forward.
        	    		savepreferenciasall(nombrecreador, idContactos, idcreador, mensaje);
        				sendNotificationUser(nombrecreador,idContactos,idcreador,mensaje);
        		    	Intent i = new Intent(this,ChatRoomService.class);
        		    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		    	i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		    	startActivity(i);
			 	    } 
			    }
    			else if(settings.getString("tNombreActividad", "").equals("ChatRoomService")&&settings.getString("ModeChatRoomService", "N/A").equals("ModeChatRoomServiceOFF"))
    	    	{
					// In mode OFF the message is always counted first. Only a sender other than
					// the passenger also gets a notification; the passenger's message opens
					// App_Chat.
					savepreferenciasall(nombrecreador, idContactos, idcreador, mensaje);
					
					//ESTA ACTIVIDAD ES ASI CUANDO EL USUARIO ES IGUAL A EL USUARIO DEL SERVCIO
    	    		if(settings.getString("idUserService", "0").equals(idcreador))
    	    		{
    					//ACTIVA FLAG PREFERENTSCHATCURRENTSUSER
    					savepreferentschatCurrentuser(1);
    					Intent i = new Intent(this, App_Chat.class);
    					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	                i.addFlags(0x00020000);

    	        	    startActivity(i);
			 	    } 
    	    		else
    	    		{
    	    		    sendNotificationUser(nombrecreador,idContactos,idcreador,mensaje);

    	    		}		    				
			    }
    	    	//MapUserLocation2
    	    	if(settings.getString("tNombreActividad", "").equals("MapUserLocation2")&&settings.getString("MapUserLocation2Mode", "MapUserLocation2ModeOff").equals("MapUserLocation2ModeOn"))
    	    	{
					// MapUserLocation2 uses "MapUserLocation2ModeOff" as the default, so a missing
					// mode key takes the Off branch below. Both branches count the message first.
					savepreferenciasall(nombrecreador, idContactos, idcreador, mensaje);
					
					//ESTA ACTIVIDAD ES ASI CUANDO EL USUARIO ES IGUAL A EL USUARIO DEL SERVCIO
    	    		if(settings.getString("idUserService", "0").equals(idcreador))
    	    		{
						//ACTIVA FLAG PREFERENTSCHATCURRENTSUSER
						savepreferentschatCurrentuser(1);
						// The passenger's message opens App_Chat with preferentschatCurrentuser
						// set to 1 in both modes.
						Intent i = new Intent(this, App_Chat.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                i.addFlags(0x00020000);
   	        	    	startActivity(i);
						
			 	    } 
    	    		else
    	    		{
    	    		    sendNotificationUser(nombrecreador,idContactos,idcreador,mensaje);
    	    		    // NewMsj is committed before MapUserLocation2 is restarted, so the map
    	    		    // screen finds the new-message flag when it resumes.
    	    		    SharedPreferences.Editor editor = settings.edit();
						editor.putString("NewMsj", "On");
						editor.commit();
					        Intent i = new Intent(this, MapUserLocation2.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(0x00020000);
							getApplication().startActivity(i); 

    	    		    	
    	    		}    	
			    }
    	    	else if(settings.getString("tNombreActividad", "").equals("MapUserLocation2")&&settings.getString("MapUserLocation2Mode", "MapUserLocation2ModeOff").equals("MapUserLocation2ModeOff"))
    	    	{
					savepreferenciasall(nombrecreador, idContactos, idcreador, mensaje);
					
					//ESTA ACTIVIDAD ES ASI CUANDO EL USUARIO ES IGUAL A EL USUARIO DEL SERVCIO
    	    		if(settings.getString("idUserService", "0").equals(idcreador))
    	    		{

						//ACTIVA FLAG PREFERENTSCHATCURRENTSUSER
						savepreferentschatCurrentuser(1);
						Intent i = new Intent(this, App_Chat.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                i.addFlags(0x00020000);
   	        	    	getApplication().startActivity(i);
			 	    } 
    	    		else
    	    		{
    	    		    // In Off mode a message from anyone else is notified and flagged in
    	    		    // NewMsj, but no screen is started.
    	    		    sendNotificationUser(nombrecreador,idContactos,idcreador,mensaje);
    	    		    SharedPreferences.Editor editor = settings.edit();
						editor.putString("NewMsj", "On");
						editor.commit();

    	    		    	
    	    		}    				
			    }
    	    	
    	    	//MapUserLocation
    	    	if(settings.getString("tNombreActividad", "").equals("MapUserLocation"))
    	    	{
					// MapUserLocation and ResponseHandlerF only count and notify, whoever sent the
					// message.
					savepreferenciasall(nombrecreador, idContactos, idcreador, mensaje);
					sendNotificationUser(nombrecreador,idContactos,idcreador,mensaje);
			    }
    	    	//ResponseHandlerF
    	    	if(settings.getString("tNombreActividad", "").equals("ResponseHandlerF"))
    	    	{
					savepreferenciasall(nombrecreador, idContactos, idcreador, mensaje);
					sendNotificationUser(nombrecreador,idContactos,idcreador,mensaje);
			    }
				}
				
				//****************************************************accion 7
				//Disminuye contadores de chat general e individula
				if(accion.equals("7"))
				{
					// Accion "7" marks one conversation read. Its unread count is subtracted from
					// the total, then set to zero. For example, a total of 7 with 3 in
					// conversation 15 leaves 4 and 0. A missing per-conversation key counts as 0,
					// so the total stays the same.
					SharedPreferences prefs= getSharedPreferences("perfil",MODE_PRIVATE);
					String idContactos = extras.getString("idContactos");
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("countmsmchat",prefs.getInt("countmsmchat", 0)-prefs.getInt("countmsmchatContactos" +idContactos, 0));
					editor.putInt("countmsmchatContactos" +idContactos,0);
					editor.commit();
				}
				
				//****************************************************accion 8
				//Cancela el servicio mientras lo estan atendiendo
				if(accion.equals("8"))
				{
					// Accion "8" cancels a service that is being attended. It records
					// idEstadoServicio under idServicioCancel for the screen to act on.
					Log.d("GCMintentService Accion 8","Mensaje Recivido !!1");
    	    		SharedPreferences prefs= getSharedPreferences("perfil",MODE_PRIVATE);
    	    		String idEstadoServicio = extras.getString("idEstadoServicio");
    	    		String idServicio = extras.getString("idServicio");
    	    		Log.d("GCMintentService Accion 8","Mensaje Recivido" + prefs.getString("idServicioCancel", ""));
    	    		
    	    		//Se manda mensaje si esta en intent MapUserLocation2 y si el id del usuario del servcio es el que se esta
    	    		//manengo. El id de servicio es el que viene a cancelarse
    	    		if(prefs.getString("tNombreActividad", "").equals("MapUserLocation2")||prefs.getString("tNombreActividad", "").equals("ChatRoomService")||prefs.getString("tNombreActividad", "").equals("App_Chat"))
    	    		{
    	    			// On MapUserLocation2, ChatRoomService or App_Chat, the cancel applies
    	    			// only when the stored iIDService matches the incoming idServicio.
    	    			// MapUserLocation2 is then brought forward so it can react.
    	    			Log.d("GCMintentService Accion 8",prefs.getString("iIDService", "0")+"=" +idServicio);
    	    			if(prefs.getString("iIDService", "0").equals(idServicio))
    	    			{
    	    				Log.d("GCMintentService Accion 8","Mensaje Recivido !!" +idServicio);

    						SharedPreferences.Editor editor = prefs.edit();
    						editor.putString("idServicioCancel",idEstadoServicio);
    						editor.commit();
    						Intent ii = new Intent(this, MapUserLocation2.class);
    						ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    						ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    						ii.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	        	    	getApplication().startActivity(ii);
    	    			}

    	    		}
    	    		// On MapUserLocation the cancel state is stored without comparing service ids,
    	    		// and no screen is started.
    	    		if(prefs.getString("tNombreActividad", "").equals("MapUserLocation"))
    	    		{

    				Log.d("GCMintentService Accion 8","Mensaje Recivido !!" +idServicio);

    				SharedPreferences.Editor editor = prefs.edit();
    				editor.putString("idServicioCancel",idEstadoServicio);
    				editor.commit();

			 	    } 
				}
			}
		}
		} finally {
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
		}
    }
	/**
	 * preferentschatCurrentuser marks whether the last chat route opened the service passenger's
	 * conversation (1) or posted a notification (0).
	 */
	private void savepreferentschatCurrentuser(int i)
	{
		SharedPreferences settings=getSharedPreferences("perfil",0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("preferentschatCurrentuser",i);
		editor.commit();

	}

	/**
	 * Posts the chat alert: the sender's name is the title and the message is the body. Tapping it
	 * opens App_Chat. idContactos and idcreador are only logged.
	 */
	public void sendNotificationUser(String nombrecreador,String idContactos,String idcreador,String mensaje) 
	{
		
		// Resetting the flag to 0 here pairs with the branches that set it to 1 and open App_Chat
		// directly.
		savepreferentschatCurrentuser(0);
		
		NotificationManager mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.ic_chat;
		CharSequence tickerText = "Nuevo mensaje";
		long when = System.currentTimeMillis();
		Notification notification2 = new Notification(icon, tickerText, when);
		CharSequence contentTitle = nombrecreador;
		CharSequence contentText = mensaje;
		notification2.defaults |= Notification.DEFAULT_SOUND;
		notification2.defaults |= Notification.DEFAULT_VIBRATE;
		notification2.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent notificationIntent = new Intent(this, App_Chat.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Log.d("comparacion2",nombrecreador + " " + idContactos + " " + idcreador );

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		// global is the context here, so it must be assigned before this call; every caller in
		// accion "6" runs after it is set.
		notification2.setLatestEventInfo(global, contentTitle, contentText, contentIntent);
		// Fixed id 1225, so a newer chat message replaces the previous alert instead of adding
		// another.
		final int AEV_MENSAJE = 1225;
		mNotificationManager.notify(AEV_MENSAJE, notification2);

	}
	/**
	 * Counts one unread message and makes its conversation the current one. For example, a total
	 * of 4 and "countmsmchatContactos15" of 2 become 5 and 3 for a message in conversation 15.
	 * Accion "7" undoes this per conversation.
	 */
	public void savepreferenciasall(String nombrecreador,String idContactos,String idcreador,String mensaje)
	{
		SharedPreferences settings=getSharedPreferences("perfil",0);
		global = (GlobalV) this.getApplication();
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("countmsmchat",settings.getInt("countmsmchat", 0)+1);
		// The per-conversation counter key is the prefix plus the id. A null idContactos gives the
		// key "countmsmchatContactosnull".
		editor.putInt("countmsmchatContactos" +idContactos,settings.getInt("countmsmchatContactos" +idContactos, 0)+1);

		editor.putString("ActualNombreAmigo",nombrecreador);
		editor.putString("ActualidContactos",idContactos);
		editor.putString("ActualidAmigo",idcreador);
		
		editor.commit();
		
	}
	/**
	 * Updates the same three conversation keys as savepreferenciasall but leaves both counters
	 * unchanged. It is used while App_Chat is open.
	 */
	public void savepreferenciasshort(String nombrecreador,String idContactos,String idcreador,String mensaje)
	{
		SharedPreferences settings=getSharedPreferences("perfil",0);
		global = (GlobalV) this.getApplication();
		SharedPreferences.Editor editor = settings.edit();
	
		editor.putString("ActualNombreAmigo",nombrecreador);
		editor.putString("ActualidContactos",idContactos);
		editor.putString("ActualidAmigo",idcreador);
		
		editor.commit();
		
	}
	public void intentchange(String nombrecreador,String idContactos,String idcreador,String mensaje)
	{
		
	}
	/**
	 * Writes one chat message as a row in table Chat_App of the DBChatApp database, at schema
	 * version 1. The database is opened through HandlerSqliteChatApp and closed again for each
	 * message.
	 */
	private void saveSql(String nombrecreador,String idContactos,String idcreador,String mensaje,String fecha,String iIDUsuario,String idChatApp) 
	{
		//Nombre BD
		HandlerSqliteChatApp usdbh =new HandlerSqliteChatApp(this, "DBChatApp", null,1);
			//Abre BD
		SQLiteDatabase db = usdbh.getWritableDatabase();
		if(db != null)
		{

			// Every column value is passed as a String. i_idChatApp comes from the pushed
			// "infolastid", and dt_fechaCreacion is the pushed creation date as received.
			ContentValues nuevoRegistro = new ContentValues();
			nuevoRegistro.put("i_idChatApp",idChatApp);
			nuevoRegistro.put("i_idContactos",idContactos);
			nuevoRegistro.put("t_mensaje",mensaje);
			nuevoRegistro.put("i_idCreador",idcreador);
			nuevoRegistro.put("i_idContactoAmigo",iIDUsuario);
			nuevoRegistro.put("dt_fechaCreacion",fecha);
			
			
			db.insert("Chat_App", null, nuevoRegistro);
    		// Closing right after the insert means no handle stays open between pushes.
    		db.close();
		}

 	}
	
}
