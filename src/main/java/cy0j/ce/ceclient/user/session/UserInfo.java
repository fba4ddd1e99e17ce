/*
 * Holds the logged-in user's profile and session ID, and converts them to and from the JSON string
 * that CurrentUserManager stores. toString writes the same seven keys that fromJsonString reads
 * back through the Tools JSON helpers, so the two methods must change together. Two static helpers
 * also describe the device: one gives its model and SDK level, the other its telephony device ID.
 */
package cy0j.ce.ceclient.user.session;

import android.os.Build;
import android.telephony.TelephonyManager;

import cy0j.ce.ceclient.application.MApplication;
import cy0j.ce.ceclient.common.utils.Tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户基本信息类
 * 
 * 
 */
public class UserInfo {

	/**
	 * 用户ID
	 */
	private String userId;

	/**
	 * 头像ID
	 */
	private String avatorId;

	/**
	 * 客户姓名
	 */
	private String personName;

	/**
	 * 会话ID
	 */
	private String sessionId;

	/**
	 * 级别
	 */
	private int userLevel;

	/**
	 * 级别名
	 */
	private String userLevelName;

	/**
	 * 级别升级进度
	 */
	private int levelUpdateProgress;

	/**
	 * 将用户信息转换成Json对象
	 */
	public String toString() {
		// A JSONException is swallowed, so a failing put skips the fields after it and still
		// returns the JSON built so far.
		JSONObject json = new JSONObject();
		try {
			json.put("userId", userId);
			json.put("sessionId", sessionId);
			json.put("personName", personName);
			json.put("avatorId", avatorId);
			json.put("userLevel", userLevel);
			json.put("userLevelName", userLevelName);
			json.put("levelUpdateProgress", levelUpdateProgress);
		} catch (JSONException e) {

		}
		return json.toString();
	}

	/**
	 * 从JSON串中构造对象实例
	 * 
	 * @param strJson
	 * @return
	 */
	public static UserInfo fromJsonString(String strJson) {
		// Returns null when strJson cannot be parsed. Missing keys are handled by
		// Tools.getJsonString and getJsonInt rather than here.
		UserInfo userinfo = null;
		try {
			JSONObject json = new JSONObject(strJson);
			userinfo = new UserInfo();

			userinfo.setAvatorId(Tools.getJsonString(json, "avatorId"));
			userinfo.setPersonName(Tools.getJsonString(json, "personName"));
			userinfo.setSessionId(Tools.getJsonString(json, "sessionId"));
			userinfo.setUserId(Tools.getJsonString(json, "userId"));
			// Level and progress are ints; the other five fields are strings.
			userinfo.setUserLevel(Tools.getJsonInt(json, "userLevel"));
			userinfo.setUserLevelName(Tools
					.getJsonString(json, "userLevelName"));
			userinfo.setLevelUpdateProgress(Tools.getJsonInt(json,
					"levelUpdateProgress"));
		} catch (JSONException e) {
			userinfo = null;
		}
		return userinfo;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * 获取设备相关信息
	 * 
	 * @return
	 */
	public static String getDeviceInfo() {
		// Example: model "X" on SDK 19 gives "X;  Android SDK LEVEL:19", with two spaces after the
		// semicolon.
		return Build.MODEL + ";  Android SDK LEVEL:" + Build.VERSION.SDK_INT;
	}

	public static String getImei() {
		// Reading the device ID through TelephonyManager requires the phone-state permission on
		// Android.
		TelephonyManager tm = MApplication.getTelephonyManager();
		// 国际移动设备身份码
		return tm.getDeviceId();
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAvatorId() {
		return avatorId;
	}

	public void setAvatorId(String avatorId) {
		this.avatorId = avatorId;
	}

	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String personName) {
		this.personName = personName;
	}

	public int getUserLevel() {
		return userLevel;
	}

	public void setUserLevel(int userLevel) {
		this.userLevel = userLevel;
	}

	public String getUserLevelName() {
		return userLevelName;
	}

	public void setUserLevelName(String userLevelName) {
		this.userLevelName = userLevelName;
	}

	public int getLevelUpdateProgress() {
		return levelUpdateProgress;
	}

	public void setLevelUpdateProgress(int levelUpdateProgress) {
		this.levelUpdateProgress = levelUpdateProgress;
	}

}
