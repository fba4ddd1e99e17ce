/*
 * App-wide startup, run once per process in onCreate. Logging of uncaught errors is set up first,
 * then the shared context and helpers, the database, the map SDK and push messaging. Push stays on
 * only when a current user exists; otherwise the alias is cleared and push stops. A repeating
 * alarm then sends a broadcast to CheckVersionReceiver every two hours.
 */
package cy0j.ce.ceclient.application;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.mapapi.SDKInitializer;

import cy0j.ce.ceclient.common.utils.ImageLoadUtil;
import cy0j.ce.ceclient.common.utils.LogUtil;
import cy0j.ce.ceclient.db.DBHelper;
import cy0j.ce.ceclient.update.CheckVersionReceiver;
import cy0j.ce.ceclient.user.session.CurrentUserManager;

import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;

public class MApplication extends Application {

	/**
	 * Static handles filled in onCreate; the getters return null if called before that.
	 */
	private static TelephonyManager sTelephonyManager;
	private static ActivityManager sActivityManager;

	@Override
	public void onCreate() {
		super.onCreate();

		// Installed before the other steps, so a crash during later initialization is still
		// logged.
		setupUncaughtExceptionLogger();

		sTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		sActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		GlobalVars.init(getApplicationContext());
		ImageLoadUtil.initialize();

		// Runs after GlobalVars.init, so initialization code that needs the shared context finds
		// it set.
		ApplicationInitializer.doInitialize();

		DBHelper.openDbInstance();

		SDKInitializer.initialize(this);

		// debug mode: true, release mode: false.
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);

		// Logged-in users resume push. Otherwise the alias is cleared with a null value, and push
		// is stopped only inside the callback, once the alias call reports back.
		if (CurrentUserManager.getCurrentUser() != null) {
			JPushInterface.resumePush(this);
		} else {
			// 当设置的别名为空或者null时，相当于解除别名绑定
			JPushInterface.setAlias(this, null, new TagAliasCallback() {
				@Override
				public void gotResult(int code, String alias,
						Set<String> tags) {
					JPushInterface.stopPush(getApplicationContext());
				}
			});
		}

		startVersionCheckAlarm();
	}

	private void setupUncaughtExceptionLogger() {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				LogUtil.error("UncaughtException",
						ExceptionUtils.getFullStackTrace(ex));
				// Ends the process with status 0 after the stack trace is logged, instead of
				// passing the error on.
				System.exit(0);
			}

		});
	}

	public static TelephonyManager getTelephonyManager() {
		return sTelephonyManager;
	}

	public static ActivityManager getActivityManager() {
		return sActivityManager;
	}

	/**
	 * Cancels any alarm already set before scheduling, so repeated calls leave a single repeating
	 * alarm.
	 */
	private synchronized void startVersionCheckAlarm() {
		stopVersionCheckAlarm();

		// 2 * 60 * 60 * 1000 = 7,200,000 ms (two hours), well within int range.
		int intervalTime = 2 * 60 * 60 * 1000;
		int requestCode = 0;
		Context context = getApplicationContext();
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, CheckVersionReceiver.class);
		// Request code 0 and the same target intent match the PendingIntent built in
		// stopVersionCheckAlarm, which is what lets cancel find this alarm.
		PendingIntent pendIntent = PendingIntent.getBroadcast(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// The first run is 10 s after the current uptime; ELAPSED_REALTIME_WAKEUP counts time
		// asleep and wakes the device.
		alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10 * 1000,
				intervalTime, pendIntent);
		Log.d("AssistantApplication", "VersionCheckAlarm started");
	}

	private void stopVersionCheckAlarm() {
		Context context = getApplicationContext();
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, CheckVersionReceiver.class);
		PendingIntent pendIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		alarmMgr.cancel(pendIntent);
		Log.d("AssistantApplication", "VersionCheckAlarm stopped");
	}

}
