package lorralor.DataManager;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRequest {

	// Send request to get data
	public static String GetStringFromHttpGet(String _url)
			throws IllegalStateException, IOException {
		String strHttp = "";
		try {
			HttpParams _httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(_httpParams, 10000);
			HttpConnectionParams.setSoTimeout(_httpParams, 10000);
			HttpClient httpclient = new DefaultHttpClient(_httpParams);
			HttpResponse response = httpclient.execute(new HttpGet(_url));
			strHttp = convertStreamToString(response.getEntity().getContent());

		} catch (ClientProtocolException e) {
			Log.d("Se totio en :", "4");
		}
		return strHttp;
	}

	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
