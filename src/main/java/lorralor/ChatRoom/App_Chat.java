/*
 * Shows a one-to-one chat with the contact whose ids are stored in the "perfil" preferences, and
 * keeps a local SQLite copy of its messages in table Chat_App. On each resume after the first, the
 * screen first draws the stored rows via showHistorySql and then asks GetMsjChatApp for fresh
 * messages. OnGetMsjChatApp reads the fetched list from GlobalV, rewrites the local rows through
 * saveSql and redraws the bubbles. Sending goes through UserCreateChatMsgAppTask, and
 * OnCreateChatAppMsg starts another fetch when GlobalV reports result 0. Screen orientation is
 * pinned on resume and released when the fetch callback arrives. Tapping a bubble reads its text
 * aloud through the shared TextToSpeech.
 */
package lorralor.ChatRoom;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lorralor.AsyncTask.GetMsjChatApp;
import lorralor.AsyncTask.GetMsjChatAppSql;
import lorralor.AsyncTask.UserCreateChatMsgAppTask;
import lorralor.DataManager.HandlerSqliteChatApp;
import lorralor.DataModel.ChatObjectApp;
import lorralor.DataModel.GlobalV;
import lorralor.Interface.OnCreateChatAppMsg;
import lorralor.Interface.OnGetMsjChatApp;
import lorralor.MainPackage.R;
import lorralor.MainPackage.WaitingService2;
import lorralor.MapsPackage.MapUserLocation2;

/**
 * Acts as the callback target for the fetch and send tasks, for MediaPlayer completion and for
 * TextToSpeech initialisation. Each of these is wired by passing this activity.
 */
public class App_Chat extends FragmentActivity implements OnGetMsjChatApp,
		OnCreateChatAppMsg, OnCompletionListener, OnInitListener {

	private Button sendButton;
	private EditText messageText;
	private ViewGroup layout;
	private ScrollView scrollView;
	/**
	 * Parameter list for the send task, cleared and refilled on every send in this order: contact
	 * id, filtered text, own user id, friend id, timestamp, user name.
	 */
	private ArrayList<String> DataChatMsg;
	/**
	 * Parameter list for the fetch task: the contact id, then the current limit as a string.
	 */
	private ArrayList<String> DataidContactosChat;
	private String idAmigo, idContactos, NombreAmigo, UserName;
	private Integer iIDUsuarioTaxi;
	private ProgressDialog pDialog;
	private ImageView ImgEmoji, BtnBack;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private GlobalV global;
	private MediaPlayer player;
	/**
	 * Size of the most recently loaded message list. It is compared with CountControlSongMsj_tem,
	 * the last size already acted on, so the new-message sound and auto-scroll only happen when
	 * the count changes.
	 */
	private Integer CountControlSongMsj = 0;
	private Integer CountControlSongMsj_tem = 0;
	private ChatObjectApp ChatDataApp;
	/**
	 * When true, a load that changes the message count scrolls to the bottom. The "Ver más" row
	 * sets it to false so that loading older messages does not jump away, and onResume sets it
	 * back to true.
	 */
	private boolean isDown = true;
	/**
	 * Number of most recent messages to show. Each tap on "Ver más" adds 20, for example 20, then
	 * 40, then 60.
	 */
	int limit = 20;
	/**
	 * Counts resumes, but only until the first one: it goes from 0 to 1 on the first onResume and
	 * then stays at 1.
	 */
	int CONTROL_LOADER = 0;
	/**
	 * Flag handed to the fetch task. It is true only for the fetch made on the first resume, and
	 * OnGetMsjChatApp resets it to false.
	 */
	boolean CONTROL_LOADER_BOOLEAN = false;
	private TextView txtNombreAmigo;
	/**
	 * Static, so every instance of this screen shares one engine; it is created in onCreate and
	 * shut down in onDestroy.
	 */
	private static TextToSpeech tts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_messaging_screen);
		// Keeps the display awake for as long as the chat is open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		layout = (ViewGroup) findViewById(R.id.conten);
		scrollView = (ScrollView) findViewById(R.id.scrollViewmsj);
		settings = getSharedPreferences("perfil",
				Context.MODE_PRIVATE);
		global = ((GlobalV) this.getApplication());
		try {
			// Passing this as the listener makes onInit run once the engine is ready; a failure
			// here is only logged, leaving tts as it was.
			tts = new TextToSpeech(this, this);

		} catch (Exception e) {
			Log.d("tts ", "" + e);
		}

		DataChatMsg = new ArrayList<String>();
		DataidContactosChat = new ArrayList<String>();
		ChatDataApp = new ChatObjectApp();
		pDialog = new ProgressDialog(App_Chat.this);
		pDialog.setMessage("Cargando");
		// The soft keyboard stays hidden until the user taps the input field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		/**
		 * Con un servicio activo se fija la orientacion actual de la pantalla
		 */
		if (!settings.getString("iIDService", "0").equals("0")) {
			// An iIDService value other than the default "0" pins the orientation the screen
			// currently has. Before FROYO only plain portrait or landscape can be requested. On
			// later versions the display rotation picks the reverse variant: portrait with
			// rotation 90 or 180 becomes reverse portrait, and landscape with rotation 180 or 270
			// becomes reverse landscape.
			switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					int rotation = this.getWindowManager().getDefaultDisplay()
							.getRotation();
					if (rotation == Surface.ROTATION_90
							|| rotation == Surface.ROTATION_180) {
						this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					} else {
						this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					int rotation = this.getWindowManager().getDefaultDisplay()
							.getRotation();
					if (rotation == Surface.ROTATION_0
							|| rotation == Surface.ROTATION_90) {
						this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					}
				}
				break;
			default:
				break;
			}
		}

		// A preference value of 1 plays an intercom sound from the assets when the screen opens.
		// Any failure while loading or playing it is silently ignored, and onCompletion releases
		// the player afterwards.
		if (settings.getInt("preferentschatCurrentuser", 0) == 1) {
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			AssetManager manager = getAssets();
			player = new MediaPlayer();
			try {
				AssetFileDescriptor descriptor = manager
						.openFd("intercom_2.mp3");
				player.setDataSource(descriptor.getFileDescriptor(),
						descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
				player.prepare();
				player.start();
				player.setOnCompletionListener(this);
			} catch (Exception e) {

			}

		}

		// Reads the current chat partner that other screens store in the preferences; a missing
		// key gives an empty string.
		idAmigo = settings.getString("ActualidAmigo", "");
		idContactos = settings.getString("ActualidContactos", "");
		NombreAmigo = settings.getString("ActualNombreAmigo", "");
		editor = settings.edit();
		// The editor's pending write is not visible through settings until commit, so the
		// subtraction on the next line uses the contact's old count. For example, a total of 5
		// with 2 for this contact becomes a total of 3, and the contact count becomes 0.
		editor.putInt("countmsmchatContactos" + idContactos, 0);
		editor.putInt("countmsmchat", settings.getInt("countmsmchat", 0)
				- settings.getInt("countmsmchatContactos" + idContactos, 0));
		editor.commit();
		UserName = settings.getString("tNombre", "N/A");
		iIDUsuarioTaxi = settings.getInt("iIDUsuarioTaxi", 0);
		ImgEmoji = (ImageView) findViewById(R.id.ImgEmoji);
		sendButton = (Button) findViewById(R.id.sendMessageButton);
		messageText = (EditText) findViewById(R.id.message);
		txtNombreAmigo = (TextView) findViewById(R.id.txtNombreAmigo);
		BtnBack = (ImageView) findViewById(R.id.ImgBtnBack);
		// Wires the top menu; it needs settings to be assigned already, which happened above.
		showMenuUtils();
		txtNombreAmigo.setText(NombreAmigo);
		ImgEmoji.setVisibility(View.GONE);
		// Tapping the friend's name acts like back. With the chat flag not set to 1 and no active
		// service the screen just closes. Otherwise the flag is reset to 0 and the map screen is
		// brought to the front. BtnBack and onKeyDown repeat the same rule.
		txtNombreAmigo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (settings.getInt("preferentschatCurrentuser", 0) != 1
						&& settings.getString("iIDService", "0").equals("0")) {
					finish();
				} else {
					SharedPreferences settings = getSharedPreferences("perfil",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("preferentschatCurrentuser", 0);
					editor.commit();
					startActivity(new Intent(App_Chat.this,
							MapUserLocation2.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
									));
					finish();
				}

			}
		});
		BtnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (settings.getInt("preferentschatCurrentuser", 0) != 1
						&& settings.getString("iIDService", "0").equals("0")) {
					finish();
				} else {
					SharedPreferences settings = getSharedPreferences("perfil",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("preferentschatCurrentuser", 0);
					editor.commit();
					startActivity(new Intent(App_Chat.this,
							MapUserLocation2.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
									));
					finish();
				}

			}
		});

		ImgEmoji.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getBaseContext(), "En Desarrollo",
						Toast.LENGTH_SHORT).show();
			}
		});

		// Scrolls to the bottom at once and again after TaskDownScroll's 500 ms delay, so the end
		// of the chat is still in view after the layout changes.
		messageText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TaskDownScroll tarea2 = new TaskDownScroll();
				tarea2.execute();
				scrollViewShowDoum();
			}
		});

		// The editor action only hides the keyboard and reports the action as handled; it does not
		// send the message.
		messageText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						InputMethodManager inputManager = (InputMethodManager) App_Chat.this
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager
								.hideSoftInputFromWindow(
										messageText.getWindowToken(),
										InputMethodManager.RESULT_UNCHANGED_SHOWN);
						return true;
					}
				});

		sendButton.setOnClickListener(new View.OnClickListener() {

			private String getusername(String userName) {

				int control = userName.indexOf(" ");
				return userName.substring(0, control);
			}

			public void onClick(View view) {

				// The raw text is read before the field is cleared at the end of this handler.
				String _msgtext = messageText.getText().toString();
				CharSequence _msmChartext = messageText.getText();
				Calendar c = Calendar.getInstance();
				SimpleDateFormat df3 = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String formattedDate3 = df3.format(c.getTime());

				// Only non-empty text is sent. The server copy goes through changeString, so
				// listed words are masked there.
				if (_msgtext.length() != 0) {
					DataChatMsg.clear();
					DataChatMsg.add(idContactos);
					DataChatMsg.add(changeString(_msgtext));
					DataChatMsg.add(iIDUsuarioTaxi.toString());
					DataChatMsg.add(idAmigo);
					DataChatMsg.add(formattedDate3);
					DataChatMsg.add(UserName);
					// From HONEYCOMB on, execute runs tasks one after another, so the thread pool
					// lets this send run alongside a running fetch.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						UserCreateChatAppTask().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, DataChatMsg);
					} else {
						UserCreateChatAppTask().execute(DataChatMsg);
					}

				}
				messageText.setText("");
				String fechaOra = getHoraFecha(formattedDate3);

				// The new bubble uses the right-hand loading layout (load is true) and is shown at
				// once, before the send task reports back.
				addChild(true, _msmChartext, fechaOra, true, false);
				scrollViewShowDoum();

			}
		});
		// The watcher below controls whether the send button is enabled.
		messageText.addTextChangedListener(onSearchFieldTextChanged);

		/**
		 * Guardando el id del contacto cuyos mensajes se leen
		 */
		SharedPreferences settings = getSharedPreferences(
				"perfil", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor3 = settings.edit();
		// Stores the contact whose messages are on screen under a key separate from
		// ActualidContactos.
		editor3.putString("chatIdContactosCurrent", idContactos);
		editor3.commit();

		scrollView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				quitarTeclado(v);
			}
		});

		/***
		 * Cancela la notificacion de chat pendiente
		 */
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) getSystemService(ns);

		// Notification id 1225 is the one cancelled for chat; onResume cancels it again under a
		// condition.
		nMgr.cancel(1225);
	}

	/**
	 * Wires the chat-list, settings and back icons of the top bar. The unread counter is hidden
	 * here, and CountMsgChatApp in onResume may show it again.
	 */
	public void showMenuUtils() {
		TextView countmsjchatapp = (TextView) findViewById(R.id.countmsm);
		countmsjchatapp.setVisibility(View.GONE);
		ImageView btnChatRoom = (ImageView) findViewById(R.id.ImgBtnChat);
		ImageView btnConfig = (ImageView) findViewById(R.id.ImgConf);
		ImageView btnBackMenu = (ImageView) findViewById(R.id.ImgBackMenu);
		btnChatRoom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// With no active service the plain chat list opens. Otherwise the chat flag is
				// reset and the service variant of the list opens.
				if (settings.getString("iIDService", "0").equals("0")) {
					startActivity(new Intent(App_Chat.this, ChatRoom.class)
							.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
									));
					finish();
				} else {
					SharedPreferences settings = getSharedPreferences("perfil",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("preferentschatCurrentuser", 0);
					editor.commit();
					startActivity(new Intent(App_Chat.this,
							ChatRoomService.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
									));
					finish();
				}

			}
		});
		btnConfig.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				String texto = "";
				SharedPreferences settings = getSharedPreferences(
						"perfil", Context.MODE_PRIVATE);
				// A bVigencia value of "0" shows the plan as free; any other value shows the
				// expiry value stored in dtFechaVigencia.
				if (settings.getString("bVigencia", "0").equals("0")) {
					texto = " Gratuita";
				} else {
					texto = " hasta"
							+ settings.getString(
									"dtFechaVigencia", "0");
				}
				String[] opciones = { "Vigencia:" + texto };
				ArrayAdapter<String> lista_opciones_adapter = new ArrayAdapter<String>(
						App_Chat.this, R.layout.row_contactos_opciones,
						R.id.row_lista_texto, opciones);

				AlertDialog.Builder dialogo_taxi = new AlertDialog.Builder(
						App_Chat.this);
				dialogo_taxi.setTitle("TAXIfácil");
				dialogo_taxi.setAdapter(lista_opciones_adapter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.dismiss();

							}
						});
				AlertDialog dialogo = dialogo_taxi.create();
				// A transparent selector keeps the single information row from showing a highlight
				// when tapped.
				dialogo.getListView().setSelector(android.R.color.transparent);
				dialogo.show();

			}
		});

		btnBackMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The bar's back icon goes to the waiting screen with no active service, or to the
				// map when a service is active.
				if (settings.getString("iIDService", "0").equals("0")) {
					startActivity(new Intent(App_Chat.this,
							WaitingService2.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
									));
					finish();
				} else {
					startActivity(new Intent(App_Chat.this,
							MapUserLocation2.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
									));
					finish();
				}

			}
		});
	}

	/**
	 * Monitorea cada tecla para detectar si es necesario habilitar el boton de
	 * send
	 */
	TextWatcher onSearchFieldTextChanged = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable arg0) {
			// At length 2 or more the button is enabled, and at 0 it is disabled. At length 1 the
			// enabled state is left as it was: typing "a" from empty leaves it disabled, while
			// deleting "ab" down to "a" leaves it enabled. Length 1 also scrolls to the bottom.
			if (arg0.length() > 1) // message has at least 2 characters
			{
				// enable button
				sendButton.setEnabled(true);
			}
			if (arg0.length() == 0) {
				// disable button
				sendButton.setEnabled(false);
			}

			if (arg0.length() == 1) {

				scrollViewShowDoum();
			}
		}

	};

	/**
	 * Waits 500 ms on a background thread, then scrolls on the UI thread. If the sleep is
	 * interrupted it returns false and no scroll happens.
	 */
	private class TaskDownScroll extends AsyncTask<Void, Integer, Boolean> {
		// params, progress, result

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean time = false;
			try {

				Thread.sleep(500);

				time = true;

			} catch (InterruptedException e) {
				time = false;
				e.printStackTrace();
			}
			return time;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result) {
				scrollViewShowDoum();
			}

		}

		@Override
		protected void onCancelled() {

		}

	}

	/**
	 * Reads every stored row for idContactos, rewrites those rows through saveSql and draws only
	 * the last limit of them, with a date header before each new day. For example, 45 rows with a
	 * limit of 20 start at index 25: a "Ver más" row comes first, then rows 25 to 44.
	 */
	private void showHistorySql() {
		int countmsmsql = 0;
		String fechaMsm = "00-00-00", datefechaformat;
		ArrayList<ChatObjectApp> chayHistory = new ArrayList<ChatObjectApp>();
		HandlerSqliteChatApp usdbh = new HandlerSqliteChatApp(this,
				"DBChatApp", null, 1);

		SQLiteDatabase db = usdbh.getWritableDatabase();
		int lenghChat = 0;
		if (db != null) {
			Cursor c = db
					.rawQuery(
							"SELECT i_idContactos,t_mensaje,i_idCreador,i_idContactoAmigo,dt_fechaCreacion,i_idChatApp FROM Chat_App where i_idContactos=?",
							new String[] { idContactos });

			if (c.moveToFirst()) {
				// Recorremos el cursor hasta que no haya más registros
				do {
					countmsmsql++;
					ChatDataApp = new ChatObjectApp();
					ChatDataApp._idContactos = c.getString(0);
					ChatDataApp._mensaje = "" + c.getString(1);
					ChatDataApp._Creador = c.getString(2);
					ChatDataApp._amigo = c.getString(3);
					ChatDataApp._fecha = "" + c.getString(4);
					ChatDataApp._idChatApp = c.getString(5);
					chayHistory.add(ChatDataApp);

				} while (c.moveToNext());
			}
			c.close();
			db.close();

		}

		// Deletes and reinserts the same rows for this contact, in the order the query returned
		// them.
		saveSql(chayHistory);
		CountControlSongMsj = chayHistory.size();
		lenghChat = chayHistory.size();

		// Clears every child first, so repeated loads replace the bubbles instead of adding
		// copies.
		layout.removeAllViews();
		int iniciomsm = 0;
		if (limit < countmsmsql) {
			iniciomsm = countmsmsql - limit;
			String lenghChat2 = "Ver más";
			addChildmore(lenghChat2);
		}

		for (int i = iniciomsm; i < lenghChat; i++) {
			// The first drawn row always gets a header, because "00-00-00" never equals a
			// yyyy-MM-dd value. The header reads day " de " month " de " year, with the month as
			// two digits.
			datefechaformat = getdateFechaformat(chayHistory.get(i)._fecha);
			if (!fechaMsm.equals(datefechaformat)) {
				fechaMsm = datefechaformat;
				addChildfecha(getdateFechaformatDia(chayHistory.get(i)._fecha)
						+ " de "
						+ getdateFechaformatmes(chayHistory.get(i)._fecha)
						+ " de "
						+ getdateFechaformatyear(chayHistory.get(i)._fecha));

			}
			String fechaOra = getHoraFecha(chayHistory.get(i)._fecha);

			// A row is the user's own, and goes on the right, when its creator id equals
			// iIDUsuarioTaxi written as text.
			if (iIDUsuarioTaxi.toString().equals(chayHistory.get(i)._Creador)) {

				addChild(true, chayHistory.get(i)._mensaje, fechaOra, false,
						false);
			} else {
				addChild(false, chayHistory.get(i)._mensaje, fechaOra, false,
						false);
			}
		}

		// Plays the new-message sound only when the count differs from the last one acted on.
		// Going from 12 to 13 rows plays it and scrolls if isDown is set. The first load after
		// opening also differs from the starting 0 unless it is empty.
		if (!CountControlSongMsj.equals(CountControlSongMsj_tem)) {
			CountControlSongMsj_tem = CountControlSongMsj;
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			AssetManager manager = getAssets();
			player = new MediaPlayer();
			try {
				AssetFileDescriptor descriptor = manager
						.openFd("song_new_msj.m4a");
				player.setDataSource(descriptor.getFileDescriptor(),
						descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
				player.prepare();
				player.start();
				player.setOnCompletionListener(this);
			} catch (Exception e) {

			}
			if (isDown) {
				scrollViewShowDoum();

			}
		}

	}

	@Override
	protected void onPause() {
		// Cancels the running fetch so its result is not applied while paused, and marks chat mode
		// off in the preferences.
		super.onPause();
		if (asyncTaskGetMsj != null) asyncTaskGetMsj.cancel(true);

		SharedPreferences.Editor editor = getSharedPreferences("perfil",
				Context.MODE_PRIVATE).edit();
		editor.putString("ModeApp_Chat", "ModeApp_ChatOFF");
		editor.commit();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The orientation stays pinned until OnGetMsjChatApp calls DesbloquearPantalla.
		BloqearPantalla();
		isDown = true;
		// On the first resume the local history is skipped and the fetch gets the flag true. On
		// later resumes the stored rows are drawn first and the fetch gets false.
		if (CONTROL_LOADER == 0) {
			CONTROL_LOADER_BOOLEAN = true;
			CONTROL_LOADER++;
		} else {
			CONTROL_LOADER_BOOLEAN = false;
			showHistorySql();
		}
		GetChatApp(CONTROL_LOADER_BOOLEAN);
		scrollViewShowDoum();
		SharedPreferences settings = getSharedPreferences(
				"perfil", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("tNombreActividad", "App_Chat");
		editor.putString("ModeApp_Chat", "ModeApp_ChatON");
		editor.commit();

		// The default passed is idContactos, so a missing key also counts as a match and the
		// notification is cancelled.
		if (idContactos.equals(settings.getString("ActualidContactos",
				idContactos))) {
			// Notification
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nMgr = (NotificationManager) getSystemService(ns);

			nMgr.cancel(1225);
		}
		CountMsgChatApp();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Reads the list that GlobalV holds for the fetch. Element 0 is a status entry: if its
	 * _bitError is not 1 it is removed, and the rest are saved and drawn as messages. The "Ver
	 * más" row appears when GlobalV's total count exceeds limit, and every returned row is drawn.
	 * Whatever the status, the loader flag is cleared and the orientation is released.
	 */
	@Override
	public void OnGetMsjChatApp() {

		int countmsmapp;
		int lenghChat = 0;
		String fechaMsm = "00-00-00", datefechaformat;

		ArrayList<ChatObjectApp> chayHistory = global.get_chatmsjApp();
		if (chayHistory.get(0)._bitError != 1) {
			countmsmapp = global.get_countmsmapp();

			chayHistory.remove(0);
			saveSql(chayHistory);
			CountControlSongMsj = chayHistory.size();
			lenghChat = chayHistory.size();
			layout.removeAllViews();
			if (limit < countmsmapp) {
				int iniciomsm = countmsmapp - limit;

				addChildmoreTASK("Ver más");

			}

			for (int i = 0; i < lenghChat; i++) {
				datefechaformat = getdateFechaformat(chayHistory.get(i)._fecha);

				if (!fechaMsm.equals(datefechaformat)) {
					fechaMsm = datefechaformat;
					addChildfecha(getdateFechaformatDia(chayHistory.get(i)._fecha)
							+ " de "
							+ getdateFechaformatmes(chayHistory.get(i)._fecha)
							+ " de "
							+ getdateFechaformatyear(chayHistory.get(i)._fecha));

				}
				String fechaOra = getHoraFecha(chayHistory.get(i)._fecha);

				if (iIDUsuarioTaxi.toString().equals(
						chayHistory.get(i)._Creador)) {

					addChild(true, chayHistory.get(i)._mensaje, fechaOra,
							false, false);
				} else {
					addChild(false, chayHistory.get(i)._mensaje, fechaOra,
							false, false);
				}
			}

			// Unlike showHistorySql, a changed count here only scrolls; no sound is played.
			if (!CountControlSongMsj.equals(CountControlSongMsj_tem)) {
				CountControlSongMsj_tem = CountControlSongMsj;
				if (isDown) {
					scrollViewShowDoum();

				}
			}
		}
		CONTROL_LOADER_BOOLEAN = false;

		DesbloquearPantalla();
	}

	/**
	 * Replaces all stored rows for the current contact with the given list. Each row is written
	 * under idContactos whatever its own _idContactos field holds, and an empty list just clears
	 * that contact's rows.
	 */
	private void saveSql(ArrayList<ChatObjectApp> chayHistory) {
		HandlerSqliteChatApp usdbh = new HandlerSqliteChatApp(this,
				"DBChatApp", null, 1);
		SQLiteDatabase db = usdbh.getWritableDatabase();
		if (db != null) {
			db.execSQL("DELETE FROM Chat_App where i_idContactos=?",
					new Object[] { idContactos });
			for (int i = 0; i < chayHistory.size(); i++) {
				ContentValues nuevoRegistro = new ContentValues();
				nuevoRegistro.put("i_idChatApp", chayHistory.get(i)._idChatApp);
				nuevoRegistro.put("i_idContactos", idContactos);
				nuevoRegistro.put("t_mensaje", chayHistory.get(i)._mensaje);
				nuevoRegistro.put("i_idCreador", chayHistory.get(i)._Creador);
				nuevoRegistro.put("i_idContactoAmigo", chayHistory.get(i)._amigo);
				nuevoRegistro.put("dt_fechaCreacion", chayHistory.get(i)._fecha);
				db.insert("Chat_App", null, nuevoRegistro);
			}
			db.close();
		}
	}

	@Override
	public void OnCreateChatAppMsg() {
		Integer _userAutenticado = 0;
		// A result of 0 from GlobalV starts a refetch with the current loader flag, so the sent
		// message comes back in the redrawn list.
		_userAutenticado = global.get_userResulChatCreateMsgApp();

		if (_userAutenticado == 0) {
			GetChatApp(CONTROL_LOADER_BOOLEAN);
		}
	}

	private UserCreateChatMsgAppTask UserCreateChatAppTask() {

		// A new task is built for each send because an AsyncTask instance can only be executed
		// once.
		return new UserCreateChatMsgAppTask(this, App_Chat.this, pDialog, false);
	}

	private GetMsjChatApp asyncTaskGetMsj;

	private GetMsjChatApp GetMsjChatAppTask(boolean CONTROL_LOADER_BOOLEAN22) {
		// Keeps the reference to the latest fetch so onPause can cancel it.
		return asyncTaskGetMsj = new GetMsjChatApp(this, App_Chat.this, pDialog, CONTROL_LOADER_BOOLEAN22);
	}

	@SuppressWarnings("unused")
	private GetMsjChatAppSql GetMsjChatAppTaskSql() {
		return new GetMsjChatAppSql(this, App_Chat.this, pDialog, false);
	}

	public void GetChatApp(boolean CONTROL_LOADER_BOOLEAN22) {

		// Rebuilds the parameter list on every call, so a raised limit takes effect in the next
		// fetch.
		DataidContactosChat.clear();
		DataidContactosChat.add(idContactos);
		DataidContactosChat.add("" + limit);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			GetMsjChatAppTask(CONTROL_LOADER_BOOLEAN22).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, DataidContactosChat);
		} else {
			GetMsjChatAppTask(CONTROL_LOADER_BOOLEAN22).execute(
					DataidContactosChat);
		}
	}

	private void quitarTeclado(View v) {
		InputMethodManager teclado = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		teclado.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Picks the layout with this precedence: msmsistem, then load, then right, then the left
	 * layout. Tapping the message text hides the keyboard and speaks it.
	 */
	private void addChild(boolean right, final CharSequence _msmChartext,
			String _fecha, boolean load, boolean msmsistem) {
		LayoutInflater inflater = LayoutInflater.from(this);
		int id = R.layout.left_layout_chat_app;

		if (right) {
			id = R.layout.ringh_layout_chat_app;
		}

		if (load) {
			id = R.layout.ringh_layout_chat_app_load;
		}

		if (msmsistem) {
			id = R.layout.center_layout;
		}

		final LinearLayout linearLayout = (LinearLayout) inflater.inflate(id,
				null, false);
		final TextView textMensaje = (TextView) linearLayout
				.findViewById(R.id.textMensaje);
		TextView textFehca = (TextView) linearLayout
				.findViewById(R.id.txtfecha);
		textMensaje.setText(_msmChartext);
		textFehca.setText(_fecha);
		textMensaje.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				quitarTeclado(v);
				playtext(_msmChartext);

			}
		});

		// If a layout lacks the playmsm or fondomsm views, findViewById returns null and the
		// resulting exception is caught, so the bubble is still added.
		try {
			ImageView song = (ImageView) linearLayout
					.findViewById(R.id.playmsm);
			song.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					quitarTeclado(v);
					playtext(_msmChartext);

				}
			});

			LinearLayout msmLayout = (LinearLayout) linearLayout
					.findViewById(R.id.fondomsm);

			msmLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					playtext(_msmChartext);
				}
			});

		} catch (Exception e) {

		}

		layout.addView(linearLayout);
	}

	public void scrollViewShowDoum() {
		// Posting defers the scroll until after pending layout, so it reaches children that were
		// just added.
		scrollView.post(new Runnable() {

			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	private void addChildfecha(CharSequence _msmChartext) {
		LayoutInflater inflater = LayoutInflater.from(this);
		int id = R.layout.center_layout_fecha;

		LinearLayout linearLayout = (LinearLayout) inflater.inflate(id, null,
				false);
		TextView textMensaje = (TextView) linearLayout
				.findViewById(R.id.textMensaje);

		textMensaje.setText(_msmChartext);

		layout.addView(linearLayout);
	}

	/**
	 * This "Ver más" variant raises limit by 20 and refetches from the server; OnGetMsjChatApp
	 * then redraws everything. A long press only turns the label red.
	 */
	private void addChildmoreTASK(CharSequence _msmChartext) {
		LayoutInflater inflater = LayoutInflater.from(this);
		int id = R.layout.moremsm_layoud;

		final LinearLayout linearLayout = (LinearLayout) inflater.inflate(id,
				null, false);
		final TextView textMensaje = (TextView) linearLayout
				.findViewById(R.id.textMensaje);

		textMensaje.setText(_msmChartext);
		textMensaje.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isDown = false;
				textMensaje.setText("Cargando");
				limit += 20;
				GetChatApp(CONTROL_LOADER_BOOLEAN);

			}
		});
		textMensaje.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				textMensaje.setBackgroundColor(Color.RED);

				return true;
			}
		});
		layout.addView(linearLayout);
	}

	/**
	 * This "Ver más" variant raises limit by 20 and redraws from the local table through
	 * showHistorySql.
	 */
	private void addChildmore(CharSequence _msmChartext) {
		LayoutInflater inflater = LayoutInflater.from(this);
		int id = R.layout.moremsm_layoud;

		final LinearLayout linearLayout = (LinearLayout) inflater.inflate(id,
				null, false);
		final TextView textMensaje = (TextView) linearLayout
				.findViewById(R.id.textMensaje);

		textMensaje.setText(_msmChartext);
		textMensaje.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isDown = false;
				textMensaje.setText("Cargando");
				limit += 20;
				showHistorySql();
			}
		});
		layout.addView(linearLayout);
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		// Each playback builds its own player, so it is released once the sound finishes.
		arg0.release();
	}

	/**
	 * Builds "hour:minute am/pm" from a "yyyy-MM-dd HH:mm:ss" value. Hour 14 and minute 05 give
	 * "2:05 pm", while hour 09 keeps its zero: "09:05 am".
	 */
	public String getHoraFecha(String fecha) {
		return getHoraFormat(getdateFechaformatora(fecha)) + ":"
				+ getdateFechaformatminutos(fecha) + " "
				+ getAmPmHora(getdateFechaformatora(fecha));
	}

	/**
	 * This helper and the four after it parse the same "yyyy-MM-dd HH:mm:ss" pattern and reformat
	 * one part. Input in any other form fails to parse.
	 */
	public String getdateFechaformat(String fecha) {
		Date date = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			date = format.parse(fecha);
		} catch (Exception e) {
			date = null;
			e.printStackTrace();
		}
		SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(date);
		return formatdate.format(date.getTime());

	}

	public String getdateFechaformatDia(String fecha) {
		Date date = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			date = format.parse(fecha);
		} catch (Exception e) {
			date = null;
			e.printStackTrace();
		}
		SimpleDateFormat formatdate = new SimpleDateFormat("dd");
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(date);
		return formatdate.format(date.getTime());

	}

	public String getdateFechaformatmes(String fecha) {
		Date date = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			date = format.parse(fecha);
		} catch (Exception e) {
			date = null;
			e.printStackTrace();
		}
		SimpleDateFormat formatdate = new SimpleDateFormat("MM");
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(date);
		return formatdate.format(date.getTime());

	}

	public String getdateFechaformatyear(String fecha) {
		Date date = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			date = format.parse(fecha);
		} catch (Exception e) {
			date = null;
			e.printStackTrace();
		}
		SimpleDateFormat formatyear = new SimpleDateFormat("yyyy");
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(date);
		return formatyear.format(date.getTime());

	}

	public String getdateFechaformatora(String fecha) {
		Date date = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			date = format.parse(fecha);
		} catch (Exception e) {
			date = null;
			e.printStackTrace();
		}
		SimpleDateFormat formatyear = new SimpleDateFormat("HH");
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(date);
		return formatyear.format(date.getTime());

	}

	public String getdateFechaformatminutos(String fecha) {
		Date date = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			date = format.parse(fecha);
		} catch (Exception e) {
			date = null;
			e.printStackTrace();
		}
		SimpleDateFormat formatyear = new SimpleDateFormat("mm");
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(date);
		return formatyear.format(date.getTime());

	}

	/**
	 * Hours 0 to 11 give "am", 12 to 23 give "pm", and any larger value gives "am".
	 */
	public String getAmPmHora(String date) {
		String hora = "";
		if (Integer.parseInt(date) <= 11) {
			hora = "am";
		} else {
			if (Integer.parseInt(date) <= 23) {
				hora = "pm";
			} else {
				hora = "am";
			}
		}
		return hora;
	}

	/**
	 * Maps "13" to "23" onto "1" to "11" and "24" onto "12". Every other value is returned
	 * unchanged, so "00", "09" and "12" keep their two digits.
	 */
	public String getHoraFormat(String hora) {
		if (hora.equals("13")) {
			hora = "1";
		}
		if (hora.equals("14")) {
			hora = "2";
		}
		if (hora.equals("15")) {
			hora = "3";
		}
		if (hora.equals("16")) {
			hora = "4";
		}
		if (hora.equals("17")) {
			hora = "5";
		}
		if (hora.equals("18")) {
			hora = "6";
		}
		if (hora.equals("19")) {
			hora = "7";
		}
		if (hora.equals("20")) {
			hora = "8";
		}
		if (hora.equals("21")) {
			hora = "9";
		}

		if (hora.equals("22")) {
			hora = "10";
		}
		if (hora.equals("23")) {
			hora = "11";
		}
		if (hora.equals("24")) {
			hora = "12";
		}

		return hora;
	}

	/**
	 * Maps two-digit month numbers "01" to "12" to Spanish month names; any other text is returned
	 * unchanged.
	 */
	public String getMesFormat(String mes) {
		if (mes.equals("01")) {
			mes = "enero";
		}
		if (mes.equals("02")) {
			mes = "febrero";
		}
		if (mes.equals("03")) {
			mes = "marzo";
		}
		if (mes.equals("04")) {
			mes = "abril";
		}
		if (mes.equals("05")) {
			mes = "mayo";
		}
		if (mes.equals("06")) {
			mes = "junio";
		}
		if (mes.equals("07")) {
			mes = "julio";
		}
		if (mes.equals("08")) {
			mes = "agosto";
		}
		if (mes.equals("09")) {
			mes = "septiembre";
		}
		if (mes.equals("10")) {
			mes = "octubre";
		}
		if (mes.equals("11")) {
			mes = "noviembre";
		}
		if (mes.equals("12")) {
			mes = "diciembre";
		}
		return mes;
	}

	private void playtext(CharSequence _msmChartext) {
		talk_address(_msmChartext.toString());
	}

	private void talk_address(String _userAddress) {

		// QUEUE_FLUSH drops whatever is being spoken, so tapping another bubble interrupts the
		// current one.
		tts.speak(_userAddress, TextToSpeech.QUEUE_FLUSH, null);

	}

	@Override
	public void onInit(int status) {

		if (status == TextToSpeech.SUCCESS) {

			// Uses the device's default locale for speech.
			int result = tts.setLanguage(Locale.getDefault());
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
			}

		}

	}

	/**
	 * Muestra el contador de mensajes de chat pendientes
	 */
	private void CountMsgChatApp() {
		// Shows the total unread chat count kept in the preferences; a value of 0 hides the
		// counter.
		SharedPreferences settings = getSharedPreferences(
				"perfil", Context.MODE_PRIVATE);

		TextView countmsjchatapp = (TextView) findViewById(R.id.countmsm);
		Integer countmsj = settings.getInt("countmsmchat", 0);
		if (settings.getInt("countmsmchat", 0) == 0) {
			countmsjchatapp.setText("");
			countmsjchatapp.setVisibility(View.GONE);
		} else {
			countmsjchatapp.setVisibility(View.VISIBLE);
			countmsjchatapp.setText(countmsj.toString());
		}

	}

	public void BloqearPantalla() {
		// The side the screen faces is pinned. DesbloquearPantalla switches back to USER once a
		// fetch completes.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Both branches set USER. An orientation that is neither landscape nor portrait leaves the
	 * current request as it is.
	 */
	public void DesbloquearPantalla() {

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the shared engine and releases it before the activity is torn down.
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}

		super.onDestroy();
	}

	/**
	 * Masks only the all-lowercase and all-uppercase forms listed, so "Perra" passes unchanged.
	 * Matches inside longer words are masked as well.
	 */
	public String changeString(String msm) {
		String text = "";
		text = msm.replace("puto", "****");
		text = text.replace("PUTO", "****");
		text = text.replace("PUTA", "****");
		text = text.replace("puta", "****");
		text = text.replace("zorra", "****");
		text = text.replace("ZORRA", "****");
		text = text.replace("PERRA", "****");
		text = text.replace("perra", "****");
		return text;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back follows the same rule as the name and back icon. Because false is returned for
		// every key, the system's default handling still runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (settings.getInt("preferentschatCurrentuser", 0) != 1
					&& settings.getString("iIDService", "0").equals("0")) {
				finish();
			} else {
				SharedPreferences settings = getSharedPreferences("perfil",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("preferentschatCurrentuser", 0);
				editor.commit();
				startActivity(new Intent(App_Chat.this, MapUserLocation2.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
						));
				finish();
			}
		}
		return false;
	}

}
