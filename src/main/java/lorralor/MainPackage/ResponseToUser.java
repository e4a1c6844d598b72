/*
 * Shows the text from the "response" extra. Tapping the back image opens WaitingService2 with the
 * same iIDTaxi and closes this screen.
 */
package lorralor.MainPackage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ResponseToUser extends Activity {
	private String taxiResponse;
	private Integer iIDTaxi;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.response_to_user);
		Bundle myBundle = this.getIntent().getExtras();
	
		taxiResponse = myBundle.getString("response");
		// getInt returns 0 when the iIDTaxi extra is missing, and that 0 is passed on unchanged.
		iIDTaxi = myBundle.getInt("iIDTaxi"); 
	
		TextView textvResponse = (TextView)findViewById(R.id.textvResponse); 
		textvResponse.setText(taxiResponse);
		 
		ImageView imagevBtnVolver = (ImageView)findViewById(R.id.imagevBtnVolver);		    
		imagevBtnVolver.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ResponseToUser.this.startActivity(new Intent(ResponseToUser.this,WaitingService2.class)
				.putExtra("iIDTaxi", iIDTaxi)
				);
				ResponseToUser.this.finish();
	        }
		});
	}

}
