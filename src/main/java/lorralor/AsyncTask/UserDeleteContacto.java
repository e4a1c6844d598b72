/*
 * Sends a contact id and a user id to a chat endpoint of the middleware as a GET request on a
 * background thread and reports a status code. The optional progress dialog brackets the work when
 * isshow is set. doInBackground tries the request up to four times, then parses the reply with the
 * same analyzer method the chat-message app task uses. onPostExecute stores the code in the shared
 * GlobalV object and then calls the OnDeleteContacto listener.
 */
package lorralor.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import lorralor.DataManager.HttpRequest;
import lorralor.DataManager.JsonAnalyzer;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.UrlControl;
import lorralor.Interface.OnDeleteContacto;

public class UserDeleteContacto extends AsyncTask<ArrayList<String>, Void, Integer>
{

    private Activity 	            activity;
    private OnDeleteContacto recallActivity;
    private GlobalV                 global;
    UrlControl                      _UrlControl;
    private String                  URLMiddlewares, strJson,strPath;
    private ProgressDialog          dialogoProgreso;
	private boolean isshow;

    /**
     * isshow controls both the show and the dismiss, so a null dialog is usable only with isshow
     * false. The cast needs a GlobalV Application.
     */
    public UserDeleteContacto (Activity activity, OnDeleteContacto _recallActivity, ProgressDialog _dialogoProgreso, boolean isshow)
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
        getChatInfo.clear();
        getChatInfo =  getUserInfo2[0];

        Integer cantIntentos = 0, intAnswer = 0, intAnswer2 = 0, errorBit = 0;
        Boolean flagIntentos = true;


        // The loop makes at most four attempts, pausing 1.5 s before attempts 2 to 4. It ends
        // early with errorBit 0 as soon as one request returns, or with errorBit 1 after the
        // fourth failure.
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
            System.out.print("mensaje: "+getChatInfo.get(0));
            Log.d("User Register: strPath Aqui", "----------------------");

            strPath =
                    URLMiddlewares +
                            "middlewares/middlewares/chat/bloquear_contacto.php?" +
                            "idContactos="+getChatInfo.get(0)+
                            "&idUser="+getChatInfo.get(1);
            Log.d("User Register: strPath",""+strPath);
            try {
            	
                strJson =  HttpRequest.GetStringFromHttpGet(strPath);
                Log.d("User Register: strJson",""+strJson);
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
            // Mapping: a parsed 1 returns 0, 0 returns 1 and 2 returns 2. Other values leave the
            // loop's 0 or 1 in place, and an exception returns 1.
            intAnswer2 = JsonAnalyzer.JsonUserCreateChatMsgApp (strJson);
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
    	
        // The result is saved before the callback runs, so the callback can read it from the
        // application object.
        global.set_userResulDeleteContacto(result);
        recallActivity.OnDeleteContacto();
    }
}
