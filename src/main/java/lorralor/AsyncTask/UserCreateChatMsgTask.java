/*
 * Sends a service chat message, with its creator and a driver id, to the middleware as a GET
 * request on a background thread and reports a status code. When isshow is set, the progress
 * dialog is shown in onPreExecute and dismissed in onPostExecute. Between those, doInBackground
 * tries the request up to four times and maps the parsed reply. onPostExecute then writes the code
 * to the shared GlobalV object and calls the OnCreateChatMsg listener.
 */
package lorralor.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import lorralor.DataManager.HttpRequest;
import lorralor.DataManager.JsonAnalyzer;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.UrlControl;
import lorralor.Interface.OnCreateChatMsg;

public class UserCreateChatMsgTask extends AsyncTask<ArrayList<String>, Void, Integer>
{

    private Activity 	            activity;
    private OnCreateChatMsg recallActivity;
    private GlobalV                 global;
    UrlControl                      _UrlControl;
    private String                  URLMiddlewares, strJson,strPath;
    private ProgressDialog          dialogoProgreso;
	private boolean isshow;

    /**
     * With isshow false the dialog is never used, so it may be null. The cast requires the app's
     * Application class to be GlobalV.
     */
    public UserCreateChatMsgTask (Activity activity, OnCreateChatMsg _recallActivity, ProgressDialog _dialogoProgreso, boolean isshow)
    {
        this.activity       = activity;
        recallActivity      = _recallActivity;
        dialogoProgreso      = _dialogoProgreso;
        this.isshow = isshow;
        global 			    = (GlobalV)activity.getApplication();
        _UrlControl         = new UrlControl();
        URLMiddlewares      = _UrlControl.URLMiddlewares;
    }

    @Override
    protected void onPreExecute ()
    {
        Log.d("Entro al Execute", "Entro al Execute");
    	if ( isshow ) {
    		dialogoProgreso.show();
    	}
    }

    @Override
    protected Integer doInBackground (ArrayList<String>... getUserInfo2)
    {
        Log.d("Entro a doInBackground de GetTaxis", "Entro a doInBackground de GetTaxis");

        ArrayList<String> getChatInfo = new ArrayList<String>();
        getChatInfo =  getUserInfo2[0];

        Integer cantIntentos = 0, intAnswer = 0, intAnswer2 = 0, errorBit = 0;
        Boolean flagIntentos = true;


        // The retry loop allows four attempts, and a failure on the fourth stops it with errorBit
        // 1. Before each retry it sleeps 1.5 s, unless interrupted, in which case it retries at
        // once.
        while(flagIntentos)
        {
            try {
                if(cantIntentos > 0){
                    Log.d("GetTaxisCerca: Esperando timer", "GetTaxisCerca: Esperando timer");
                    Thread.sleep(1500);
                }
            }
            catch(InterruptedException e){
                e.printStackTrace();
            }
            cantIntentos += 1;
            Log.d("GetTaxisCerca: cantIntentos", cantIntentos.toString());
            strPath =
                    URLMiddlewares +
                            "middlewares/middlewares/chat/create_chatmsg.php?" +
                            "idService="+getChatInfo.get(0)+
                            "&mensaje="+URLEncoder.encode(getChatInfo.get(1))+
                            "&creador="+URLEncoder.encode(getChatInfo.get(2))+
                            "&idConductor="+URLEncoder.encode(getChatInfo.get(3));
            Log.d("Chat app: strPath",""+strPath);
            try {
            	
                strJson =  HttpRequest.GetStringFromHttpGet(strPath);
                Log.d("Chat app: strJson",""+strJson);
                flagIntentos  = false;
                errorBit      = 0;
            }
            catch(IllegalStateException e){
                errorBit = 1;
                if(cantIntentos < 4){
                    flagIntentos = true;
                }else{
                    flagIntentos = false;
                }
            }
            catch(IOException e){
                errorBit = 1;
                if(cantIntentos < 4){
                    flagIntentos = true;
                }else{
                    flagIntentos = false;
                }
            }
            catch(Exception e){
                errorBit = 1;
                if(cantIntentos < 4){
                    flagIntentos = true;
                }else{
                    flagIntentos = false;
                }
            }
        }

        try {
            // Codes returned: a parsed 1 gives 0, 0 gives 1, and 2 stays 2. Any other parsed value
            // keeps the loop's errorBit, 0 or 1. Any exception yields 1.
            intAnswer2 = JsonAnalyzer.JsonUserCreateChatMsg (strJson);
            if(intAnswer2 == 1){
                errorBit = 0;
            }
            if(intAnswer2 == 0){
                errorBit = 1;
            }
            if(intAnswer2 == 2){
                errorBit = 2;
            }
        }
        catch(Exception e){
            errorBit = 1;
        }

        return  errorBit;
    }

    @Override protected void onPostExecute (Integer result)
    {
    	if ( isshow ) {
    		dialogoProgreso.dismiss();
    	}
    	
        // The listener is called without arguments after the store, so it has to take the outcome
        // from the application object.
        global.set_userResulChatCreateMsg(result);
        recallActivity.OnCreateChatMsg();
    }
}
