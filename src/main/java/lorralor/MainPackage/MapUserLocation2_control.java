/*
 * Hosts two tabs that receive the same extras copied from the "perfil" preferences: the service
 * view (MapUserLocation2) first and Chat second. A static TextToSpeech engine is created in
 * onCreate, exposed through getmTTS and shut down in onDestroy. onResume opens the chat tab when
 * the NewMsj preference is "On", then resets it to "Off".
 */
package lorralor.MainPackage;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import java.util.Locale;

import lorralor.DataModel.GlobalV;
import lorralor.MapsPackage.MapUserLocation2;

@SuppressWarnings("deprecation")
public class MapUserLocation2_control extends TabActivity implements OnInitListener{

	private TabHost tabs;
    private String iIDService = "";
    private String userAddress = "";
    private String tClaveUsuario = "";
    private String tNombreUsuario = "";
    private String fRateUser = "";
    private String tvale = "";
    private String tplanilla = "";
    private Integer iIDTaxi;
    
    // Text to speech
    
    private static TextToSpeech tts;
    
    private GlobalV global;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_user_location_2_control);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		global = (GlobalV)getApplication();
		this.tabs  = getTabHost();
		SharedPreferences settings = getSharedPreferences("perfil", 0);
        
				
        iIDService = settings.getString("iIDService", "");
		// Read with getInt, unlike the other values, which are strings. It defaults to 0.
		iIDTaxi = settings.getInt("iIDTaxi", 0);
		userAddress = settings.getString("userAddress", "");
		tClaveUsuario = settings.getString("tClaveUsuario", "");
		tNombreUsuario = settings.getString("tNombreUsuario", "");
		fRateUser = settings.getString("fRateUser", "");
		tvale = settings.getString("tvale", "");
		tplanilla = settings.getString("tplanilla", "");
		
		Intent intent = new Intent()
			       .setClass(this, MapUserLocation2.class)
			       .putExtra("iIDService", iIDService)
				   .putExtra("iIDTaxi", iIDTaxi)
				   .putExtra("userAddress", userAddress)
				   .putExtra("tClaveUsuario", tClaveUsuario)
				   .putExtra("tNombreUsuario", tNombreUsuario)
				   .putExtra("fRateUser", fRateUser)
				   .putExtra("tvale", tvale)
				   .putExtra("tplanilla", tplanilla);
		// Html.fromHtml turns "<br />" into a line break, so the tab label shows on two lines.
		View tabview_threed = createTabView(this, "información"+Html.fromHtml("<br />")+"Servicio");
		
		// Added first, so this is tab index 0. onResume's setCurrentTab(1) depends on Chat being
		// added second.
		TabSpec tabThreeDimensional = tabs.newTabSpec("Informacion").setIndicator(tabview_threed).setContent(intent);
			tabs.addTab(tabThreeDimensional);
			

		intent = new Intent()
			       .setClass(this, Chat.class)
			       .putExtra("iIDService", iIDService)
				   .putExtra("iIDTaxi", iIDTaxi)
				   .putExtra("userAddress", userAddress)
				   .putExtra("tClaveUsuario", tClaveUsuario)
				   .putExtra("tNombreUsuario", tNombreUsuario)
				   .putExtra("fRateUser", fRateUser)
				   .putExtra("tvale", tvale)
				   .putExtra("tplanilla", tplanilla);
		View tabview_threed_chat = createTabView(this, "TAXIfácil"+Html.fromHtml("<br />")+"Chat");
		TabSpec tabThreeDimensional_chat = tabs.newTabSpec("Chat").setIndicator(tabview_threed_chat).setContent(intent);
			tabs.addTab(tabThreeDimensional_chat);
			
		// Text to speech
			try {
	            // Engine setup is asynchronous. Its outcome arrives in onInit, which this activity
	            // receives as the listener.
	            tts = new TextToSpeech(this, this);
			} catch (Exception e) {
	             Log.d("tts ",""+e);
	        }
			
	}
	
	private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_custom_detalis, null, false);
        TextView tv = (TextView) view.findViewById(R.id.tabTitleText);
        tv.setText(text);      
        return view;
    }
	
	@Override
	protected void onResume(){
		super.onResume();
		SharedPreferences settings = getSharedPreferences("perfil", 0);
        String NewMensaje = settings.getString("NewMsj", "Off");
		
		if(NewMensaje.equals("On")){
			// Example: a stored NewMsj of "On" selects the Chat tab and stores "Off", so later
			// resumes keep whichever tab is current.
			tabs.setCurrentTab(1);
			SharedPreferences.Editor editor = settings.edit();
	        editor.putString("NewMsj", "Off");
	        editor.commit();
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Frees the speech engine and the activity the static field holds.
		if (tts != null) {
			tts.shutdown();
			tts = null;
		}
		
		this.finish();
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
            // Uses the device's default locale. A missing or unsupported language is only logged
            // and the engine is kept.
            int result = tts.setLanguage(Locale.getDefault());
 
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            }
 
        } else {
            Log.e("TTS", "Initilization Failed!");
        }
	}
	
	/**
	 * Callers must handle null, which is returned before creation, after destroy or when
	 * construction failed.
	 */
	public static TextToSpeech getmTTS() {
        return tts;
    }
}
