/*
 * Sends a creator value and a contact value to the middleware's chat endpoint on a background
 * thread and reports the parsed reply as an integer. The progress dialog is shown before the work
 * and dismissed after it, and only when isshow is true. doInBackground tries the GET up to four
 * times and then maps the reply. onPostExecute writes the code to the shared GlobalV object and
 * calls the OnGetResulAddContactos listener.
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
import lorralor.Interface.OnGetResulAddContactos;

public class UserAddNewContactos extends AsyncTask<ArrayList<String>, Void, Integer>
{

    private Activity 	            activity;
    private OnGetResulAddContactos recallActivity;
    private GlobalV                 global;
    UrlControl                      _UrlControl;
    private String                  URLMiddlewares, strJson,strPath;
    private ProgressDialog          dialogoProgreso;
	private boolean isshow;

    /**
     * isshow decides whether the dialog is touched at all, so a null dialog works only with isshow
     * false. The cast needs the app's Application to be a GlobalV.
     */
    public UserAddNewContactos (Activity activity, OnGetResulAddContactos _recallActivity, ProgressDialog _dialogoProgreso, boolean isshow)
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
    	if ( isshow ) {
    		dialogoProgreso.show();
    	}
    }

    @Override
    protected Integer doInBackground (ArrayList<String>... getUserInfo2)
    {

        ArrayList<String> getChatInfo = new ArrayList<String>();
        getChatInfo =  getUserInfo2[0];

        Integer cantIntentos = 0, intAnswer = 0, intAnswer2 = 0, errorBit = 0;
        Boolean flagIntentos = true;


        // The loop makes at most four attempts, with a 1.5 s pause before each retry; an interrupt
        // skips the pause. A success on any attempt ends the loop at once with errorBit 0, and
        // four failures end it with errorBit 1.
        while(flagIntentos)
        {
            try {
                if(cantIntentos > 0){
                    Thread.sleep(1500);
                }
            }
            catch(InterruptedException e){
                e.printStackTrace();
            }
            cantIntentos += 1;
            strPath =
                    URLMiddlewares +
                            "middlewares/middlewares/chat/addnewcontactos.php?" +
                            "creador="+getChatInfo.get(0)+
                            "&contactosAmigo="+getChatInfo.get(1);
            Log.d("AddNewContactos: strPath",""+strPath);
            try {
                strJson =  HttpRequest.GetStringFromHttpGet(strPath);
                Log.d("AddNewContactos: strJson",""+strJson);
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

        // Every path here overwrites the loop's errorBit. A nonzero parsed answer is returned as
        // it is, so 5 stays 5, and zero stays 0. Any exception gives 1, the same code a parsed
        // answer of 1 produces.
        try {
            intAnswer2 = JsonAnalyzer.JsonUserResulAddNewContactos (strJson);
            if(intAnswer2 != 0){
                errorBit = intAnswer2;
            }
            if(intAnswer2 == 0) {
            	errorBit = 0;
            }
        }
        catch(Exception e){
            errorBit = 1;
        }

        return  errorBit;
    }

    @Override protected void onPostExecute (Integer result)
    {
    	// The dismiss uses the same isshow flag as the show in onPreExecute, so the dialog is
    	// touched in both places or in neither.
    	if ( isshow ) {
    		dialogoProgreso.dismiss();
    	}
    	
        global.set_userResulAddContactos (result);
        recallActivity.OnGetResulAddContactos();
    }
}
