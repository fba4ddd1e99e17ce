/*
 * Thin wrappers over android.util.Log; String.valueOf turns a null message into the text null.
 */
package cy0j.ce.ceclient.common.utils;

import android.util.Log;

public class LogUtil {

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void error(String tag, Throwable e) {
		Log.e(tag, String.valueOf(e.getMessage()), e);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

}
