/*
 * Null-tolerant readers for JSON and Cursor values, toast helpers, a mobile number check, and
 * common handling of server replies. processNetworkResponse returns true for a successful
 * ResponseEntity; otherwise it shows the text from getErrorMessage and, for an expired session,
 * signs out through ActivityUtil and opens the login screen. The toast and reply methods reach the
 * UI through the GlobalVars context, so they need GlobalVars.init and the main thread.
 */
package cy0j.ce.ceclient.common.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Toast;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.application.GlobalVars;
import cy0j.ce.ceclient.common.network.ResponseEntity;
import cy0j.ce.ceclient.ui.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tools {

	private static final String ERROR_SESSION_TIMEOUT = "session_timeout";

	private static final String ERROR_ACCOUNT_LOCKED = "account_locked";

	/**
	 * 取字符串值，非字符串的值转为其文本。json 为 null、没有该键或值为 null 时返回 null
	 */
	public static String getJsonString(JSONObject json, String key) {
		// isNull is true both for a missing key and for JSON null, so both give Java null rather
		// than the text null.
		if (json == null || json.isNull(key)) {
			return null;
		}
		// Numbers and booleans come back as text, e.g. 5 gives "5".
		return json.optString(key);
	}

	/**
	 * 没有该键或不是数字时返回 0
	 */
	public static int getJsonInt(JSONObject json, String key) {
		// optInt also converts numeric strings and truncates doubles, e.g. "7" and 7.9 both give
		// 7.
		return json == null ? 0 : json.optInt(key, 0);
	}

	/**
	 * 没有该键或不是数字时返回 0
	 */
	public static double getJsonDouble(JSONObject json, String key) {
		return json == null ? 0 : json.optDouble(key, 0);
	}

	/**
	 * 没有该键时返回 false
	 */
	public static boolean getJsonBoolean(JSONObject json, String key) {
		return json != null && json.optBoolean(key, false);
	}

	/**
	 * 没有该键或不是对象时返回 null
	 */
	public static JSONObject getJsonObject(JSONObject json, String key) {
		return json == null ? null : json.optJSONObject(key);
	}

	/**
	 * 数组中的第 index 个对象，不存在时返回 null
	 */
	public static JSONObject getJsonObject(JSONArray array, int index) {
		return array == null ? null : array.optJSONObject(index);
	}

	/**
	 * 没有该键或不是数组时返回空数组，调用者可以直接遍历
	 */
	public static JSONArray getJsonArray(JSONObject json, String key) {
		JSONArray array = json == null ? null : json.optJSONArray(key);
		// A new empty JSONArray is returned each time, so callers never get null and never share
		// the empty array.
		return array == null ? new JSONArray() : array;
	}

	/**
	 * 当前行中该列的字符串值，没有该列时返回 null
	 */
	public static String getString(Cursor cursor, String columnName) {
		int index = cursor.getColumnIndex(columnName);
		// getColumnIndex returns -1 for an unknown column; the cursor must already be positioned
		// on a row.
		return index < 0 ? null : cursor.getString(index);
	}

	/**
	 * 当前行中该列的整数值，没有该列时返回 0
	 */
	public static int getInt(Cursor cursor, String columnName) {
		int index = cursor.getColumnIndex(columnName);
		return index < 0 ? 0 : cursor.getInt(index);
	}

	/**
	 * 只能在主线程调用
	 */
	public static void showToast(String msg) {
		Toast.makeText(GlobalVars.getContext(), msg, Toast.LENGTH_SHORT).show();
	}

	public static void showNetworkError() {
		showToast(GlobalVars.getContext().getString(R.string.pub_network_error));
	}

	/**
	 * 手机号：1 开头的 11 位数字
	 */
	public static boolean isAvailableMobile(String mobile) {
		// e.g. 10000000000 passes; 12 digits, a leading + or spaces fail, because matches requires
		// the whole string to fit the pattern.
		return mobile != null && mobile.matches("1\\d{10}");
	}

	/**
	 * 失败应答的提示文字：服务器给出的错误信息，没有时为通用提示
	 */
	public static String getErrorMessage(ResponseEntity response) {
		Context context = GlobalVars.getContext();
		if (response == null) {
			// A null response means no reply was received, so the network error text is used.
			return context.getString(R.string.pub_network_error);
		}
		// Known error codes take precedence over the server's message, so the app's own wording is
		// shown for them.
		if (ERROR_SESSION_TIMEOUT.equals(response.getErrorCode())) {
			return context.getString(R.string.session_timeout);
		}
		if (ERROR_ACCOUNT_LOCKED.equals(response.getErrorCode())) {
			return context.getString(R.string.account_locked);
		}
		if (!TextUtils.isEmpty(response.getErrorMessage())) {
			return response.getErrorMessage();
		}
		return "操作失败，请稍后重试";
	}

	/**
	 * 处理服务器应答，只能在主线程调用。
	 * 
	 * @return 请求成功时为 true；否则提示用户原因（网络错误、会话过期后重新登录、账号锁定、服务器信息）并返回 false
	 */
	public static boolean processNetworkResponse(ResponseEntity response) {
		if (response != null && response.isSuccess()) {
			return true;
		}
		showToast(getErrorMessage(response));
		// Only session_timeout leads to sign-out; account_locked only shows its message.
		if (response != null && ERROR_SESSION_TIMEOUT.equals(response.getErrorCode())) {
			// 会话已失效：本地退出登录，并打开登录页
			Context context = GlobalVars.getContext();
			ActivityUtil.signOut(context);
			Intent intent = new Intent(context, LoginActivity.class);
			// NEW_TASK is required when starting an Activity from the application context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		return false;
	}

}
