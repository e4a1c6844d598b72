/*
 * Sends HTTP GET or POST requests with the Apache client and returns the whole reply body as text.
 * Both entry points share execute, which applies 10 s connect and read timeouts, and
 * convertStreamToString, which reads the body line by line and always closes the stream.
 */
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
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
			strHttp = execute(new HttpGet(_url));

		} catch (ClientProtocolException e) {
			// Protocol errors are logged and rethrown unchanged; other IO errors pass straight
			// through.
			Log.d("Se totio en :", "4");
			throw e;
		}
		return strHttp;
	}

	// Send the query of _url as a form body, so that it stays out of the URL
	public static String GetStringFromHttpPost(String _url)
			throws IllegalStateException, IOException {
		int query = _url.indexOf('?');
		HttpPost post = new HttpPost(_url.substring(0, query));
		StringEntity form = new StringEntity(_url.substring(query + 1), "UTF-8");
		form.setContentType("application/x-www-form-urlencoded");
		post.setEntity(form);
		return execute(post);
	}

	// Send the request with 10 s timeouts and read the whole reply
	private static String execute(HttpUriRequest request) throws IOException {
		HttpParams _httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(_httpParams, 10000);
		HttpConnectionParams.setSoTimeout(_httpParams, 10000);
		// Each call builds its own client with these parameters, and the reply is read fully
		// before returning.
		HttpClient httpclient = new DefaultHttpClient(_httpParams);
		HttpResponse response = httpclient.execute(request);
		return convertStreamToString(response.getEntity().getContent());
	}

	public static String convertStreamToString(InputStream is) throws IOException {
		// Decodes with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, gets a "\n", so "a\r\nb" becomes "a\nb\n" and an
				// empty body gives "".
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A read error is printed and rethrown after the finally block closes the stream.
			throw e;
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
