/*
 * Fetches the chat messages of one service from the middleware over HTTP GET on a background
 * thread and parses them into ChatObject items. doInBackground retries the download up to four
 * times and then parses the JSON. It returns a list whose index 0 is a status header with
 * _bitError and whose later entries are messages. onPostExecute, on the UI thread, dismisses the
 * optional dialog, stores the list through GlobalV.set_chatmsj and then calls the OnGetMsjService
 * listener.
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
import lorralor.DataModel.ChatObject;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.UrlControl;
import lorralor.Interface.OnGetMsjService;

public class GetMsjChatService extends AsyncTask<ArrayList<String>, Void, ArrayList<ChatObject>>{
	
	private Activity activity;
	private OnGetMsjService recallActivity;
	private ProgressDialog dialogoProgreso;
	boolean isShow;
	private String strJson;
	private String strPath;
	private GlobalV global;
	UrlControl _UrlControl;
	private String URLMiddlewares;
	
	public GetMsjChatService(Activity activity, OnGetMsjService _recallActivity, ProgressDialog _dialogoProgreso, boolean _Show){	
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
	protected ArrayList<ChatObject> doInBackground(ArrayList<String>... params) {
		ArrayList<Integer> ArrayReturn=new ArrayList<Integer>();
		ArrayList<ChatObject> arrChatObjects = new ArrayList<ChatObject>();
		// Status header at index 0; each outcome below swaps in a new object, so messages always
		// start at index 1.
		ChatObject ChatData = new ChatObject();
		ChatData._bitError=0;
		ArrayList<String> getChatInfo=params[0];
		arrChatObjects.add(ChatData);

		Integer cantIntentos=0;
		Boolean flagIntentos=true;
		while(flagIntentos){	//WEB SERVICE
			try {	
				if(cantIntentos>0)
				{
					Thread.sleep(1500);
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} 
			cantIntentos++;      	
			// Only params[0] index 0, the service id, is used.
			strPath = URLMiddlewares+"middlewares/middlewares/chat/get_chatmsg.php"+"?idservice="+getChatInfo.get(0);
			try {
				strJson = HttpRequest.GetStringFromHttpGet(strPath);
			     // Success ends the loop at once, and the header is reset to _bitError 0 even if
			     // earlier attempts failed.
			     flagIntentos=false;
			     ChatObject ChatData1 = new ChatObject();
			     ChatData1._bitError=0;
			     arrChatObjects.set(0, ChatData1);
			}
			catch (IllegalStateException e) {
				Log.d("Get TAxis: Se totio 1","Get TAxis: Se totio 1");
				ChatObject ChatData1 = new ChatObject();
				ChatData1._bitError=1;
				arrChatObjects.set(0, ChatData1);
				// Four attempts at most, with 1500 ms before each retry: failure number 4 leaves
				// cantIntentos at 4, ends the loop and keeps _bitError 1.
				if(cantIntentos<4){
					flagIntentos=true;
				}
				else{
					flagIntentos=false;
				}
			} 
			catch (IOException e) {
				Log.d("Get TAxis: Se totio 2","Get TAxis: Se totio 2");
				ChatObject ChatData1 = new ChatObject();
				ChatData1._bitError=1;
				arrChatObjects.set(0, ChatData1);
				if(cantIntentos<4){
					flagIntentos=true;
				}
				else{
					flagIntentos=false;
				}
			}			
		}
		if(arrChatObjects.get(0)._bitError!=1){
			try{
				Log.d("strJson",strJson);
				
				JSONObject chatJson = new JSONObject(strJson); 
				// Only creador, mensaje and fechaCreacion are read from each item; a missing key
				// throws JSONException.
				Integer cantMsgChat =	chatJson.getJSONArray("ChatMsj").length();
				for (Integer i= 0 ; i < cantMsgChat ; i++){
					ChatObject ChatData1=new ChatObject();
					JSONObject ChatLocations= chatJson.getJSONArray("ChatMsj").getJSONObject(i);
					ChatData1._Creador=ChatLocations.getString("creador"); 
					ChatData1._mensaje=ChatLocations.getString("mensaje");
					ChatData1._fecha=ChatLocations.getString("fechaCreacion");
					arrChatObjects.add(ChatData1);
				}
			}catch(JSONException e){
				Log.d("Get TAxis: Se totio 3","Get TAxis: Se totio 3"+e);
				// A parse failure marks the header as an error but keeps any messages appended
				// before it.
				ChatObject ChatData1 = new ChatObject();
				ChatData1._bitError=1;
				arrChatObjects.set(0, ChatData1);
			}
		}
		Log.d("Aqui","Aqui1"); 
		return arrChatObjects;
	}
	 
	@Override
	protected void onPostExecute(ArrayList<ChatObject> result) {
		if(isShow){
			dialogoProgreso.dismiss();
		}
		// The list is already in global when the listener is called.
		global.set_chatmsj(result);
		recallActivity.OnGetMsjService();
	}

}
