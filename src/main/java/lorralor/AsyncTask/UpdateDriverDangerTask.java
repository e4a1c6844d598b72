/*
 * Sends an alert id and its coordinates to the middleware as a GET request on a background thread,
 * then hands an integer outcome to the caller. doInBackground first waits ten seconds. It then
 * builds the query from the list passed to execute, tries the request up to four times, and turns
 * the parsed reply into a result code. onPostExecute runs on the UI thread: it stores that code in
 * the shared GlobalV application object and then calls the OnDriverDangerUpdate listener.
 */
package lorralor.AsyncTask;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

import lorralor.DataManager.HttpRequest;
import lorralor.DataManager.JsonAnalyzer;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.UrlControl;
import lorralor.Interface.OnDriverDangerUpdate;

public class UpdateDriverDangerTask extends AsyncTask<ArrayList<String>, Void, Integer>
{

    private Activity 	            activity;
    private OnDriverDangerUpdate    recallActivity;
    private GlobalV                 global;
    UrlControl                      _UrlControl;
    private String                  URLMiddlewares, strJson,strPath;

    /**
     * The activity's Application must be a GlobalV, or the cast throws here at construction. The
     * base URL is read once and prefixed to every request path built in doInBackground.
     */
    public UpdateDriverDangerTask (Activity activity, OnDriverDangerUpdate _recallActivity)
    {
        this.activity       = activity;
        recallActivity      = _recallActivity;
        global 			    = (GlobalV)activity.getApplication();
        _UrlControl         = new UrlControl();
        URLMiddlewares      = _UrlControl.URLMiddlewares;
    }

    @Override
    protected void onPreExecute ()
    {
        Log.d("Entro al Execute", "Entro al Execute");
    }

    @Override
    protected Integer doInBackground (ArrayList<String>... getUserInfo2)
    {
        Log.d("Entro a doInBackground de GetTaxis", "Entro a doInBackground de GetTaxis");

        ArrayList<String> getUserInfo = new ArrayList<String>();
        getUserInfo =  getUserInfo2[0];

        Integer cantIntentos = 0, intAnswer = 0, intAnswer2 = 0, errorBit = 0;
        Boolean flagIntentos = true;
        
        try {
            // Every run starts with a fixed ten-second pause before the first request. An
            // interrupt cuts the pause short and the request goes ahead at once.
            Thread.sleep(10000);
        }
        catch(InterruptedException e){
            e.printStackTrace();
        }

        // cantIntentos counts attempts. A failure on attempt 1, 2 or 3 loops again after a 1.5 s
        // pause, and a failure on attempt 4 ends the loop. The worst case is four requests and 10
        // + 3 × 1.5 = 14.5 s of sleeping.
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
                            "middlewares/middlewares/alertas/update_alerta.php?" +
                            "idAlerta=" + getUserInfo.get(0) +
                            "&latitud=" + getUserInfo.get(1)+
                            "&longitud=" + getUserInfo.get(2);
            Log.d("User Register: strPath",""+strPath);
            try {
                // strJson is a field that stays null if no attempt succeeds, since an AsyncTask
                // instance can execute only once.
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
            // A nonzero answer returns the alert id from index 0 parsed as an int. Zero, a
            // JSONException or no reply at all returns 0. The id must be a decimal integer string, since
            // NumberFormatException is not caught here. The errorBit set in the loop is always
            // replaced by this block.
            intAnswer2 = JsonAnalyzer.JsonResultCreateAlertDanger (strJson);
            if(intAnswer2 != 0){
                //-------------------------------------------Registro Correcto--------------------------------------------------
                errorBit = Integer.parseInt(getUserInfo.get(0));
            }else{
                errorBit = 0;
            }
        }
        catch(JSONException | NullPointerException e){
            errorBit = 0;
        }

        return  errorBit;
    }

    @Override protected void onPostExecute (Integer result)
    {
        // The listener takes no arguments, so the code is stored first and the callback can read
        // it from the application object.
        global.set_resultUpdateAlertDanger (result);
        recallActivity.OnDriverDangerUpdate();
    }
}
