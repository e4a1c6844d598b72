/*
 * Downloads two images over HttpURLConnection on a background thread and decodes them with
 * BitmapFactory. The URLs come from params[0] indexes 0 and 1, and the bitmaps are returned in
 * that order. onPreExecute shows the dialog and onPostExecute dismisses it, ignoring dialog errors
 * in both. onPostExecute then stores the list through GlobalV.set_arrBitmapPictures and calls the
 * OnGetServicePicturesRequest listener.
 */
package lorralor.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import lorralor.DataModel.GlobalV;
import lorralor.DataModel.UrlControl;
import lorralor.Interface.OnGetServicePicturesRequest;

/*
 * Servicio asyncrono para obtener las imagenes de un servicio
 *
 */
public class GetServicePictures extends AsyncTask<ArrayList<String>, Void, ArrayList<Bitmap>> 
{
	private Activity activity;
	private OnGetServicePicturesRequest recallActivity;
	private ProgressDialog dialogoProgreso;
	private String strJson;
	private String strPath;
	private GlobalV global; 
	private UrlControl CONTROL_URLMiDDEWARES;
	private String URLMiddlewares; 

	public GetServicePictures(Activity activity, OnGetServicePicturesRequest _recallActivity,ProgressDialog _dialogoProgreso) {
		super();
		this.activity = activity;
		this.recallActivity = _recallActivity;
		this.dialogoProgreso = _dialogoProgreso;
		global = (GlobalV) activity.getApplication();
		CONTROL_URLMiDDEWARES = new UrlControl();
		this.URLMiddlewares = CONTROL_URLMiDDEWARES.URLMiddlewares;
	}
	
	@Override
	protected void onPreExecute() {
		Log.d("Entro al Execute","Entro al Execute");
    	try{
    		dialogoProgreso.show();
    	} catch (Exception e) {
    		
    	}
	}	

	@Override
	protected ArrayList<Bitmap> doInBackground(ArrayList<String>... params) {
		ArrayList<Bitmap> arrBitMaps = new ArrayList<Bitmap>();
		ArrayList<Integer> ArrayReturn = new ArrayList<Integer>();
		ArrayList<String> strHttpImages = params[0];
		Integer cantIntentos=0;
	    Boolean flagIntentos=true;
	    // Up to four attempts, each retry after a 3000 ms pause; an attempt only counts as a
	    // success once both images are read.
	    while(flagIntentos){	//WEB SERVICE
			try {	
				if(cantIntentos>0)
				{
					Log.d("GetTaxisCerca: Esperando timer","GetTaxisCerca: Esperando timer");
					Thread.sleep(3000);
				}
			} catch (InterruptedException e1) {
			} 
			cantIntentos=cantIntentos+1;
			try{
				// Descartar imagenes de un intento anterior fallido
				arrBitMaps.clear();
				URL imageUrl = new URL(strHttpImages.get(0));
			    HttpURLConnection conn1 = (HttpURLConnection)imageUrl.openConnection();
			    conn1.connect();
			    // decodeStream returns null for data it cannot decode, and that null is added as
			    // is.
			    Bitmap loaderImage = BitmapFactory.decodeStream(conn1.getInputStream());
			    arrBitMaps.add(loaderImage);
			    conn1.disconnect();
			    
			    URL imageUrl2 = new URL(strHttpImages.get(1));
			    HttpURLConnection conn2 = (HttpURLConnection)imageUrl2.openConnection();
			    conn2.connect();
			    loaderImage = BitmapFactory.decodeStream(conn2.getInputStream());
			    arrBitMaps.add(loaderImage);
			    conn2.disconnect();
			    flagIntentos=false;
			}catch(IOException e){
			 	if(cantIntentos<4){
					flagIntentos=true;
				}
				else{
					flagIntentos=false;
				}	
			}
		}
		return arrBitMaps;
	}	
	 
	@Override
	protected void onPostExecute(ArrayList<Bitmap> result) {
		Log.d("Entro al Post Execute", "Entro al Post Execute");
		try{
			dialogoProgreso.dismiss();
		}catch (Exception e){
			
		}
		// The list is in global before the listener runs.
		global.set_arrBitmapPictures(result);
		recallActivity.OnGetServicePicturesRequest();
	}

}
