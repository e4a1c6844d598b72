/*
 * Forwards every received broadcast to GCMIntentService by redirecting the same intent's
 * component, starts it under a wake lock, then reports an OK result.
 */
package lorralor.MainPackage;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, intent.setComponent(new ComponentName(context, GCMIntentService.class)));
		setResultCode(Activity.RESULT_OK);
	}
}
