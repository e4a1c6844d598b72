/*
 * Lets the user search other users by name and open a chat with one of the results. The search
 * button packs the typed name, a filter flag from the "perfil" preferences and the caller's own id
 * into a list for the GetAddContactos task. When that task calls back through OnGetAddContactos,
 * the result list is read from the shared GlobalV application object and shown, or an error row is
 * shown. Tapping a result runs UserAddNewContactos with both user ids, and OnGetResulAddContactos
 * then stores the returned id and opens App_Chat. Each list adapter is built over whatever list
 * arrUserObjec refers to at that moment.
 */
package lorralor.ChatRoom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import lorralor.AsyncTask.GetAddContactos;
import lorralor.AsyncTask.UserAddNewContactos;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.UserObject;
import lorralor.Interface.OnGetAddContactos;
import lorralor.Interface.OnGetResulAddContactos;
import lorralor.MainPackage.R;
import lorralor.MainPackage.WaitingService2;

public class AddContactos extends Activity implements OnGetAddContactos, OnGetResulAddContactos{
	
	/**
	 * dProgreso goes to the search task and dProgreso1 to the add-contact task.
	 */
	private ProgressDialog dProgreso,dProgreso1;	
	/**
	 * Search payload, always in this order: typed name, filter flag, own id; reused for each
	 * search.
	 */
	private ArrayList<String> dataUser;
	/**
	 * Backs the list adapters; after a successful search it is replaced by the GlobalV list with
	 * its first entry removed.
	 */
	private ArrayList<UserObject> arrUserObjec;
	/**
	 * Add-contact payload: own id first, then the picked user's id.
	 */
	private ArrayList<String> arrDataAddContactos;
	private GlobalV global;
	private EditText edittextContactos;
	/**
	 * "1" selects the driver wording, anything else the user wording; it is also sent as the
	 * second search item.
	 */
	private String ControlConsulta;
	private ListView listaddContactos;
	private Button btnsearchContactos;
	/**
	 * Falls back to 0 when the preference is missing.
	 */
	private Integer iIDUsuarioTaxi;
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	AlertDialog alertDialog_addContactos;
	private TextView title;
	private ImageView BtnBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_contacto);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Mode 0 is MODE_PRIVATE.
		settings = getSharedPreferences("perfil", 0); 
		global = (GlobalV) getApplication();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		dProgreso = new ProgressDialog(this);
		dProgreso.setMessage("Buscando");
		dProgreso1 = new ProgressDialog(this);
        dProgreso1.setMessage("Cargando Contacto");
		
        dataUser = new ArrayList<String>();
	    arrDataAddContactos = new ArrayList<String>();
		arrUserObjec = new ArrayList<UserObject>();
        
		edittextContactos = (EditText) findViewById(R.id.EditAddContactos);
        btnsearchContactos = (Button) findViewById(R.id.BtnBuscarContactos);
        BtnBack = (ImageView)findViewById(R.id.ImgBtnBack);
        title = (TextView)findViewById(R.id.title);
        showMenuUtils();
        
        // Bound to the still-empty arrUserObjec, so this adapter yields no rows until a search
        // swaps in another adapter.
        ListAddContactosNuevoAdapter adaptadorNew = new ListAddContactosNuevoAdapter(this);
        ListView lstAddContactos = (ListView) findViewById(R.id.listaddContactos);
        lstAddContactos.setAdapter(adaptadorNew);
        
        // The "" default means a missing filter falls into user mode.
        ControlConsulta = settings.getString("filtroaddContactos","");
        iIDUsuarioTaxi = settings.getInt("iIDUsuarioTaxi", 0); 
        
        if(ControlConsulta.equals("1")){
        	title.setText("Contacto conductor");
        	edittextContactos.setHint("Nombre conductor");
        }
        else{
        	title.setText("Contacto usuario");
        	edittextContactos.setHint("Nombre usuario");
        }
        
        btnsearchContactos.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					String searchfriend= edittextContactos.getText().toString();
					// Only names of three or more characters start a search; for example "Al"
					// shows the toast while "Ana" runs the task.
					if(!searchfriend.equals("") && searchfriend.length()>2){
						// Cleared first so each search sends exactly three items even though the
						// list is reused.
						dataUser.clear();
						dataUser.add(searchfriend);
						dataUser.add(ControlConsulta);
				    	dataUser.add(iIDUsuarioTaxi.toString());
						
						// From API 11 on, execute() runs tasks one at a time, so the thread pool
						// executor is named explicitly; older versions use plain execute().
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							AsyncTaskAddContactos().executeOnExecutor(
							          AsyncTask.THREAD_POOL_EXECUTOR,
									  new ArrayList[] {dataUser});
				        }
				        else {
				        	AsyncTaskAddContactos().execute(new ArrayList[] {dataUser});
				        }
					}
					else
						Toast.makeText(getBaseContext(), "Nombre no válido", Toast.LENGTH_SHORT).show();
					
					// The keyboard is hidden whether or not a search started.
					quitarTeclado(v);						
			}
		});
		
        BtnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				finish();				
			}
		});
	}
	
	/**
	 * Wires the header bar: hides the message counter, the chat icon closes this screen, the
	 * config icon shows the subscription validity and the menu icon returns to WaitingService2.
	 */
	public void showMenuUtils(){
	    TextView countmsjchatapp = (TextView)findViewById(R.id.countmsm);
        countmsjchatapp.setVisibility(View.GONE);
        
        ImageView btnChatRoom = (ImageView)findViewById(R.id.ImgBtnChat);
        ImageView btnConfig = (ImageView)findViewById(R.id.ImgConf);
        ImageView btnBackMenu = (ImageView)findViewById(R.id.ImgBackMenu);
        
        btnChatRoom.setOnClickListener(new OnClickListener() {
			
        	@Override
			public void onClick(View v) {
				finish();
			}
		});

        btnConfig.setOnClickListener(new OnClickListener() {
			
        	@Override
			public void onClick(View v) {
        		String texto;
				SharedPreferences settings = 
        		getSharedPreferences("perfil", Context.MODE_PRIVATE);
        		// A "bVigencia" of "0", or none stored, reads as free; otherwise the text is "
        		// hasta" followed by the stored dtFechaVigencia.
        		if(settings.getString("bVigencia","0").equals("0"))
        			texto = " "+"Gratuita";
        		else
        			texto =" hasta"+settings.getString("dtFechaVigencia","0");
        		
    			String[] opciones = {"Vigencia:"+texto};
    		    
    		    ArrayAdapter<String> lista_opciones_adapter = new ArrayAdapter<String>(AddContactos.this,R.layout.row_contactos_opciones, R.id.row_lista_texto, opciones);
    		    
    		    AlertDialog.Builder dialogo_taxi = new AlertDialog.Builder(AddContactos.this);
    		    dialogo_taxi.setTitle("TAXIfácil");
    		    
    		    dialogo_taxi.setAdapter(lista_opciones_adapter, new DialogInterface.OnClickListener() {
    				
    				@Override
    				public void onClick(DialogInterface dialog, int which) {				
    					
    					dialog.dismiss();					
    				}
    			});
    		    
    		    AlertDialog dialogo = dialogo_taxi.create();
    			// A transparent selector keeps the single information row from highlighting when
    			// tapped.
    			dialogo.getListView().setSelector(android.R.color.transparent);
    			dialogo.show();
			}
		});

        btnBackMenu.setOnClickListener(new OnClickListener() {
			
        	@Override
			public void onClick(View v) {
				// REORDER_TO_FRONT brings an existing WaitingService2 forward instead of stacking
				// a new one; this screen then finishes.
				startActivity(new Intent(AddContactos.this, WaitingService2.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				finish(); 				
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	    // Marks this screen as current and its mode as on; commit() writes synchronously, before
	    // the counter is refreshed.
	    SharedPreferences settings = getSharedPreferences("perfil", 0);
	    SharedPreferences.Editor editor = settings.edit();
        editor.putString("tNombreActividad","AddContactos");
	    editor.putString("ModeAddContactos","ModeAddContactosON");
	    editor.commit();
		
        CountMsgChatApp();    
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		SharedPreferences settings = getSharedPreferences("perfil", 0); 
		SharedPreferences.Editor editor= settings.edit();
		// Only the mode flag is reset; tNombreActividad keeps the value written in onResume.
		editor.putString("ModeAddContactos","ModeAddContactosOFF");
		editor.commit();	 
	}
	
	/**
	 * Builds a fresh task on each call, since an AsyncTask instance can be executed only once.
	 */
	private GetAddContactos AsyncTaskAddContactos(){
		GetAddContactos asyncTaskSetAddContactos=new GetAddContactos(this,this, dProgreso,true);
		return asyncTaskSetAddContactos;
	}
	
	private UserAddNewContactos AsyncTaskUserAddNewContactos(){
		UserAddNewContactos asyncTaskUserAddNewContactos= new UserAddNewContactos(this,this, dProgreso1,true);
		return asyncTaskUserAddNewContactos;
	}
	
	@Override
	public void OnGetAddContactos() {		
		// Index 0 is read before any other check, so the result list must hold at least that first
		// entry.
		arrUserObjec=global.get_listAddUser();
		
		// the first entry carries the error flag of the search
		if(arrUserObjec.get(0)._bitError==1){
			ListAddContactosErrorAdapter adaptadorError = new ListAddContactosErrorAdapter(this);
			ListView lstAddContactos = (ListView) findViewById(R.id.listaddContactos);
			lstAddContactos.setAdapter(adaptadorError);
		}
		else{		    	
			// Dropping the first entry lines positions up with users; for example [first, A, B]
			// becomes [A, B], and tapping row 0 picks A.
			arrUserObjec.remove(0);
			edittextContactos.setText("");

			ListAddContactosAdapter adaptador = new ListAddContactosAdapter(this);
			ListView lstAddContactos = (ListView) findViewById(R.id.listaddContactos);
		    lstAddContactos.setAdapter(adaptador);
		    
	        lstAddContactos.setOnItemClickListener(new OnItemClickListener() {

	            public void onItemClick(AdapterView<?> parent, View view,
	                                    int position, long id){
	            											
	            	// Refilled on each tap so the task always gets exactly two ids.
	            	arrDataAddContactos.clear();
	            	arrDataAddContactos.add(iIDUsuarioTaxi.toString());
	    	        arrDataAddContactos.add(arrUserObjec.get(position)._idUsuario);
	            	
	            	settings = getSharedPreferences("perfil", 0);
					editor = settings.edit();
	        	    // The picked name and id are saved before the task starts.
	        	    editor.putString("ActualNombreAmigo",arrUserObjec.get(position)._nombre);
	        	    editor.putString("ActualidAmigo",arrUserObjec.get(position)._idUsuario);
	        	    editor.commit();
	            	
	            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {	
	    				AsyncTaskUserAddNewContactos().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new ArrayList[] { arrDataAddContactos });
	    			}
	    			else
	    				AsyncTaskUserAddNewContactos().execute(new ArrayList[] { arrDataAddContactos });
	            }
	        	
	        });
		}
		
	}
	
	@Override
	public void OnGetResulAddContactos() {
		// A result of 0 means no conversation was started; any other value is stored as
		// ActualidContactos before App_Chat opens and this screen closes.
		Integer resulAddContactos=0;
		resulAddContactos=global.get_userResulAddContactos();
		if(resulAddContactos==0)
			Toast.makeText(getBaseContext(), "Conversación no iniciada", Toast.LENGTH_SHORT).show();
		else{
			settings = getSharedPreferences("perfil", 0);
			editor= settings.edit();
            editor.putString("ActualidContactos",resulAddContactos.toString());
            editor.commit();
			startActivity( new Intent(this,App_Chat.class));
			finish();
		}
	}	
	
	private void quitarTeclado(View v){
		InputMethodManager teclado = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		teclado.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	/**
	 * Each row shows name and surname, and its icon follows filtroaddContactos, which is read
	 * again from preferences for every row.
	 */
	class ListAddContactosAdapter extends ArrayAdapter {
		Activity context;
	 
		ListAddContactosAdapter(Activity context) {
			super(context, R.layout.list_item_add_contactos, arrUserObjec);
			this.context = context;
		}
	 
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
		    View item = inflater.inflate(R.layout.list_item_add_contactos, null);
		    
			TextView textnombre = (TextView) item.findViewById(R.id.NombreContactosAdd);
			textnombre.setText(arrUserObjec.get(position)._nombre+" "+arrUserObjec.get(position)._apellido);	 
	        
			ImageView ImgContacto = (ImageView) item.findViewById(R.id.ImgFriensAdd);
			if(settings.getString("filtroaddContactos", "").equals("1"))
				ImgContacto.setImageResource(R.drawable.agregar_conductor);	
			else
				ImgContacto.setImageResource(R.drawable.agregar_usuario);
		    
			 
		    return(item);
		}
	}
	
	/**
	 * In the error case the first entry is not removed, so one error row appears per list entry; a
	 * one-entry list gives one error row.
	 */
	class ListAddContactosErrorAdapter extends ArrayAdapter {
		Activity context;

		ListAddContactosErrorAdapter(Activity context) {
			super(context, R.layout.list_item_add_contactos_error, arrUserObjec);
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			View item = inflater.inflate(R.layout.list_item_add_contactos_error,
					null);

			return (item);
		}
	}
	
	/**
	 * Shows the fixed layout once per entry of the list it was built over.
	 */
	class ListAddContactosNuevoAdapter extends ArrayAdapter {
		Activity context;

		ListAddContactosNuevoAdapter(Activity context) {
			super(context, R.layout.list_item_add_contactos_new, arrUserObjec);
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			View item = inflater.inflate(R.layout.list_item_add_contactos_new,
					null);

			return (item);
		}
	}
	
	/**
	 * Hides the unread counter when the stored count is 0 or missing; otherwise shows the number.
	 */
	private void CountMsgChatApp() {
    	 TextView countmsjchatapp;
		 SharedPreferences settings;
		 
		 settings = getSharedPreferences("perfil", 0);
	     countmsjchatapp = (TextView)findViewById(R.id.countmsm);
	    
		 Integer countmsj = settings.getInt("countmsmchat",0);
		 if(settings.getInt("countmsmchat",0)==0){
			 countmsjchatapp.setText("");
			 countmsjchatapp.setVisibility(View.GONE);
		 }
		 else{
			 countmsjchatapp.setVisibility(View.VISIBLE);
			 countmsjchatapp.setText(countmsj.toString());
		 }
    }
}
