/*
 * Keeps the process-wide Context that every other static method here reads, so init must run
 * before any of them or they fail on a null context. The settings preferences, the raw config
 * properties, the version code and the screen density are all read through that one context. The
 * parsed config is cached under the class lock.
 */
package cy0j.ce.ceclient.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 应用全局变量。MApplication.onCreate 最先调用 init，之后其余方法才可用。
 */
public class GlobalVars {

	private static final String SETTINGS_PREF_NAME = "settings";

	private static Context sContext;

	/**
	 * Cached config; null until the first getAppConfiguration call.
	 */
	private static Properties sAppConfig;

	public static void init(Context context) {
		// Prefers the application context, so the static field does not hold on to the Activity
		// that was passed in; falls back to the given context if getApplicationContext returns
		// null.
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static Context getContext() {
		return sContext;
	}

	public static SharedPreferences getSettingsPref() {
		return sContext.getSharedPreferences(SETTINGS_PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * res/raw/config 中的配置项，只读取一次。读取失败时返回空的 Properties。
	 */
	public static synchronized Properties getAppConfiguration() {
		if (sAppConfig == null) {
			Properties props = new Properties();
			InputStream in = null;
			try {
				in = sContext.getResources().openRawResource(R.raw.config);
				props.load(in);
			} catch (IOException e) {
				LogUtil.error("GlobalVars", e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
			// An empty Properties is still cached after an IOException, so the resource is not
			// read again in this process.
			sAppConfig = props;
		}
		return sAppConfig;
	}

	/**
	 * 当前安装包的 versionCode，取不到时为 0。
	 */
	public static int getVersionCode() {
		try {
			return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.error("GlobalVars", e);
			return 0;
		}
	}

	/**
	 * 屏幕密度（dp 到 px 的换算系数）。
	 */
	public static float getDensity() {
		// Multiply dp by this to get pixels, e.g. 5 dp at density 2.0 is 10 px, as ImageLoadUtil
		// does for its corner radius.
		return sContext.getResources().getDisplayMetrics().density;
	}

}
