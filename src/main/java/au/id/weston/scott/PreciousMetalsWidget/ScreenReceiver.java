/*
 * Turns screen-on and screen-off broadcasts into a start of UpdateService carrying "screen_state",
 * true when the screen is off. This lets the service drop its timer while the screen is dark and
 * resume when it lights.
 */
package au.id.weston.scott.PreciousMetalsWidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenReceiver extends BroadcastReceiver {

	private static final String TAG = "PreciousMetalsWidget.ScreenReceiver";
	private boolean screenOff;

	@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
			screenOff = true;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
			screenOff = false;
			}
			Log.d(TAG, "SCREEN_OFF="+screenOff);
			Intent i = new Intent(context, PreciousMetalsWidget.UpdateService.class);
			i.putExtra("screen_state", screenOff);
			context.startService(i);
		}

}
