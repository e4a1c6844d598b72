/*
 * Shows the signed-in account's chat contacts in two tabs, "Usuarios" and "Conductores". The
 * shared preference "filtroaddContactos" ("1" or "2") picks the tab and is read by the SQL query,
 * the adapters and the request parameters. On resume, the cached rows in the SQLite table
 * "contactos" are shown first, and then a GetContactosService task runs. That task's
 * OnGetContactos callback takes the list from GlobalV, rewrites the table and binds click handlers
 * that open a chat, add a phone contact or delete a contact. Unread counts live in preferences
 * ("countmsmchat" in total, "countmsmchatContactos"+id per contact) and are shown in the tab
 * labels and the header badge.
 */
package lorralor.ChatRoom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import lorralor.AsyncTask.GetContactosService;
import lorralor.AsyncTask.UserDeleteContacto;
import lorralor.DataManager.HandlerSqliteChatApp;
import lorralor.DataModel.ContactosObject;
import lorralor.DataModel.GlobalV;
import lorralor.Interface.OnDeleteContacto;
import lorralor.Interface.OnGetContactos;
import lorralor.MainPackage.R;
import lorralor.MapsPackage.MapUserLocation2;

/**
 * Acts as the listener for both async tasks, so their results come back through OnGetContactos and
 * OnDeleteContacto.
 */
public class ChatRoomService extends Activity implements OnGetContactos,OnDeleteContacto
{
	/**
	 * The current list behind every adapter; getView reads this field at call time, so reassigning
	 * it in OnGetContactos changes what later rows show.
	 */
	private ArrayList<ContactosObject>arrContactosObjec;
	/**
	 * dProgreso is handed to the contact fetch task and dProgreso2 to the delete task; dProgreso1
	 * is never assigned here.
	 */
	private ProgressDialog dProgreso,dProgreso1,dProgreso2;
	
	/**
	 * Locks orientation, wires the tab buttons and seeds preferences; the list itself is loaded
	 * later in onResume, which always follows onCreate.
	 */
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_room_service);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Freezes the screen in whatever orientation it opened with, so a rotation never recreates
		// the activity and restarts the async fetch.
		switch (getResources().getConfiguration().orientation) 
		{
         case Configuration.ORIENTATION_PORTRAIT:
        	  // Before FROYO only the plain portrait and landscape constants are used; from FROYO
        	  // on, the display rotation picks the reverse variant.
        	  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
              } else {
                  final int rotation = getWindowManager().getDefaultDisplay().getRotation();
                  // Example: a portrait configuration reported with ROTATION_180 is locked to
                  // reverse portrait, and one reported with ROTATION_0 is locked to plain
                  // portrait.
                  if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180)
                  {
                      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                  } else {
                      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                  }
              }
           
         break;
         case Configuration.ORIENTATION_LANDSCAPE:

             if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
             } else {
                 final int rotation2 = getWindowManager().getDefaultDisplay().getRotation();
                 // Example: landscape with ROTATION_270 is locked to reverse landscape, and
                 // landscape with ROTATION_90 to plain landscape.
                 if (rotation2 == Surface.ROTATION_180 || rotation2 == Surface.ROTATION_270)
                 {
                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                 } else {
                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                 }
             }

         break;
			}
		
		 // All preference reads and writes in this class go to the private "perfil" file, which
		 // other screens read as well.
		 settings           = getSharedPreferences("perfil", Context.MODE_PRIVATE);
         global             = (GlobalV) getApplication();
		 ContactosData      = new ContactosObject();
		 BtnListConductores = (TextView)findViewById(R.id.listConductores);
		 BtnListUsuarios    = (TextView)findViewById(R.id.listUsuarios);
		 // Needs the layout set above, because it looks up the header views by id.
		 showMenuUtils();
		
		 // These two backgrounds are set again by showcurrenttap below, which has the final say.
		 BtnListUsuarios.setBackgroundResource(R.drawable.background_list_chat);
		 BtnListConductores.setBackgroundResource(R.drawable.background_list_chat_unselec);
		 dProgreso        = new ProgressDialog(this);
		 dProgreso.setMessage("Buscando");
		 dProgreso2       = new ProgressDialog(this);
		 dProgreso2.setMessage("Eliminando contacto");
		 alertDialogContactoOpciones = new AlertDialog.Builder(this).create();
		 opciones       = new String[]{"A\u00f1adir a contactos", "Eliminar"};
		 getContactosData       = new ArrayList<String>();
		 arrContactosObjec      = new ArrayList<ContactosObject>();
		 getContactosDatadelet  = new ArrayList<String>();
		 
		 // Every launch starts on filter "2", so the first query and the first fetch use the
		 // "Usuarios" side.
		 editor = settings.edit();
     	 editor.putString("filtroaddContactos",  "2");
     	 editor.commit();
     	 
     	// The user id defaults to 0 and the service id to "0" when the preferences have no value;
     	// both go into every fetch request.
     	iIDUsuarioTaxi = settings.getInt("iIDUsuarioTaxi", 0);
    	 iIDService     = settings.getString("iIDService", "0");
    	 
		 // With filter "2", this gives the "Conductores" button the selected background and the
		 // "Usuarios" button the unselected one.
		 showcurrenttap();
		
		 BtnListConductores.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// CONTROLPARAMERO records the tab, but the filter the fetch uses is the preference
				// written next, and it must be committed before pintarContactos reads it.
				CONTROLPARAMERO = 1;
				editor = settings.edit();
	        	editor.putString("filtroaddContactos",  "1");
	        	editor.commit();
	        	// true shows the "Buscando" progress dialog during a fetch the user asked for;
	        	// resume-time fetches pass false.
	        	pintarContactos(true);
			}
		});
		
		 BtnListUsuarios.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
		    
			CONTROLPARAMERO = 2;
			editor = settings.edit();
		    editor.putString("filtroaddContactos",  "2");
			editor.commit();
		    pintarContactos(true);
		}

		});
    }
	
	/**
	 * Builds one contact row and, as a side effect of each getView call, rewrites both tab labels
	 * from the unread totals.
	 */
	class ListContactosAdapter extends ArrayAdapter
	{
				
		Activity context;
		
		ListContactosAdapter(Activity context)
		 {
			super(context, R.layout.list_item_contacto,arrContactosObjec);
			this.context = context;
		 }
		    
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates a new view on every call and does not reuse convertView.
			View item = context.getLayoutInflater().inflate(R.layout.list_item_contacto, null);
			
			TextView textnombre      = (TextView)item.findViewById(R.id.NombreContactosAdd);
			TextView countmsm        = (TextView)item.findViewById(R.id.countmsm);
			
			textnombre.setText(arrContactosObjec.get(position)._nombre+" "+arrContactosObjec.get(position)._apellido);
			Integer count=0;
			// The per-contact unread count; 0, which is also the default when the key is missing,
			// hides the badge.
			Integer countmsmContactos = settings.getInt("countmsmchatContactos"+arrContactosObjec.get(position)._idContactos, 0);
			if(countmsmContactos == 0)
			{
			  countmsm.setVisibility(View.INVISIBLE);
			}
			else
			{
			  countmsm.setText(countmsmContactos.toString());
			}
			
			ImageView ImgContacto  = (ImageView)item.findViewById(R.id.ImgFriensAdd);
			
			// The base icon depends on the active filter; the _activo and matching-user checks
			// below can replace the icon or the background.
			if(settings.getString("filtroaddContactos", "1").equals("1"))
			{
			 ImgContacto.setImageResource(R.drawable.chat_conductor);
			}
			else
			{
			  ImgContacto.setImageResource(R.drawable.chat_usuario);
			}
			
			// _activo "1" and "0" both get the orange-tinted background, with an enabled or a
			// disabled icon; any other value keeps the filter icon.
			if(arrContactosObjec.get(position)._activo.equals("1"))
			{ 
			  LinearLayout layo=(LinearLayout)item.findViewById(R.id.back_layout);
		      ImgContacto.setImageResource(R.drawable.chat_soporte);
			  layo.setBackgroundColor(Color.parseColor("#ffe2c8"));
			}
			
			if(arrContactosObjec.get(position)._activo.equals("0"))
			{ 
			  LinearLayout layo=(LinearLayout)item.findViewById(R.id.back_layout);
		      ImgContacto.setImageResource(R.drawable.chat_soporte_disable);
			  layo.setBackgroundColor(Color.parseColor("#ffe2c8"));
			}
			
			// A contact whose _idUsuario equals the stored "idUserService" gets the green
			// background, which replaces the orange one.
			if(arrContactosObjec.get(position)._idUsuario.equals(settings.getString("idUserService", "0")))
		    {
		      LinearLayout layo=(LinearLayout)item.findViewById(R.id.back_layout);
		      layo.setBackgroundColor(Color.parseColor("#D0F5A9"));
		    }
			
			// The visible tab shows the sum for its own contacts, and the other tab shows the rest
			// of the total. Example: total 7 with filter "1" and countmsmdriverr 3 gives "Usuarios
			// (4)" and "Conductores (3)".
			if(settings.getInt("countmsmchat", 0) == 0)
			{
				BtnListUsuarios.setText("Usuarios");
				BtnListConductores.setText("Conductores");
			}
			else if(settings.getString("filtroaddContactos", "1").equals("1"))
			  {
				// With no unread messages on the current tab, the whole total goes to the other
				// tab's label.
				if(countmsmdriverr==0)
				{
				 BtnListUsuarios.setText("Usuarios"+(settings.getInt("countmsmchat", 0) == 0?"":" ("+settings.getInt("countmsmchat", 0)+")"));
				 BtnListConductores.setText("Conductores"+(countmsmdriverr== 0?"":" ("+String.valueOf(countmsmdriverr)+")"));
				}
				else
				{
				 count=settings.getInt("countmsmchat", 0)-countmsmdriverr;
				 BtnListUsuarios.setText("Usuarios"+(count == 0?"":" ("+count+")"));
				 BtnListConductores.setText("Conductores"+(countmsmdriverr== 0?"":" ("+String.valueOf(countmsmdriverr)+")"));
				}
			  }
			  else
			  {
				// Mirror case for filter "2": countmsmuser belongs to "Usuarios" and total minus
				// countmsmuser goes to "Conductores".
				if(countmsmuser==0)
				{
				 BtnListConductores.setText("Conductores "+(settings.getInt("countmsmchat", 0) == 0? "" : " ("+settings.getInt("countmsmchat", 0)+")"));
				 BtnListUsuarios.setText("Usuarios"+(countmsmuser== 0?"":" ("+String.valueOf(countmsmuser)+")"));
				}
				else
				{
				 count=settings.getInt("countmsmchat", 0)-countmsmuser;
				 BtnListConductores.setText("Conductores"+(count == 0 ? "" : " ("+count+")"));
				 BtnListUsuarios.setText("Usuarios"+(countmsmuser== 0?"":" ("+String.valueOf(countmsmuser)+")"));
				}
			  }
						
		 return item;
		}
     }	
	
    /**
     * CONTROLPARAMERO starts at 1 and is set to 1 or 2 by the tab clicks.
     */
    private Integer iIDUsuarioTaxi,CONTROLPARAMERO=1;
    private String iIDService;
	private GlobalV global;
	
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	/**
	 * Unread sums for the loaded list; countmsmuserchat recomputes them, and only the one for the
	 * current filter can be non-zero.
	 */
	private Integer countmsmuser=0,countmsmdriverr=0;
    private TextView BtnListUsuarios,BtnListConductores;
	/**
	 * Parameter lists reused for the fetch task and the delete task; each is cleared and refilled
	 * before every execute.
	 */
	private ArrayList<String> getContactosData,getContactosDatadelet;
	private ContactosObject ContactosData;
	private String[] opciones;
	private AlertDialog alertDialogContactoOpciones;
	
	/**
	 * Marks the selected tab from the filter; the same if/else is repeated inline in both branches
	 * of OnGetContactos.
	 */
	private void showcurrenttap() 
	{
		if(settings.getString("filtroaddContactos", "").equals("1"))
		{
		   BtnListUsuarios.setBackgroundResource(R.drawable.background_list_chat);
	       BtnListConductores.setBackgroundResource(R.drawable.background_list_chat_unselec);
		}
		else
		{
		   BtnListUsuarios.setBackgroundResource(R.drawable.background_list_chat_unselec);
	       BtnListConductores.setBackgroundResource(R.drawable.background_list_chat);
		}
	}
	
	/**
	 * Shows the cached contacts straight away while the network fetch started in onResume is still
	 * running.
	 */
	private void showContactosSql()
	{
		arrContactosObjec.clear();
		
		// Database "DBChatApp" version 1; the same helper arguments are used in saveSqlite and
		// deletesqlite.
		final HandlerSqliteChatApp usdbh = new HandlerSqliteChatApp(this, "DBChatApp", null, 1);
	    SQLiteDatabase db = usdbh.getWritableDatabase();
	    if(db != null)
	    {  
		  Cursor c;
		  
		  // Filter "1" keeps rows whose cedula is not 'N/A', and filter "2" keeps rows whose
		  // cedula is 'N/A'. A row with cedula '00000000' matches both queries and so shows in
		  // both tabs.
		  if(settings.getString("filtroaddContactos", "").equals("1"))
		  {
		    c = db.rawQuery(" SELECT idUsuario,nombre,apellido,telefono,foto,email,cedula,idContactos,idEstado,activo FROM contactos where cedula !='N/A' or cedula='00000000' ", null);
		  }
		  else
		  {
		    c = db.rawQuery(" SELECT idUsuario,nombre,apellido,telefono,foto,email,cedula,idContactos,idEstado,activo FROM contactos where cedula='N/A' or cedula='00000000'", null);
		  }
			
		  if (c.moveToFirst()) 
	      {
		        //Recorremos el cursor hasta que no haya mas registros
		        do 
		        {
		    	 // A new object for each row, because the list keeps references and reusing one
		    	 // instance would make every entry the last row.
		    	 ContactosData  = new ContactosObject();
		    	 ContactosData._idUsuario            = c.getString(0);
		    	 ContactosData._nombre               = c.getString(1);
		    	 ContactosData._apellido             = c.getString(2);
		    	 ContactosData._telefono             = c.getString(3);
		    	 ContactosData._foto                 = c.getString(4);
		    	 ContactosData._email                = c.getString(5);
		    	 ContactosData._cedula               = c.getString(6);
		    	 ContactosData._idContactos          = c.getString(7);
		    	 ContactosData._idEstado             = c.getString(8);
		    	 ContactosData._activo               = c.getString(9);
		    	 
		    	 arrContactosObjec.add(ContactosData);
		        }while(c.moveToNext());
	     }
			
	     // The cursor and database are closed only when getWritableDatabase returned non-null.
	     c.close();
	     db.close();	 
	    }
	    
	    Log.d("Size array Contactos Sqlite", ""+arrContactosObjec.size());
		 
	    // Must run after the list is filled, because the adapter's label text uses the sums it
	    // computes.
	    countmsmuserchat();
	    
		// Creamos el adaptador
  
		final ListContactosAdapter adaptador = new ListContactosAdapter(this);
		
		ListView lstAddContactos = (ListView)findViewById(R.id.listContactos);
		lstAddContactos.setAdapter(adaptador);
		 
	}
	
	/**
	 * Resets both sums and then adds every non-zero per-contact count into the sum for the current
	 * filter. Example: filter "2" with counts 2, 0 and 5 gives countmsmuser 7 and countmsmdriverr
	 * 0.
	 */
	public void countmsmuserchat()
	{
		countmsmdriverr=0;
		countmsmuser=0;
		
		for(int i=0;i<arrContactosObjec.size();i++)
	    {
			 Integer count=0;
			 Integer countmsmContactos = settings.getInt("countmsmchatContactos"+arrContactosObjec.get(i)._idContactos, 0);
			
			 if(countmsmContactos!=0)
			 {
			   if(settings.getString("filtroaddContactos", "1").equals("1"))
			   {
				  countmsmdriverr = countmsmdriverr+countmsmContactos;
			   }
			   else
			   {
			     countmsmuser= countmsmuser+countmsmContactos;
			   }
			 }
	    }
		
	}
	
	@Override
	protected void onResume() 
	{
		// The local tap value is computed but never read; the filter used below comes from the
		// preference inside showContactosSql and pintarContactos.
		super.onResume();
		Integer tap = CONTROLPARAMERO;
		tap = Integer.parseInt(settings.getString("filtroaddContactos", ""));
		// The cached list is shown first, and then a fetch without a progress dialog refreshes it
		// through OnGetContactos.
		showContactosSql();
		pintarContactos(false);
		
		SharedPreferences settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor  = settings.edit();
		// The activity name and "ModeChatRoomServiceON" stay in preferences until onPause or
		// onStop writes OFF, so they are set only while this screen is in front.
		editor.putString("tNombreActividad", "ChatRoomService");
		editor.putString("ModeChatRoomService", "ModeChatRoomServiceON");
		// Resets "preferentschatCurrentuser" to 0 each time this screen comes to the front.
		editor.putInt("preferentschatCurrentuser", 0);
		editor.commit();
		
		// Refreshes the header badge from the stored total.
		CountMsgChatApp();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		SharedPreferences settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor  = settings.edit();
		// Both onStop and onPause write OFF, so the flag is off once either callback has run.
		editor.putString("ModeChatRoomService", "ModeChatRoomServiceOFF");
		editor.commit();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		SharedPreferences settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor  = settings.edit();
		editor.putString("ModeChatRoomService", "ModeChatRoomServiceOFF");
		editor.commit();
	}
	
    /**
     * Builds a new task on each call, because an AsyncTask instance can be executed only once. The
     * activity is passed twice, together with the search dialog and the flag that controls showing
     * it.
     */
    private GetContactosService AsyncTaskGetContactos(boolean show){

    	 GetContactosService asyncTaskSetGetContactos = null;
    	 asyncTaskSetGetContactos = new GetContactosService(this, this, dProgreso,show);
		 
    	 return asyncTaskSetGetContactos;
	}
    
    /**
     * Same pattern for deletion, with the "Eliminando contacto" dialog; eliminarcontacto always
     * passes true.
     */
    private UserDeleteContacto AsyncTaskUserDeleteContacto(boolean show){

        UserDeleteContacto asyncTaskUserDeleteContacto = null;
        asyncTaskUserDeleteContacto = new UserDeleteContacto(this, this, dProgreso2,show);
		 
   	  return asyncTaskUserDeleteContacto;

	}
    
	/**
	 * Callback from GetContactosService; it reads the result from the application's GlobalV
	 * instead of from a parameter.
	 */
	@Override
	public void OnGetContactos() 
	{
	  arrContactosObjec.clear();
	  // From here on the field refers to the list held by GlobalV, not to the list created in
	  // onCreate.
	  arrContactosObjec = global.get_listContactos();
	 
	 // The first element carries the error flag; _bitError 1 shows the error layout instead of
	 // contacts.
	 if(arrContactosObjec.get(0)._bitError==1)
	  {	 
		 if(settings.getString("filtroaddContactos", "").equals("1"))
			{
			   BtnListUsuarios.setBackgroundResource(R.drawable.background_list_chat);
		       BtnListConductores.setBackgroundResource(R.drawable.background_list_chat_unselec);
			}
			else
			{
			   BtnListUsuarios.setBackgroundResource(R.drawable.background_list_chat_unselec);
		       BtnListConductores.setBackgroundResource(R.drawable.background_list_chat);
			}  
		 final ListContactosErrorAdapter adaptador = new ListContactosErrorAdapter(this);
			
			ListView lstContactosError = (ListView)findViewById(R.id.listContactos);
			lstContactosError.setAdapter(adaptador);
			
			// Error rows react to nothing when tapped.
			lstContactosError.setOnItemClickListener(new OnItemClickListener() 
		    {

			@Override
			public void onItemClick(AdapterView<?> arg0,View view, int position,long id) 
			 {
			  }
			  });
	  }
	 else
	  {
		 if(settings.getString("filtroaddContactos", "").equals("1"))
			{
			   BtnListUsuarios.setBackgroundResource(R.drawable.background_list_chat);
		       BtnListConductores.setBackgroundResource(R.drawable.background_list_chat_unselec);
			}
			else
			{
			   BtnListUsuarios.setBackgroundResource(R.drawable.background_list_chat_unselec);
		       BtnListConductores.setBackgroundResource(R.drawable.background_list_chat);
			} 
		 
		 // An empty list shows the "no contacts" layout through ListContactosNoAdapter.
		 if(arrContactosObjec.size()==0)
		 {
		  final ListContactosNoAdapter adaptador = new ListContactosNoAdapter(this);
		
		  ListView lstContactosNo = (ListView)findViewById(R.id.listContactos);
		  lstContactosNo.setAdapter(adaptador);
		 }
		 else
		 {
		   // Drops the flag-carrying first element so that only real contacts are cached, counted
		   // and shown.
		   arrContactosObjec.remove(0);

		   // Replaces the whole SQLite cache, so the next onResume shows this server list straight
		   // away.
		   saveSqlite(arrContactosObjec);

		   countmsmuserchat();
			
		   final ListContactosAdapter adaptador = new ListContactosAdapter(this);
				
		   ListView lstAddContactos = (ListView)findViewById(R.id.listContactos);
		   lstAddContactos.setAdapter(adaptador);
			 
		   lstAddContactos.setOnItemClickListener(new OnItemClickListener() 
		    {

				@Override
				public void onItemClick(AdapterView<?> arg0,View view, int position,long id) 
				{
				// The offline toast is informational; the availability check below runs whether or
				// not the network is connected.
				if (!isNetworkAvailable()) 
				{
					Toast.makeText(getBaseContext(),"Revisa tu conexi\u00f3n a internet.",Toast.LENGTH_SHORT).show();
			    } 
				
				if(arrContactosObjec.get(position)._activo.equals("0"))
				{
					Toast.makeText(getBaseContext(),"Usuario no disponible",Toast.LENGTH_SHORT).show();
				}
				else
				{
				   	String NombreAmigo   = arrContactosObjec.get(position)._nombre;
					String ActualIDAmigo = arrContactosObjec.get(position)._idUsuario;
					
					String i_idContactos = arrContactosObjec.get(position)._idContactos;
				
					// Name and ids are saved to preferences and also sent as intent extras, so
					// App_Chat can read the current friend either way.
					settings           = getSharedPreferences("perfil", Context.MODE_PRIVATE);
			    	editor             = settings.edit();
		        	editor.putString("ActualNombreAmigo", NombreAmigo);
		        	editor.putString("ActualidContactos", i_idContactos);
		        	editor.putString("ActualidAmigo", ActualIDAmigo);
		        	editor.commit();
				    
				    startActivity(new Intent(ChatRoomService.this, App_Chat.class)
				            .putExtra("NombreAmigo", NombreAmigo)
				            .putExtra("i_idContactos", i_idContactos)
				            .putExtra("idAmigo", ActualIDAmigo));
			    }
				
				}
			});
		   
		   

		    final ArrayAdapter<String> lista_opciones_adapter =  new ArrayAdapter<String>(this,R.layout.row_contactos_opciones,R.id.row_lista_texto,opciones);

            lstAddContactos.setOnItemLongClickListener(new OnItemLongClickListener()
            {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int position, long id) 
			{
				// position is copied into a final local so that the dialog's click handler can use
				// it later.
				final int accion2 = position;
				AlertDialog.Builder dialogo_taxi = new AlertDialog.Builder(ChatRoomService.this);                                                                                                                                                                                                                  
				dialogo_taxi.setTitle(arrContactosObjec.get(position)._nombre+":");
				
				dialogo_taxi.setAdapter(lista_opciones_adapter, new DialogInterface.OnClickListener() 
				{
				public void onClick(DialogInterface dialog, int which) 
				{

			       switch (which)
			       {
			       	case 0: 
			       		Intent addContactIntent = new Intent(Intents.Insert.ACTION);
						addContactIntent.setType(Contacts.CONTENT_TYPE);
						// Opens the system "insert contact" screen with only the phone number
						// filled in.
						addContactIntent.putExtra(Intents.Insert.PHONE,arrContactosObjec.get(accion2)._telefono.toString());
						startActivity(addContactIntent);
					break;
			       	case 1:
			       		
			       		// A contact whose _idUsuario is "1" cannot be deleted; the dialog only has
			       		// an accept button that does nothing.
			       		if(arrContactosObjec.get(accion2)._idUsuario.equals("1"))
			       		{
			       		   AlertDialog.Builder builder = new AlertDialog.Builder(ChatRoomService.this);
			       		   builder.setMessage("No se puede eliminar este contacto.")
			       				  .setCancelable(false)
			       				  .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			       					  @Override
			       					public void onClick(DialogInterface dialog,int id) {}
			       				  });
			       		  AlertDialog alert = builder.create();
			       		  alert.show();
			       		}
			       		else
			       		{
			       		  // Local rows are removed first, and then the server request runs, and
			       		  // its callback refreshes the list.
			       		  deletesqlite(arrContactosObjec.get(accion2)._idContactos);
			         	  eliminarcontacto(arrContactosObjec.get(accion2)._idContactos);
			       		}
			       	
			       		break;
			       	default: break;
			       }
			          // Every option closes the options dialog, including the blocked delete.
			          dialog.dismiss();
			       }
			   });
				   
				AlertDialog dialogo = dialogo_taxi.create();
				// A transparent selector so that option rows show no highlight when pressed.
				dialogo.getListView().setSelector(android.R.color.transparent);
				dialogo.show();
				
				return true;
			}
		});	

		}
	 }
  }

	
	/**
	 * Deletes every row and inserts the given list again without a transaction; an empty list
	 * leaves the table empty.
	 */
	private void saveSqlite(ArrayList<ContactosObject>arrContactosObjec2)
	    {
			final HandlerSqliteChatApp usdbh = new HandlerSqliteChatApp(this, "DBChatApp", null, 1);
		    SQLiteDatabase db = usdbh.getWritableDatabase();
		    if(db != null)
		    {
		    	
		      db.execSQL("DELETE FROM contactos");
		      
		      for(int i=0;i<arrContactosObjec2.size();i++)
		        {
		    	   // Column names match the SELECT in showContactosSql, so a saved row reads back
		    	   // with the same field order.
		    	   ContentValues nuevoRegistro = new ContentValues();
				   nuevoRegistro.put("idUsuario",arrContactosObjec2.get(i)._idUsuario);
				   nuevoRegistro.put("nombre",arrContactosObjec2.get(i)._nombre);
				   nuevoRegistro.put("apellido",arrContactosObjec2.get(i)._apellido);
				   nuevoRegistro.put("telefono",arrContactosObjec2.get(i)._telefono);
				   nuevoRegistro.put("foto",arrContactosObjec2.get(i)._foto);
				   nuevoRegistro.put("email",arrContactosObjec2.get(i)._email);
				   nuevoRegistro.put("cedula",arrContactosObjec2.get(i)._cedula);
				   nuevoRegistro.put("idContactos",arrContactosObjec2.get(i)._idContactos);
				   nuevoRegistro.put("idEstado",arrContactosObjec2.get(i)._idEstado);
				   nuevoRegistro.put("activo",arrContactosObjec2.get(i)._activo);
				   
				   db.insert("contactos", null, nuevoRegistro);
		        }

		     db.close();		 
		   }
		}
	
	/**
	 * Inflates a fixed error row for each list entry and puts the whole unread total on the tab
	 * that is not selected. Example: filter "1" and total 5 give "Usuarios (5)".
	 */
	class ListContactosErrorAdapter extends ArrayAdapter
	{
				
		Activity context;
		
		ListContactosErrorAdapter(Activity context)
		 {
			super(context, R.layout.list_item_add_contactos_error,arrContactosObjec);
			this.context = context;
		 }
		    
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View item = context.getLayoutInflater().inflate(R.layout.list_item_add_contactos_error, null);
						
			if(settings.getInt("countmsmchat", 0) == 0)
			{
				BtnListUsuarios.setText("Usuarios");
				BtnListConductores.setText("Conductores");
			}
			else if(settings.getString("filtroaddContactos", "1").equals("1"))
			{
			  BtnListUsuarios.setText("Usuarios"+" ("+settings.getInt("countmsmchat", 0)+")");
			  BtnListConductores.setText("Conductores");
			}
			else
			{
			  BtnListUsuarios.setText("Usuarios");
			  BtnListConductores.setText("Conductores"+" ("+settings.getInt("countmsmchat", 0)+")");
			} 
		 return item;
		}
	 }	
	
	/**
	 * Same label rule as the error adapter, with the "no contacts" row layout.
	 */
	class ListContactosNoAdapter extends ArrayAdapter
	{
				
		Activity context;
		
		ListContactosNoAdapter(Activity context)
		 {
			super(context, R.layout.list_item_contacto_no,arrContactosObjec);
			this.context = context;
		 }
		    
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View item = context.getLayoutInflater().inflate(R.layout.list_item_contacto_no, null);
			
			if(settings.getInt("countmsmchat", 0) == 0)
			{
				BtnListUsuarios.setText("Usuarios");
				BtnListConductores.setText("Conductores");
			}
			else if(settings.getString("filtroaddContactos", "1").equals("1"))
			{
			  BtnListUsuarios.setText("Usuarios"+" ("+settings.getInt("countmsmchat", 0)+")");
			  BtnListConductores.setText("Conductores");
			}
			else
			{
			  BtnListUsuarios.setText("Usuarios");
			  BtnListConductores.setText("Conductores"+" ("+settings.getInt("countmsmchat", 0)+")");
			}
			
		 return item;
		}
	 }	
	
	   /**
	    * Wires the header buttons; the header badge starts hidden until CountMsgChatApp runs in
	    * onResume.
	    */
	   public void showMenuUtils()
	   {
		   TextView countmsjchatapp  = (TextView)findViewById(R.id.countmsm);
		   countmsjchatapp.setVisibility(View.GONE);
		   
		    ImageView btnChatRoom = (ImageView) findViewById(R.id.ImgBtnChat);
		    ImageView btnConfig   = (ImageView) findViewById(R.id.ImgConf);
		    ImageView btnBackMenu = (ImageView) findViewById(R.id.ImgBackMenu);
			
			btnChatRoom.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Calls the lifecycle method directly to reload the cache, start a new
						// fetch and refresh the badge.
						onResume();
					}
				});
			
			btnConfig.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) 
				{
					String texto="";
				    final SharedPreferences settings = getSharedPreferences("perfil", MODE_PRIVATE);
					// "bVigencia" "0" shows the validity as " Gratuita"; any other value appends
					// the stored "dtFechaVigencia".
					if (settings.getString("bVigencia", "0").equals("0")) {
						texto=" Gratuita";
					}
					else{
						texto=" hasta"+settings.getString("dtFechaVigencia", "0");
					}
					final String[] opciones=new String[]{"Vigencia:"+texto};
					final ArrayAdapter<String> lista_opciones_adapter = 
					        new ArrayAdapter<String>(ChatRoomService.this, R.layout.row_contactos_opciones,R.id.row_lista_texto, opciones);
					AlertDialog.Builder dialogo_taxi = new AlertDialog.Builder(ChatRoomService.this);
					dialogo_taxi.setTitle("TAXIf"+(char)225+"cil");
					dialogo_taxi.setAdapter(lista_opciones_adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{
               dialog.dismiss();}
				});
				   AlertDialog dialogo = dialogo_taxi.create();
				   dialogo.getListView().setSelector(android.R.color.transparent);
				   dialogo.show();

				}
			});
			
			btnBackMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

		        	// Closes this screen and brings MapUserLocation2 back, reordering or clearing
		        	// the task stack through the added flags; onKeyDown repeats this for the back
		        	// key.
		        	finish();
		         	startActivity(new Intent(ChatRoomService.this, MapUserLocation2.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
				}
			});
			
		}

	
	   @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event)
	  {
	    // The back key is consumed here, so the key goes no further than this method; other keys
	    // go to the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK){
	        finish();
		    startActivity(new Intent(ChatRoomService.this, MapUserLocation2.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
	    return true;}
	    return super.onKeyDown(keyCode, event);
	  }


	/**
	 * Sends [user id, filter, service id] in that order to the fetch task; the result arrives in
	 * OnGetContactos.
	 */
	public void pintarContactos(boolean show)
		{
		
	     getContactosData.clear();
		 getContactosData.add(iIDUsuarioTaxi.toString());
		 getContactosData.add(settings.getString("filtroaddContactos", "1"));
		 getContactosData.add(iIDService); 
			 
		 // From HONEYCOMB on, execute() runs tasks one after another, so the thread pool executor
		 // is used to let this task run in parallel with others.
		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		  AsyncTaskGetContactos(show).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{getContactosData});
		 else
		  AsyncTaskGetContactos(show).execute( new ArrayList[]{getContactosData});
	}
	
	
	@Override
	public void OnDeleteContacto()
  	{
     Integer ResultDelet=0;
       
	 // A result of 1 leaves the list as it is; any other value fetches the contacts again without
	 // a dialog.
	 ResultDelet = global.get_userResulDeleteContacto();
	 
	 if(ResultDelet!=1)
	 {
		pintarContactos(false);
	 }
	 
	}

	/**
	 * Sends [contact id, user id] to the delete task and first removes this contact's unread
	 * messages from the stored total.
	 */
	private void eliminarcontacto(String _idContactos) 
    {
		getContactosDatadelet.clear();
		getContactosDatadelet.add(_idContactos); 
		getContactosDatadelet.add(iIDUsuarioTaxi.toString());
 
		final SharedPreferences settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);
 	    final SharedPreferences.Editor editor = settings.edit();
    	// Reads the total and the contact's count before either is written. Example: total 9 with
    	// 4 for this contact stores 5, and the contact's count becomes 0.
    	editor.putInt("countmsmchat",settings.getInt("countmsmchat", 0)-settings.getInt("countmsmchatContactos"+_idContactos, 0));
    	editor.putInt("countmsmchatContactos"+_idContactos, 0);
    	editor.commit();
		 
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) //UserDeleteContacto
		  AsyncTaskUserDeleteContacto(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{getContactosDatadelet});
		 else
		  AsyncTaskUserDeleteContacto(true).execute( new ArrayList[]{getContactosDatadelet});		 
	}
	 
	/**
	 * Shows a notice with one accept button that does nothing.
	 */
	public void showAlertUserRegistre()
 	{
 	    	//defino el alertDialog.Builder
 	    	AlertDialog.Builder alertaSimple = new AlertDialog.Builder(this);
 	    	alertaSimple.setTitle("Alerta");
 	    	alertaSimple.setMessage("Solo los usuarios pueden iniciar una conversación");
 	    	
 	    	//set boton positivo
 	    	alertaSimple.setPositiveButton("Aceptar",new DialogInterface.OnClickListener() {
 				
 				@Override
 				public void onClick(DialogInterface dialog, int which) {
 				}
 			});

 	    	//show alertaSimple
 	    	alertaSimple.show();
 	}
	  
    private void deletesqlite(String idContactos)
    {

        final HandlerSqliteChatApp usdbh = new HandlerSqliteChatApp(this, "DBChatApp", null, 1);
        SQLiteDatabase db = usdbh.getWritableDatabase();
        if(db != null)
        {

        	// Deletes the contact's messages in Chat_App as well as its contact row, with the id
        	// passed as a bound argument.
        	db.execSQL("DELETE FROM Chat_App where i_idContactos=?", new Object[]{idContactos});
        	db.execSQL("DELETE FROM contactos where idContactos=?", new Object[]{idContactos});

           db.close();		 
        }
    }

	/**
	 * Empty, so a call to onBackPressed does nothing here; the back key is handled in onKeyDown
	 * instead.
	 */
	@Override
	public void onBackPressed()
	{

	}

	/**
	 * Returns true as soon as any network reports CONNECTED; a null manager or a null info array
	 * gives false.
	 */
	public boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            Log.d("connectity null","connectity null");
        }
        else { 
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
	
	
	 /**
	  * Shows the stored unread total in the header badge, or hides the badge when the total is 0.
	  */
	 private void CountMsgChatApp()
	  {
		SharedPreferences settings = getSharedPreferences("perfil", MODE_PRIVATE);
		   
		TextView countmsjchatapp =(TextView)findViewById(R.id.countmsm);
        Integer countmsj = settings.getInt("countmsmchat", 0);
		   
		if(settings.getInt("countmsmchat", 0) == 0)
	    {
		   countmsjchatapp.setText("");
		   countmsjchatapp.setVisibility(View.GONE);
	    }
		else
		{
		   countmsjchatapp.setVisibility(View.VISIBLE);
		   countmsjchatapp.setText(countmsj.toString());
		}
		   
		   
	  }
	
	
}
