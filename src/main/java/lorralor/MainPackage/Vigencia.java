/*
 * Shows the user's validity status read from the "perfil" shared preferences. A bVigencia value of
 * "0" or no value shows a free label; anything else shows a label followed by dtFechaVigencia.
 * Back finishes the screen and first brings MapUserLocation2 forward when a service id is stored.
 */
package lorralor.MainPackage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import lorralor.MapsPackage.MapUserLocation2;

public class Vigencia extends Activity{
	private TextView txtVigencia;
	private String texto = "";
	private ImageView imgBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vigencia);
		
		txtVigencia = (TextView) findViewById(R.id.vigencia_txt_vigencia);
		imgBack = (ImageView) findViewById(R.id.ImgBtnBack);
		
		/*Lee el valor del estado bVigencia desde las preferencias compartidas del móvil*/
		SharedPreferences settings =getSharedPreferences("perfil", 0);
		// Mode 0 is private. A missing key defaults to "0", so a never-set profile is treated as
		// free.
		String sbVigencia = settings.getString("bVigencia","0");
		if(sbVigencia.equals("0"))
			texto = "Vigencia Gratuita";
		else{
			
			// The stored date string is appended as stored; if that key is missing, "0" is shown.
			texto = "Vigente asta"+settings.getString("dtFechaVigencia","0");
			
		}
		
		txtVigencia.setText(texto);
		
		imgBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences id_Service_ = getSharedPreferences("perfil", 0);
				String iIDServiceRequest_ = id_Service_.getString("iIDService","0");
				// iIDService is treated as no service when absent, because the default is also
				// "0".
				if(!iIDServiceRequest_.equals("0")){ // hay un servicio en curso
					// REORDER_TO_FRONT brings an existing MapUserLocation2 in this task to the
					// front instead of stacking a new copy.
					startActivity(new Intent(Vigencia.this, MapUserLocation2.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					finish();
				}
				else{
					finish();
				}
				
			}
		});
	}
}
