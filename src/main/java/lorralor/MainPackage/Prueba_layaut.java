package lorralor.MainPackage;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * Shows the map_user_location layout and its options menu, with no other logic.
 */
public class Prueba_layaut extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_user_location);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.prueba_layaut, menu);
		return true;
	}

}
