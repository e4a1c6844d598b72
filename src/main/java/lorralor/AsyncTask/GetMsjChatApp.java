/*
 * Fetches a contact's app chat messages from the middleware over HTTP GET on a background thread
 * and parses the JSON reply into ChatObjectApp items. doInBackground retries the download and then
 * parses it. It returns a list whose first element is a status header carrying _bitError and whose
 * later elements are the messages. onPostExecute runs on the UI thread, stores the list in the
 * GlobalV application object and then notifies the OnGetMsjChatApp listener; the server's message
 * count goes to GlobalV during parsing.
 */
package lorralor.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import lorralor.DataManager.HttpRequest;
import lorralor.DataModel.ChatObjectApp;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.UrlControl;
import lorralor.Interface.OnGetMsjChatApp;

public class GetMsjChatApp extends AsyncTask<ArrayList<String>, Void, ArrayList<ChatObjectApp>>{
	
	private Activity activity;
	private OnGetMsjChatApp recallActivity;
	private ProgressDialog dialogoProgreso;
	/**
	 * When false, neither onPreExecute nor onPostExecute touches the dialog.
	 */
	boolean isShow;
	private String strJson;
	private String strPath;
	private GlobalV global;
	UrlControl _UrlControl;
	private String URLMiddlewares;
	
	public GetMsjChatApp(Activity activity, OnGetMsjChatApp _recallActivity, ProgressDialog _dialogoProgreso, boolean _Show){	
		this.activity = activity;
		this.recallActivity = _recallActivity;
		this.dialogoProgreso = _dialogoProgreso;
		this.isShow=_Show; 
		global=(GlobalV) activity.getApplication();
		_UrlControl = new UrlControl();
		this.URLMiddlewares = _UrlControl.URLMiddlewares;
	}
	
	@Override
	protected void onPreExecute() {
		if(isShow){
			dialogoProgreso.show();
		}
	}
	
	@Override
	protected ArrayList<ChatObjectApp> doInBackground(ArrayList<String>... params) {
		ArrayList<Integer> ArrayReturn=new ArrayList<Integer>();
		ArrayList<ChatObjectApp> arrChatObjectApps = new ArrayList<ChatObjectApp>();
		// Placeholder header at index 0; every outcome below replaces it with a fresh object, so
		// index 0 is the status slot and never a message.
		ChatObjectApp ChatDataApp = new ChatObjectApp();
		ChatDataApp._bitError=0;
		// Index 0 must hold the contact id and index 1 the limit; both are appended to the query
		// string as given.
		ArrayList<String> getChatInfo=params[0];
		arrChatObjectApps.add(ChatDataApp);

		Integer cantIntentos=0;
		Boolean flagIntentos=true;
		while(flagIntentos){	//WEB SERVICE
			try {	
				// There is no wait before the first attempt, and each retry waits 1500 ms.
				if(cantIntentos>0)
				{
					Thread.sleep(1500);
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} 
			cantIntentos++;      	
			strPath = URLMiddlewares+"middlewares/middlewares/chat/get_chatmsgApp.php"+"?i_idContactos="+getChatInfo.get(0)+"&limit="+getChatInfo.get(1);
			Log.d("GetAppChat: strPath ",strPath.toString());
			try {
				strJson = HttpRequest.GetStringFromHttpGet(strPath);
			     Log.d("GetAppChat: strJson ",strJson.toString());
			     flagIntentos=false;
			     ChatObjectApp ChatDataApp1 = new ChatObjectApp();
			     ChatDataApp1._bitError=0;
			     arrChatObjectApps.set(0, ChatDataApp1);
			}
			catch (IllegalStateException e) {
				Log.d("Get TAxis: Se totio 1","Get TAxis: Se totio 1"+e);
				ChatObjectApp ChatDataApp1 = new ChatObjectApp();
				ChatDataApp1._bitError=1;
				arrChatObjectApps.set(0, ChatDataApp1);
				// At most four attempts: after the first failure cantIntentos is 1 and the loop
				// retries, and after the fourth it is 4, so the loop ends and the header keeps
				// _bitError 1.
				if(cantIntentos<4){
					flagIntentos=true;
				}
				else{
					flagIntentos=false;
				}
			} 
			catch (IOException e) {
				Log.d("Get TAxis: Se totio 2","Get TAxis: Se totio 2"+e);
				ChatObjectApp ChatDataApp1 = new ChatObjectApp();
				ChatDataApp1._bitError=1;
				arrChatObjectApps.set(0, ChatDataApp1);
				if(cantIntentos<4){
					flagIntentos=true;
				}
				else{
					flagIntentos=false;
				}
			}			
		}
		if(arrChatObjectApps.get(0)._bitError!=1){
			Integer countmsmnumber=0;
			// The header's _countmsmApp is 0 here; the server's countmsm goes only to global
			// below.
			arrChatObjectApps.get(0)._countmsmApp=countmsmnumber;
			try{
				Log.d("strJson",strJson);

				JSONObject chatJson = new JSONObject(strJson); 
				Integer cantMsgChat =	chatJson.getJSONArray("ChatMsjApp").length();
				countmsmnumber=chatJson.getInt("countmsm");
				Log.d("**************** COUNT MSMS SERVER ****************+",""+countmsmnumber);
				global.set_countmsmapp(countmsmnumber);
				// Messages go after the header, so the message at JSON position i lands at list
				// index i + 1.
				for (Integer i= 0 ; i < cantMsgChat ; i++){
					ChatObjectApp ChatDataApp1=new ChatObjectApp();
					JSONObject ChatLocations= chatJson.getJSONArray("ChatMsjApp").getJSONObject(i);
					ChatDataApp1._Creador=ChatLocations.getString("i_idCreador");
					ChatDataApp1._amigo=ChatLocations.getString("i_idContactoAmigo");
					ChatDataApp1._mensaje=ChatLocations.getString("mensaje");
					ChatDataApp1._fecha=ChatLocations.getString("fechaCreacion");
					ChatDataApp1._idChatApp=ChatLocations.getString("i_idChatApp");
					arrChatObjectApps.add(ChatDataApp1);
				}
			}catch(JSONException e){
				Log.d("Get TAxis: Se totio 3","Get TAxis: Se totio 3"+e);
				// Messages already appended before the parse failure stay in the list behind the
				// new error header.
				ChatObjectApp ChatDataApp1 = new ChatObjectApp();
				ChatDataApp1._bitError=1;
				arrChatObjectApps.set(0, ChatDataApp1);
			}
		}
		Log.d("Aqui","Aqui1"); 
		return arrChatObjectApps;
	}
	 
	@Override
	protected void onPostExecute(ArrayList<ChatObjectApp> result) {
		if(isShow){
			dialogoProgreso.dismiss();
		}
		// The list is stored before the callback, so it is already in global when the listener
		// runs.
		global.set_chatmsjApp(result);
		recallActivity.OnGetMsjChatApp();
	}

}
