/*
 * Shows the chat for one service. It reads the service id, driver name, client app version and
 * driver id from the "perfil" preferences. Typed text goes to the server through
 * UserCreateChatMsgTask, and the history is fetched through GetMsjChatService, on every resume and
 * after each successful send. Both tasks report back through OnCreateChatMsg and OnGetMsjService,
 * which read their results from the shared GlobalV application object. OnGetMsjService redraws
 * every bubble and plays an alert sound when the message count changes. The "ChatMode" preference
 * is On while the screen is visible and Off after onPause.
 */
package lorralor.MainPackage;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import lorralor.AsyncTask.GetMsjChatService;
import lorralor.AsyncTask.UserCreateChatMsgTask;
import lorralor.DataModel.ChatObject;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.UrlControl;
import lorralor.Interface.OnCreateChatMsg;
import lorralor.Interface.OnGetMsjService;

public class Chat extends Activity implements OnCreateChatMsg,OnGetMsjService,OnCompletionListener{

	/**
	 * Application object where the async tasks leave their results. The two callbacks read those
	 * results back from it.
	 */
	GlobalV global;
	private ArrayList<String> DataidServiceChat;
    private ArrayList<String> DataChatMsg;
	private String strPath;
	private String strJson;
	private String tTiempoEstimado;
	private Integer idConductor; 
	private Integer iIDService;
	private String NombreConductor="";
    private String t_NumTelConductor;
    private String taxiPlaca="";
    
	private ViewGroup layout;
    private ScrollView scrollView;
    
    private MediaPlayer player;
    private String tFotoConductor;
    private String t_appv;
    
    private String tNombreConductor="";
    private String tClaveUsuario="";
    
    private Button sendButton;//btnSend
    private EditText messageText;
    
    ImageView imagevDriverPicture;
    ImageView imagevTaxiPicture;
    private String tFotoTaxi;
    
    Uri imageUriDriverRate;
    /**
     * Holds the message count from the latest fetch, while the _tem field holds the count at the
     * last alert. The sound plays only when the two differ.
     */
    private Integer CountControlSongMsj = 0;
    private Integer CountControlSongMsj_tem = 0;
    /**
     * Set to 1 in onResume and to 2 in onPause and onDestroy.
     */
    private Integer controlShowMSJ=0;
    
    ProgressDialog pDialog;
    UrlControl _UrlControl;
    SharedPreferences settings;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.messaging_screen);
		
		
		layout = (ViewGroup) findViewById(R.id.conten);
		scrollView = (ScrollView) findViewById(R.id.scrollViewmsj);
		
		// Mode 0 opens the shared "perfil" file privately. The same file supplies the service and
		// driver values and receives the ChatMode flag.
		settings = getSharedPreferences("perfil", 0);
		
		

		global = (GlobalV)getApplication();	
		sendButton = (Button) findViewById(R.id.sendMessageButton);
		messageText = (EditText) findViewById(R.id.message);
    	
		DataChatMsg = new ArrayList<String>();
		DataidServiceChat = new ArrayList<String>();
		
    	pDialog = new ProgressDialog(this);
    	pDialog.setMessage("Cargando");
    	
    	
    	getIntent().getExtras();
    			
		// Falls back to 0 when no service id is stored. A stored value that is not numeric makes
		// parseInt throw here.
		iIDService =  Integer.parseInt(settings.getString("iIDService", "0"));        
        NombreConductor =  settings.getString("tNombre", "Conductor");
        t_appv = settings.getString("t_appv", "N/A");
        idConductor =  settings.getInt("iIDConductor", 0);

	    // bouton desactivé en attendant qu un message soit tapé
		sendButton.setEnabled(false);
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String _msgtext = messageText.getText().toString();
				if (_msgtext.length() != 0) {
					
					// The shared list is cleared so only this message's fields are sent. The task
					// receives them in this order: service id, text, driver name, driver id.
					DataChatMsg.clear();
					
					DataChatMsg.add(iIDService.toString());
					DataChatMsg.add(_msgtext);
					DataChatMsg.add(NombreConductor);
					DataChatMsg.add(idConductor.toString());
	
					// From API 11 the pool executor lets this task run alongside the history fetch
					// instead of queuing behind it on the serial default executor.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						UserCreateChatMsgTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,DataChatMsg);
					}else {
						UserCreateChatMsgTask().execute(DataChatMsg);
					}
				}
				messageText.setText("");
				quitarTeclado(v);
				// Shows the text at once as a right-side pending bubble (ringh_layout_load). The
				// next history redraw removes every view and rebuilds the list from server data.
				addChild(true, _msgtext, true,false);
				
				scrollViewShowDoum();
			}
		});
		messageText.addTextChangedListener(onSearchFieldTextChanged);
		
		
		
		// commit writes synchronously, so other screens reading "Chat" and ChatMode On see the
		// values immediately.
		SharedPreferences settings_message = getSharedPreferences("perfil", 0);
        SharedPreferences.Editor editor = settings_message.edit();
        editor.putString("tNombreActividad", "Chat");
        editor.putString("ChatMode", "On");
        editor.commit();
        
        // For "N/A" (no stored version) and the listed older client versions, the screen shows a
        // centered system notice and disables both input and send.
        if(t_appv.equals("N/A")||t_appv.equals("IOS-2.0")||t_appv.equals("IOS-2.1")||t_appv.equals("IOS-2.2")||t_appv.equals("AND-2.2")||t_appv.equals("AND-2.1")||t_appv.equals("AND-2.0")){
        	
        	addChild(true, "El usuario no cuenta con una versión con chat disponible, por favor "
        			+ "recomiendale que instale la última versión.", false,true);
        	messageText.setEnabled(false);
        	sendButton.setEnabled(false);
        }
		
		
		
	}

	
	TextWatcher onSearchFieldTextChanged = new TextWatcher() {
        
		@Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
         
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
         
        @Override
        public void afterTextChanged(Editable arg0) {
             
            // A length above 1 enables send and a length of 0 disables it, while a length of
            // exactly 1 keeps the current state. Typing the first character leaves send disabled;
            // deleting from two characters down to one leaves it enabled.
            if (arg0.length() > 1) {
                // if the message has more than one character enable the button
            	sendButton.setEnabled(true);
            }
            if (arg0.length() == 0) {
                // if the message is empty disable the button
            	sendButton.setEnabled(false);
            }
        }
    };
    
	int notificationID = 1; 
	@Override
	protected void onResume() {
		super.onResume();
		controlShowMSJ = 1;
		scrollViewShowDoum();
		
		// Refetches the history on every return to the screen, so messages received while paused
		// appear.
		GetMsjChatService();
		
		SharedPreferences settings_message = getSharedPreferences("perfil", 0);
        SharedPreferences.Editor editor = settings_message.edit();
        editor.putString("ChatMode", "On");
        editor.commit();
        // Get instance of the NotificationManager service
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) getSystemService(ns);
        // Cancel the notification with id 1105
        nMgr.cancel(1105);
 
	}
	
	public void scrollViewShowDoum(){
		// Posting delays the scroll until pending layout has run, so fullScroll measures the newly
		// added bubbles instead of the old content height.
		scrollView.post(new Runnable() {
        	@Override
        	public void run() {
        		scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        	}
        });
	}
	
	@Override
	public void onPause(){
		super.onPause();
		controlShowMSJ = 2;
		// Cancels the last started history fetch and interrupts it if it is running. The field
		// holds only the most recent task.
		if (asyncTaskGetMsj != null) asyncTaskGetMsj.cancel(true);
		SharedPreferences settings_message = getSharedPreferences("perfil", 0);
        SharedPreferences.Editor editor = settings_message.edit();
        editor.putString("ChatMode", "Off");
        editor.commit();

	}
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		controlShowMSJ = 2;
	}
	
	/*TAXIFÁCIL - OBTENER MENSAJES DEL CHAT DEL SERVICIO*/
	public void GetMsjChatService(){
		
		
		// Reuses the shared list, cleared so the fetch task receives exactly one element: the
		// service id.
		DataidServiceChat.clear();
		DataidServiceChat.add(iIDService.toString());
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			GetMsjChatServiceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,DataidServiceChat);
		}else {
			GetMsjChatServiceTask().execute(DataidServiceChat);
		}
	}
	
	
	private void quitarTeclado(View v) {
		InputMethodManager teclado = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		teclado.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	
	private UserCreateChatMsgTask UserCreateChatMsgTask(){
		// Builds a fresh task per send because an AsyncTask instance can be executed only once.
		return new UserCreateChatMsgTask(this,this,pDialog,false);
	}
	
	private GetMsjChatService asyncTaskGetMsj;

	private GetMsjChatService GetMsjChatServiceTask(){
		// Keeps the new task in asyncTaskGetMsj so onPause can cancel it.
		return asyncTaskGetMsj = new GetMsjChatService(this,this,pDialog,false);
	}

	@Override
	public void OnCreateChatMsg() {
		
		// A result of 0 from GlobalV means the send succeeded and the history is reloaded. Any
		// other value leaves the screen as it is.
		final Integer errorFlag = 0;
		Integer errorBit = global.get_userResulChatCreateMsg();
		
		if(errorBit.intValue()==errorFlag){
			GetMsjChatService();
		}
	
	}


	@Override
	public void OnGetMsjService() {
		// The first element is a status entry. A _bitError of 1 means the fetch failed and nothing
		// is redrawn; otherwise the status entry is removed and the rest are messages.
		ArrayList<ChatObject> _chayHistory = global.get_chatmsj();
		
		if(_chayHistory.get(0)._bitError!=1){
			
			/*TAXIFÁCIL - DESGLOSAR MSJ(S) DEL CHAT*/
			_chayHistory.remove(0); 
			
			CountControlSongMsj = _chayHistory.size();
			
			// Example: with three messages after an alert at two, the counts 3 and 2 differ, so
			// the sound plays and _tem becomes 3. A later fetch of three plays nothing. A first
			// fetch of zero equals the initial 0 and stays silent.
			int lenghChat = _chayHistory.size();
			layout.removeAllViews();
			
			for (int i=0;i<lenghChat;i++){
				Log.d("Mensaje", "Creado por"+_chayHistory.get(i)._Creador+" mensaje:"+_chayHistory.get(i)._mensaje);
				// Sender is matched by name only. Messages whose creator equals the driver's
				// stored name go right; all others go left.
				if(NombreConductor.equals(_chayHistory.get(i)._Creador)){
					addChild(true, _chayHistory.get(i)._mensaje, false,false);
				}else{
					addChild(false, _chayHistory.get(i)._mensaje, false,false);
				}
				
			}
			
			if(!CountControlSongMsj.equals(CountControlSongMsj_tem)){
				CountControlSongMsj_tem = CountControlSongMsj;
				// Lets the hardware volume keys adjust the music stream the alert plays on.
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				
				final AssetManager manager = getAssets();
	            player = new MediaPlayer();
					try{
						 
						// Any failure opening, preparing or starting the asset is swallowed by the
						// empty catch, so the only effect is a missing sound.
						final AssetFileDescriptor descriptor = manager.openFd("song_new_msj.m4a");
						 
					player.setDataSource(descriptor.getFileDescriptor(),
							descriptor.getStartOffset(),
							descriptor.getLength());
					// Closing the descriptor is fine here because setDataSource has already taken
					// the file descriptor and range.
					descriptor.close();
					 
					player.prepare();
	
					player.start();
	
					// onCompletion stops and frees this player once the alert finishes.
					player.setOnCompletionListener(this);
				}
				catch (Exception e) { }
				
				scrollViewShowDoum();
			}
			
			return;
		}
		
		
	}
	
	/**
	 * Picks the layout with later checks overriding earlier ones: system notice, then pending,
	 * then right, then left. Example: addChild(true, text, true, false) inflates
	 * ringh_layout_load.
	 */
	private void addChild(boolean right, String textMessage, boolean Load,boolean sistemMSj) {
		LayoutInflater inflater = LayoutInflater.from(this);
        int id = R.layout.left_layout;
        if(right){
			id = R.layout.ringh_layout;
		}
        if(Load){
        	id = R.layout.ringh_layout_load;
        }
        if(sistemMSj){
        	id = R.layout.center_layout;
        }
        // Inflated without a parent, then appended to the message container below.
        LinearLayout blockLayout = (LinearLayout) inflater.inflate(id, null, false);

        TextView textView = (TextView) blockLayout.findViewById(R.id.textMensaje);
        
        textView.setText(textMessage);

        layout.addView(blockLayout);
        
    }
	
	@Override
	public void onBackPressed() {
	    // Back button disabled on purpose

	}

	@Override
    public void onCompletion(final MediaPlayer mp) {
		
        
        player.stop();
        mp.release();
		
    }
 
}
