/*
 * Loads a contact's stored app chat messages from the local SQLite database DBChatApp on a
 * background thread, with no network access. It hands them to the same GlobalV slot and
 * OnGetMsjChatApp listener that GetMsjChatApp uses. Unlike that class there is no header element:
 * when rows exist, index 0 is the first real message, and its _bitError is set to 0.
 */
package lorralor.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;

import lorralor.DataManager.HandlerSqliteChatApp;
import lorralor.DataModel.ChatObjectApp;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.UrlControl;
import lorralor.Interface.OnGetMsjChatApp;

public class GetMsjChatAppSql extends AsyncTask<ArrayList<String>, Void, ArrayList<ChatObjectApp>>{
	
	private Activity activity;
	private OnGetMsjChatApp recallActivity;
	private ProgressDialog dialogoProgreso;
	boolean isShow;
	private String strJson;
	private String strPath;
	private GlobalV global;
	UrlControl _UrlControl;
	private String URLMiddlewares;
	
	public GetMsjChatAppSql(Activity activity, OnGetMsjChatApp _recallActivity, ProgressDialog _dialogoProgreso, boolean _Show){	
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
		ChatObjectApp ChatDataApp = new ChatObjectApp();
		ChatDataApp._bitError=0;
		ArrayList<String> getChatInfo=params[0];
		HandlerSqliteChatApp usdbh = new HandlerSqliteChatApp(global, "DBChatApp", null, 1);
		//Abrir la base de datos 'DBChatApp' en modo escritura
        SQLiteDatabase db = usdbh.getWritableDatabase();
        if(db !=null){
        	// Only rows whose i_idContactos equals params[0] index 0 are read, bound as a query
        	// argument; the query has no ORDER BY, so row order is whatever SQLite returns.
        	Cursor c = db.rawQuery("SELECT i_idContactos,t_mensaje,i_idCreador,i_idContactoAmigo,dt_fechaCreacion FROM Chat_App where i_idContactos=?", new String[]{String.valueOf(getChatInfo.get(0))});
        	if (c.moveToFirst()) {
            	do{	                
            		ChatObjectApp ChatDataApp1 = new ChatObjectApp();
            		ChatDataApp1._idContactos=c.getString(0);
            		// Concatenating with an empty string turns a NULL column into the text "null"
            		// instead of a null reference; the columns read without it can stay null.
            		ChatDataApp1._mensaje=""+c.getString(1);
            		ChatDataApp1._Creador=c.getString(2);
            		ChatDataApp1._amigo=c.getString(3);
            		ChatDataApp1._fecha=""+c.getString(4);
            		arrChatObjectApps.add(ChatDataApp1);
	            }while(c.moveToNext());
	        }
	        //Cerrar el cursor.
	        c.close();
	        //Cerrar la base de datos.
	        db.close();
	    }
		// The empty case also covers a database that could not be opened, so the caller gets one
		// element with _bitError 1 either way.
		if(arrChatObjectApps.size()==0) {
			// Sin mensajes: se devuelve un elemento que solo marca el error
			arrChatObjectApps.add(ChatDataApp);
			arrChatObjectApps.get(0)._bitError=1;
		}
		else {
			arrChatObjectApps.get(0)._bitError=0;
			// The stored count is the number of rows read; for example, three rows give 3.
			global.set_countmsmapp(arrChatObjectApps.size());
		}
		return arrChatObjectApps;
	}
	 
	@Override
	protected void onPostExecute(ArrayList<ChatObjectApp> result) {
		if(isShow){
			dialogoProgreso.dismiss();
		}
		global.set_chatmsjApp(result);
		recallActivity.OnGetMsjChatApp();
	}

}
