/*
 * Starts a silent background update check whenever the broadcast arrives; the only visible outcome
 * is a notification.
 */
package cy0j.ce.ceclient.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 收到广播时，检查并报告是否有新版本
 * 
 */
public class CheckVersionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		(new CheckUpdateTask()).execute();
	}

}
