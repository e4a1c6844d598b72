package lorralor.ChatRoom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import lorralor.AsyncTask.GetContactos;
import lorralor.AsyncTask.UserDeleteContacto;
import lorralor.DataManager.HandlerSqliteChatApp;
import lorralor.DataModel.ContactosObject;
import lorralor.DataModel.GlobalV;
import lorralor.Interface.OnDeleteContacto;
import lorralor.Interface.OnGetContactos;
import lorralor.MainPackage.R;
import lorralor.MainPackage.WaitingService2;

public class ChatRoom extends Activity implements OnGetContactos,OnDeleteContacto {

	private ImageView  BtnAgregar;
	private ImageView BtnBack ;
	private TextView BtnListConductores;
	private TextView BtnListUsuarios;

	private GlobalV global;
	private ContactosObject ContactosData;
	private ArrayList<ContactosObject> arrContactosObjec;	
	private ProgressDialog dProgreso, dProgreso1,  dProgreso2;		

	private AlertDialog alertDialogContactoOpciones;
	private String[] opciones;
	SharedPreferences settings;
	SharedPreferences.Editor editor;

	private ArrayList<String> getContactosData	,getContactosDatadelet;
	private Integer iIDUsuarioTaxi;
	private Integer countmsmuser = 0, countmsmdriverr =0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_room);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//Inicializar variable de Preferencia
		settings = getSharedPreferences("perfil",Context.MODE_PRIVATE);

		//Inicializo Variable Global
		global = (GlobalV) getApplication();

		//Objetos de Tipo Clases
		ContactosData = new ContactosObject();

		//Variables de Personalizar ListView
		BtnBack = (ImageView) findViewById(R.id.ImgBtnBack);		
		BtnAgregar = (ImageView) findViewById(R.id.ImgBtnAgregar);
		BtnListConductores = (TextView)findViewById(R.id.listConductores);
		BtnListUsuarios	 = (TextView) findViewById(R.id.listUsuarios);

		showMenuUtils();
		BtnListUsuarios.setBackgroundResource(R.drawable.background_list_chat);
		BtnListConductores.setBackgroundResource(R.drawable.background_list_chat_unselec);

		dProgreso = new ProgressDialog(this);
		dProgreso.setMessage("Buscando");

		dProgreso2 =  new ProgressDialog(this);
		dProgreso2.setMessage("Eliminando Contacto");

		alertDialogContactoOpciones = new AlertDialog.Builder(this).create();		
		opciones = new String[] { "Añadir a contactos", "Eliminar"};

		//Inicializar Array
		getContactosData = new ArrayList<String>();
		arrContactosObjec = new ArrayList<ContactosObject>();
		getContactosDatadelet = new ArrayList<String>();


		editor = settings.edit();
		editor.putString("filtroaddContactos", settings.getString("filtroaddContactos","1"));
		editor.commit();

		//UsuarioIdTaxi
		iIDUsuarioTaxi = settings.getInt("iIDUsuarioTaxi", 0);

		showcurrenttap();


		BtnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		BtnListConductores.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				editor = settings.edit();
				editor.putString("filtroaddContactos", "1");
				editor.commit();	
				pintarContactos(true);
			}
		});

		BtnListUsuarios.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				editor = settings.edit();
				editor.putString("filtroaddContactos", "2");
				editor.commit();	
				pintarContactos(true);
			}
		});

		BtnAgregar.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {	
				if(settings.getString("filtroaddContactos","2").equals("2"))
				{
					showAlertUserRegistre();
				}
				else
				{
					startActivity(new Intent(ChatRoom.this,AddContactos.class));
				}
			}});

	}


	private void showcurrenttap() {
		if(settings.getString("filtroaddContactos", "").equals("1"))
		{

			BtnAgregar.setImageResource(R.drawable.btn_agregar_conductor);
			BtnListUsuarios.setBackgroundResource(R.drawable.background_list_chat);
			BtnListConductores.setBackgroundResource(R.drawable.background_list_chat_unselec);
		}
		else
		{

			BtnAgregar.setImageResource(R.drawable.btn_agregar_usuarios);
			BtnListUsuarios.setBackgroundResource(R.drawable.background_list_chat_unselec);
			BtnListConductores.setBackgroundResource(R.drawable.background_list_chat);

		}



	}
	//Metodo para el menu de Utilidades
	public void showMenuUtils() 
	{	

		//Realizando operacion con los buttons
		final TextView countmsjchatapp = (TextView) findViewById(R.id.countmsm); countmsjchatapp.setVisibility(View.GONE);
		ImageView btnChatRoom  = (ImageView) findViewById(R.id.ImgBtnChat);
		ImageView btnConfig = (ImageView) findViewById(R.id.ImgConf);
		ImageView btnBackMenu = (ImageView) findViewById(R.id.ImgBackMenu);

		btnChatRoom.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				onResume();
			}
		});

		btnConfig.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {

				SharedPreferences settings = getSharedPreferences("perfil",Context.MODE_PRIVATE);
				String texto = "";

				if(settings.getString("bVigencia", "0").equals("0"))			
					texto = " Gratuita";								
				else				
					texto = " hasta" +   settings.getString("dtFechaVigencia", "0") ;

				String[] opciones = {"Vigencia:" + texto};				   	

				/* instanciamos el adaptador para contener las opciones del menu */				        
				final ArrayAdapter<String> lista_opciones_adapter = new ArrayAdapter<String>(ChatRoom.this,
						R.layout.row_contactos_opciones, R.id.row_lista_texto, opciones);

				/*creamos el constructor del dialogo*/
				AlertDialog.Builder dialogo_taxi = new AlertDialog.Builder(ChatRoom.this);
				dialogo_taxi.setTitle("TAXIfácil");
				/*lo proveemos de nuestro adaptador personalizado y seteamos su respuesta "click"*/
				dialogo_taxi.setAdapter(lista_opciones_adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						switch(which) {
						/* cada case es un item (en el orden de creacion del Array)*/  						
						default: dialog.dismiss();break;}
					}					    						
				});

				AlertDialog dialogo = dialogo_taxi.create();
				dialogo.getListView().setSelector(android.R.color.transparent);
				dialogo.show();
			}
		});		

		btnBackMenu.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				startActivity(new Intent(ChatRoom.this,WaitingService2.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));//BackMenu
				finish();
			}
		});		
	}


	//LLENAR ARRAY CONTACTOS DE SQLITE
	private void showContactosSql() {

		arrContactosObjec.clear();
		HandlerSqliteChatApp usdbh = new HandlerSqliteChatApp(this, "DBChatApp", null, 1);
		SQLiteDatabase db = usdbh.getWritableDatabase();

		if(db != null) {

			//Mostrar en el Tap de acuerdo a como sea el filtro
			Cursor c ;

			if(settings.getString("filtroaddContactos", "").equals("1"))
			{
				c = db.rawQuery(" SELECT idUsuario,nombre,apellido,telefono,foto,email,cedula,idContactos,idEstado,activo FROM contactos where cedula !='N/A' or cedula='00000000' ", null);
			}		
			else
			{
				c = db.rawQuery(" SELECT idUsuario,nombre,apellido,telefono,foto,email,cedula,idContactos,idEstado,activo FROM contactos where cedula='N/A' or cedula='00000000'", null);

			}

			if (c.moveToFirst()) {
				do {
					ContactosData = new ContactosObject();
					ContactosData._idUsuario = c.getString(0);
					ContactosData._nombre = c.getString(1);
					ContactosData._apellido = c.getString(2);
					ContactosData._telefono = c.getString(3);
					ContactosData._foto = c.getString(4);
					ContactosData._email = c.getString(5);
					ContactosData._cedula = c.getString(6);
					ContactosData._idContactos = c.getString(7);
					ContactosData._idEstado = c.getString(8);
					ContactosData._activo=c.getString(9);
					arrContactosObjec.add(ContactosData);


				} while(c.moveToNext());
			}
			c.close();
			db.close();
		}
		countmsmuserchat();
		Log.d("Size array Contactos Sqlite" , arrContactosObjec.size()+"");
		Log.d("COUNT ARRAY ANTES DE LLAMAR LIST SQL" , arrContactosObjec.size()+"");
		ListContactosAdapter adaptador = new ListContactosAdapter(this);
		ListView lstAddContactos = (ListView)findViewById(R.id.listContactos);	
		lstAddContactos.setAdapter(adaptador);	
		countmsmuserchat();

	}

	public void countmsmuserchat() {
		///ESTO SI SE PUEDE PORQUE YA ESTA LLENO EL ARRAY
		countmsmdriverr=0;
		countmsmuser=0;
		for (int i = 0; i < arrContactosObjec.size(); i++) {

			Integer countmsmContactos = 0;
			countmsmContactos =  settings.getInt("countmsmchatContactos"+ arrContactosObjec.get(i)._idContactos, 0);

			if(countmsmContactos!=0){


				if(settings.getString("filtroaddContactos","1").equals("1"))
					countmsmdriverr = countmsmdriverr+countmsmContactos;
				else
					countmsmuser=countmsmuser+countmsmContactos;

			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		//Mostar los contactos de SQlite
		showContactosSql();	
		pintarContactos(false);	

		//Preferencias de Chat Actual
		SharedPreferences settings = getSharedPreferences("perfil",Context.MODE_PRIVATE);
		Editor editor = settings.edit();

		//Preferencia para el Nombre de la Actividad Actual,Preferencia del un metodo singleton
		settings = getSharedPreferences("perfil",Context.MODE_PRIVATE);
		editor = settings.edit();
		editor.putString("tNombreActividad", "ChatRoom");
		editor.putInt("preferentschatCurrentuser", 0);
		editor.putString("ModeChatRoom", "ModeChatRoomON");

		editor.commit();
		CountMsgChatApp();

	}

	@Override
	protected void onStop() {
		super.onStop();
		//Preferencias de Chat Actual

		SharedPreferences settings = getSharedPreferences("perfil",Context.MODE_PRIVATE);

		Editor editor = settings.edit();

		settings = getSharedPreferences("perfil",Context.MODE_PRIVATE);
		editor = settings.edit();

		editor.putString("ModeChatRoom", "ModeChatRoomOFF");

		editor.commit();

	}

	private GetContactos AsyncTaskGetContactos(boolean show) {
		GetContactos asyncTaskSetGetContactos = new GetContactos(ChatRoom.this,ChatRoom.this,dProgreso,show) ;
		return asyncTaskSetGetContactos;
	}

	private UserDeleteContacto AsyncTaskUserDeleteContacto(boolean show) {
		UserDeleteContacto asyncTaskUserDeleteContacto = new UserDeleteContacto(ChatRoom.this,ChatRoom.this,dProgreso2,show) ;
		return asyncTaskUserDeleteContacto;
	}

	@Override
	public void OnGetContactos() {

		arrContactosObjec.clear();
		arrContactosObjec = global.get_listContactos();

		if(arrContactosObjec.get(0)._bitError == 1)
		{
			if(settings.getString("filtroaddContactos", "").equals("1"))
			{

				BtnAgregar.setImageResource(R.drawable.btn_agregar_conductor);
				BtnListUsuarios.setBackgroundResource(R.drawable.background_list_chat);
				BtnListConductores.setBackgroundResource(R.drawable.background_list_chat_unselec);
			}
			else
			{

				BtnAgregar.setImageResource(R.drawable.btn_agregar_usuarios);
				BtnListUsuarios.setBackgroundResource(R.drawable.background_list_chat_unselec);
				BtnListConductores.setBackgroundResource(R.drawable.background_list_chat);
			}

			Log.d("COUNT ARRAY ANTES DE LLAMAR LIST" , arrContactosObjec.size()+"");
			ListContactosErrorAdapter adaptador = new ListContactosErrorAdapter(this);
			ListView lstContactosError = (ListView)findViewById(R.id.listContactos);		
			lstContactosError.setAdapter(adaptador);

			lstContactosError.setOnItemClickListener (new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View view, int position,long id) {
				}
			});
		}
		else
		{

			if(settings.getString("filtroaddContactos", "").equals("1"))
			{

				BtnAgregar.setImageResource(R.drawable.btn_agregar_conductor);
				BtnListUsuarios.setBackgroundResource(R.drawable.background_list_chat);
				BtnListConductores.setBackgroundResource(R.drawable.background_list_chat_unselec);
			}
			else
			{

				BtnAgregar.setImageResource(R.drawable.btn_agregar_usuarios);
				BtnListUsuarios.setBackgroundResource(R.drawable.background_list_chat_unselec);
				BtnListConductores.setBackgroundResource(R.drawable.background_list_chat);
			}

			if(arrContactosObjec.size()==0)
			{
				ListContactosNoAdapter adaptador = new ListContactosNoAdapter(this);
				ListView lstContactosNo = (ListView)findViewById(R.id.listContactos);		
				lstContactosNo.setAdapter(adaptador);				

			}
			else
			{

				arrContactosObjec.remove(0);
				saveSqlite(arrContactosObjec);
				countmsmuserchat();

				ListContactosAdapter adaptador = new ListContactosAdapter(this);
				ListView lstAddContactos = (ListView)findViewById(R.id.listContactos);
				lstAddContactos.setAdapter(adaptador);


				lstAddContactos.setOnItemClickListener (new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View view, int position,long id) {

						boolean connectity=isNetworkAvailable();

						if(connectity==false)
						{
							Toast.makeText(getBaseContext(),  "Revisa tu conexión a internet", Toast.LENGTH_SHORT).show();
						}

						if(arrContactosObjec.get(position)._activo.equals("0"))
						{
							Toast.makeText(getBaseContext(),  "Usuario no disponible", Toast.LENGTH_SHORT).show();
						}
						else
						{

							settings = getSharedPreferences("perfil",Context.MODE_PRIVATE);
							editor = settings.edit();
							editor.putString("ActualNombreAmigo",arrContactosObjec.get(position)._nombre);
							editor.putString("ActualidContactos",arrContactosObjec.get(position)._idContactos);	
							editor.putString("ActualidAmigo",arrContactosObjec.get(position)._idUsuario);									
							editor.commit();


							startActivity(new Intent(ChatRoom.this,App_Chat.class)
							.putExtra("NombreAmigo",arrContactosObjec.get(position)._nombre)
							.putExtra("i_idContactos",arrContactosObjec.get(position)._idContactos)
							.putExtra("idAmigo",arrContactosObjec.get(position)._idUsuario)
							);
						}

					}

				});

				final ArrayAdapter<String> lista_opciones_adapter = new ArrayAdapter<String>(this,R.layout.row_contactos_opciones,R.id.row_lista_texto,opciones);

				lstAddContactos.setOnItemLongClickListener (new AdapterView.OnItemLongClickListener() {

					public boolean onItemLongClick(AdapterView<?> arg0, View arg1,final int position,long id) {
						/*creamos el constructor del dialogo*/
						AlertDialog.Builder dialogo_taxi = new AlertDialog.Builder(ChatRoom.this);
						dialogo_taxi.setTitle( arrContactosObjec.get(position)._nombre +":");

						/*lo proveemos de nuestro adaptador personalizado y seteamos su respuesta "click"*/
						dialogo_taxi.setAdapter(lista_opciones_adapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
								case 0: Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
								addContactIntent.setType("vnd.android.cursor.dir/contact");
								addContactIntent.putExtra("phone", arrContactosObjec.get(position)._telefono.toString());

								startActivity(addContactIntent);

								break;

								case 1:
									
									if(arrContactosObjec.get(position)._idUsuario.equals("1"))
									{
										AlertDialog.Builder builder = new AlertDialog.Builder(ChatRoom.this);
										builder.setMessage("No se puede eliminar este contacto")
										.setCancelable(false)
										.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {

											}
										});

										AlertDialog alert = builder.create();
										alert.show();
									}
									else
									{
										deletesqlite(arrContactosObjec.get(position)._idContactos);
										eliminarcontacto(arrContactosObjec.get(position)._idContactos);										
									}

									break;

								}
								dialog.dismiss();
							}					    						
						});

						AlertDialog dialogo = dialogo_taxi.create();
						dialogo.getListView().setSelector(android.R.color.transparent);
						dialogo.show();
						return true;
					}
				});
			}
		}
	}


	private void saveSqlite(ArrayList<ContactosObject> arrContactosObjec2) 
	{
		HandlerSqliteChatApp usdbh = new HandlerSqliteChatApp(this, "DBChatApp", null, 1);
		SQLiteDatabase db = usdbh.getWritableDatabase();
		if(db != null) {		
			//Elimino los valores de la tabla contactos
			db.execSQL("DELETE FROM contactos");
			for (int i = 0; i < arrContactosObjec2.size(); i++) {					


				ContentValues nuevoRegistro = new ContentValues();
				nuevoRegistro.put("idUsuario", arrContactosObjec2.get(i)._idUsuario);
				nuevoRegistro.put("nombre", arrContactosObjec2.get(i)._nombre);
				nuevoRegistro.put("apellido", arrContactosObjec2.get(i)._apellido);
				nuevoRegistro.put("telefono", arrContactosObjec2.get(i)._telefono);
				nuevoRegistro.put("foto",arrContactosObjec2.get(i)._foto);
				nuevoRegistro.put("email", arrContactosObjec2.get(i)._email);
				nuevoRegistro.put("cedula", arrContactosObjec2.get(i)._cedula);
				nuevoRegistro.put("idContactos",arrContactosObjec2.get(i)._idContactos);
				nuevoRegistro.put("idEstado", arrContactosObjec2.get(i)._idEstado);
				nuevoRegistro.put("activo", arrContactosObjec2.get(i)._activo);

				//Insetar en SQlite
				db.insert("contactos", null, nuevoRegistro);

			}//end for
			db.close();
		}//end if

	}

	class ListContactosAdapter extends ArrayAdapter {
		Activity context;

		ListContactosAdapter(Activity context) {
			super(context, R.layout.list_item_contacto, arrContactosObjec);
			this.context = context;
		}

		@SuppressLint("UseValueOf")
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = context.getLayoutInflater();
			Log.d("------------------------------", arrContactosObjec.size()+"  - "  + countmsmdriverr + " - "  +countmsmuser+" - " +  "---------------------------------------------------") ;
			View item = inflater.inflate(R.layout.list_item_contacto, null);

			TextView textnombre = (TextView)item.findViewById(R.id.NombreContactosAdd);	
			TextView countmsm = (TextView)item.findViewById(R.id.countmsm);

			textnombre.setText(arrContactosObjec.get(position)._nombre + " " +arrContactosObjec.get(position)._apellido);


			//Mostrar la cantidad de mensajes por los Contactos
			Integer countmsmContactos = 0;
			countmsmContactos =  settings.getInt("countmsmchatContactos"+ arrContactosObjec.get(position)._idContactos, 0);

			if(countmsmContactos==0)
			{
				Log.d(" !!!!!!!!!!!!!Count No mensaje", ""+countmsmContactos);
				countmsm.setVisibility(View.INVISIBLE);
			}
			else
			{
				countmsm.setText(countmsmContactos.toString());
				Log.d(" !!!!!!!!!!1Count  mensaje", ""+countmsmContactos);
			}

			Log.d(" ***Count msm", ""+settings.getInt("countmsmchat", 0));
			Log.d("***Count user", "" + String.valueOf( countmsmuser ));
			Log.d("***Count Driver", ""+ String.valueOf( countmsmdriverr));


			//Prioridad de Icono - > Conductor = 6, Es decir si el estado no es 6 el usuario no esta disponible
			ImageView ImgContacto  = (ImageView)item.findViewById(R.id.ImgFriensAdd);	

			if(settings.getString("filtroaddContactos", "1").equals("1"))
			{	
				if(arrContactosObjec.get(position)._idEstado.equals("6"))
				{
					ImgContacto.setImageResource(R.drawable.chat_conductor);
				}
				else
					ImgContacto.setImageResource(R.drawable.chat_no_disponible);
			}
			else	
			{
				ImgContacto.setImageResource(R.drawable.chat_usuario);
			}


			//Cambiar color de fila si es Soporte y deshabilitar si no esta activo
			if(arrContactosObjec.get(position)._activo.equals("1"))
			{
				LinearLayout layo = (LinearLayout)item.findViewById(R.id.back_layout);		
				ImgContacto.setImageResource(R.drawable.chat_soporte);
				layo.setBackgroundColor(Color.parseColor("#ffe2c8"));
			}				

			if(arrContactosObjec.get(position)._activo.equals("0"))
			{
				LinearLayout layo = (LinearLayout)item.findViewById(R.id.back_layout);		
				ImgContacto.setImageResource(R.drawable.chat_soporte_disable);
				layo.setBackgroundColor(Color.parseColor("#ffe2c8"));
			}

			if(settings.getInt("countmsmchat", 0)==0)
			{	
				BtnListUsuarios.setText("Usuarios");
				BtnListConductores.setText("Conductores");			
			}
			else
			{
				if(settings.getString("filtroaddContactos", "1").equals("1"))
				{
					if(countmsmdriverr==0)
					{
						String textUsuarios = "",textConductores = "";
						textUsuarios = settings.getInt("countmsmchat", 0)==0? "":" (" +settings.getInt("countmsmchat", 0) +")";
						textConductores = countmsmdriverr == 0 ? "" : " ("+countmsmdriverr +")";
						BtnListUsuarios.setText("Usuarios" + textUsuarios);
						BtnListConductores.setText("Conductores" + textConductores);	
					}
					else
					{
						int result = settings.getInt("countmsmchat", 0) - countmsmdriverr;
						String textUsuarios = "",textConductores = "";
						textUsuarios = result == 0? "":" (" +result +")";
						textConductores = countmsmdriverr == 0 ? "" : " ("+countmsmdriverr +")";
						BtnListUsuarios.setText("Usuarios" + textUsuarios);
						BtnListConductores.setText("Conductores" + textConductores);					
					}
				} 
				else				
				{
					if(countmsmuser==0)
					{
						String textUsuarios = "",textConductores = "";
						textConductores = settings.getInt("countmsmchat", 0)==0? "":" (" +settings.getInt("countmsmchat", 0) +")";
						textUsuarios = countmsmuser== 0 ? "" : " ("+countmsmuser +")";
						BtnListConductores.setText("Conductores " + textConductores);
						BtnListUsuarios.setText("Usuarios" + textUsuarios);
					}
					else
					{
						int result = settings.getInt("countmsmchat", 0) - countmsmuser;
						String textUsuarios = "",textConductores = "";
						textConductores = result == 0? "":" (" +result +")";
						textUsuarios = countmsmuser== 0 ? "" : " ("+countmsmuser +")";
						BtnListUsuarios.setText("Usuarios" + textUsuarios);
						BtnListConductores.setText("Conductores" + textConductores);
					}
				}
			}
			Log.d("Count msm", ""+settings.getInt("countmsmchat", 0));
			Log.d("Count user", "" + String.valueOf( countmsmuser ));
			Log.d("Count Driver", ""+ String.valueOf( countmsmdriverr));

			return(item);
		}


	}

	//MENSAJES ADAPTER PARA OPNERROR
	class ListContactosErrorAdapter extends ArrayAdapter {
		Activity context;

		ListContactosErrorAdapter(Activity context) {
			super(context, R.layout.list_item_add_contactos_error, arrContactosObjec);
			this.context = context;			
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = context.getLayoutInflater();
			View item = inflater.inflate(R.layout.list_item_add_contactos_error, null);
			if(settings.getInt("countmsmchat", 0)==0)
			{		
				BtnListUsuarios.setText("Usuarios");
				BtnListConductores.setText("Conductores");			
			}
			else
			{		
				if(settings.getString("filtroaddContactos", "1").equals("1"))
				{
					BtnListUsuarios.setText("Usuarios" + " (" + settings.getInt("countmsmchat", 0)+")");
					BtnListConductores.setText("Conductores");

				} 
				else				
				{
					BtnListUsuarios.setText("Usuarios");
					BtnListConductores.setText("Conductores" + " (" + settings.getInt("countmsmchat", 0)+")");
				}
			}

			return(item);
		}//end getView
	}//end ListContactosErrorAdapter

	//MENSAJES ADAPTER PARA AGREGAR CONTACTOS
	class ListContactosNoAdapter extends ArrayAdapter {
		Activity context;

		ListContactosNoAdapter(Activity context) {
			super(context, R.layout.list_item_contacto_no, arrContactosObjec);
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = context.getLayoutInflater();
			View item = inflater.inflate(R.layout.list_item_contacto_no, null);
			if(settings.getInt("countmsmchat", 0)==0)
			{		
				BtnListUsuarios.setText("Usuarios");
				BtnListConductores.setText("Conductores");			
			}
			else
			{		
				if(settings.getString("filtroaddContactos", "1").equals("1"))
				{
					BtnListUsuarios.setText("Usuarios" + " (" + settings.getInt("countmsmchat", 0)+")");
					BtnListConductores.setText("Conductores");

				} 
				else				
				{
					BtnListUsuarios.setText("Usuarios");
					BtnListConductores.setText("Conductores" + " (" + settings.getInt("countmsmchat", 0)+")");
				}
			}

			return(item);
		}//end getView
	}//end ListContactosNoAdapter	

	@SuppressWarnings("deprecation")
	public void pintarContactos(boolean show)
	{
		getContactosData.clear();
		getContactosData.add(iIDUsuarioTaxi.toString());	
		getContactosData.add(settings.getString("filtroaddContactos", "1"));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			AsyncTaskGetContactos(show).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getContactosData);
		else
			AsyncTaskGetContactos(show).execute(getContactosData);
	}

	@Override
	public void OnDeleteContacto() {
		Integer iresult = 0;
		iresult = global.get_userResulDeleteContacto();

		if (iresult != 1) {
			pintarContactos(false);										
		}	
	}

	private void eliminarcontacto(String _idContactos) {
		getContactosDatadelet.clear();
		getContactosDatadelet.add(_idContactos);
		getContactosDatadelet.add(iIDUsuarioTaxi.toString());
		//Eliminar el Valor del Contador
		SharedPreferences settings = getSharedPreferences("perfil", Context.MODE_PRIVATE);			
		SharedPreferences.Editor editor = settings.edit();
		//Primero se consigue el Valor
		editor.putInt("countmsmchat", settings.getInt("countmsmchat", 0) - settings.getInt("countmsmchatContactos" + _idContactos, 0));
		//Luego elimino su valor
		editor.putInt("countmsmchatContactos"+ _idContactos , 0);
		editor.commit();



		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			AsyncTaskUserDeleteContacto(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getContactosDatadelet);
		else
			AsyncTaskUserDeleteContacto(true).execute(getContactosDatadelet);

	}

	public void showAlertUserRegistre() 
	{  
		AlertDialog.Builder alertaSimple = new AlertDialog.Builder(this);
		alertaSimple.setTitle("Alerta");
		alertaSimple.setMessage("Solo los usuarios pueden iniciar una conversación");
		alertaSimple.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int which) 
			{					
			}
		});
		alertaSimple.show();

	}

	private void deletesqlite(String idContactos) {
		HandlerSqliteChatApp usdbh = new HandlerSqliteChatApp(this, "DBChatApp", null, 1);
		SQLiteDatabase db = usdbh.getWritableDatabase();
		if(db != null) {		

			//Elimino los valores de la tabla chat_app
			db.execSQL("DELETE FROM Chat_App where i_idContactos=?", new Object[] { idContactos });
			db.execSQL("DELETE FROM contactos where idContactos=?", new Object[] { idContactos });					
			db.close();

		}//end if

	}

	public boolean isNetworkAvailable() 
	{
		ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) 
		{
			Log.d("connectity null","connectity null");
		}
		else
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) 
				for (int i = 0; i < info.length; i++) 
					if (info[i].getState() == NetworkInfo.State.CONNECTED) 						
						return true;		
		}
		return false;
	}

	/**
	 *Conteo de los chat no leidos App
	 */
	private void CountMsgChatApp() 
	{
		//Preferencias generales
		SharedPreferences settings = getSharedPreferences("perfil",Context.MODE_PRIVATE);
		TextView countmsjchatapp = (TextView) findViewById(R.id.countmsm);
		Integer countmsj;

		countmsj = settings.getInt("countmsmchat", 0);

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

}//END ChatRoom
