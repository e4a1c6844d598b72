/*
 * Launches the Login activity on every broadcast it receives, adding FLAG_ACTIVITY_NEW_TASK
 * because a receiver's context is not an activity.
 */
package lorralor.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lorralor.MainPackage.Login;

public class BootReciever extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
    	Intent miIntent = new Intent(context, Login.class);
    	miIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.startActivity(miIntent);
	}
	
}
