/*
 * Keeps the logged-in user as one JSON string in the shared settings preferences, so the session
 * survives restarts. Setting a user overwrites the entry, clearing removes it, and reading parses
 * it back into a UserInfo.
 */
package cy0j.ce.ceclient.user.session;

import android.content.SharedPreferences;
import android.text.TextUtils;

import cy0j.ce.ceclient.application.GlobalVars;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentUserManager {

	private static final String KEY_CURRENT_USER = "current_user";

	/**
	 * Read once when the class loads, so GlobalVars must have its preferences ready before this
	 * class is first used.
	 */
	private static SharedPreferences sPrefs = GlobalVars.getSettingsPref();

	/**
	 * 清除当前登录用户
	 */
	public static void clearCurrentUser() {
		SharedPreferences.Editor editor = sPrefs.edit();
		editor.remove(KEY_CURRENT_USER);
		editor.commit();
	}

	/**
	 * 设置当前登录用户
	 * 
	 * @param user
	 */
	public static UserInfo setCurrentUser(UserInfo user) {
		SharedPreferences.Editor editor = sPrefs.edit();
		// Stores the JSON produced by UserInfo.toString, which getCurrentUser later parses back.
		editor.putString(KEY_CURRENT_USER, user.toString());
		editor.commit();
		return user;
	}

	/**
	 * 获取当前登录用户
	 * 
	 * @return 若没有已登录用户，则返回null，否则返回当前用户
	 */
	public static UserInfo getCurrentUser() {
		UserInfo currUser = null;
		String strUserInfo = sPrefs.getString(KEY_CURRENT_USER, null);
		// A missing or empty entry, or one that fails to parse, yields null.
		if (!TextUtils.isEmpty(strUserInfo)) {
			try {
				JSONObject jsonUserInfo = new JSONObject(strUserInfo);
				currUser = UserInfo.fromJsonString(jsonUserInfo.toString());
			} catch (JSONException e) {

			}
		}
		return currUser;
	}
}
