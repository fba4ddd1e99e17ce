// Stand-in for the JPush SDK's JPushInterface: the push service's broadcast names and a local
// record of its state (started, stopped, alias). No push connection is made; pushes reach the
// app only as broadcasts with these actions and extras.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class JPushInterface {

	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	/** The push's custom JSON data. */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	/** A custom message's text. */
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

	private static final String TAG = "JPushInterface";

	private static boolean sDebugMode;
	private static Context sContext;
	private static boolean sStopped;
	private static String sAlias;

	public static void setDebugMode(boolean debugMode) {
		sDebugMode = debugMode;
	}

	public static void init(Context context) {
		sContext = context.getApplicationContext();
		debug("initialised");
	}

	public static void stopPush(Context context) {
		sStopped = true;
		debug("push stopped");
	}

	public static void resumePush(Context context) {
		sStopped = false;
		debug("push resumed");
	}

	public static boolean isPushStopped(Context context) {
		return sStopped;
	}

	/** The bound alias, or null when none is bound. */
	public static String getAlias(Context context) {
		return sAlias;
	}

	/**
	 * A null or empty alias unbinds. The callback, if any, gets code 0 on the main thread.
	 */
	public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
		sAlias = TextUtils.isEmpty(alias) ? null : alias;
		debug("alias " + sAlias);
		if (callback == null) {
			return;
		}
		Runnable result = new Runnable() {
			@Override
			public void run() {
				try {
					callback.gotResult(0, alias, null);
				} catch (RuntimeException e) {
					Log.e(TAG, "alias callback failed", e);
				}
			}
		};
		Looper mainLooper = Looper.getMainLooper();
		if (mainLooper != null) {
			new Handler(mainLooper).post(result);
		} else {
			result.run();
		}
	}

	private static void debug(String message) {
		if (sDebugMode) {
			Log.d(TAG, message + (sContext == null ? " (not initialised)" : ""));
		}
	}
}
