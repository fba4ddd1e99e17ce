/*
 * Shared login and logout flows for screens. promptLogin shows a confirm dialog whose OK opens the
 * login screen. logout and the package-level signOut end the session locally, and Tools also calls
 * signOut when the server reports an expired session.
 */
package cy0j.ce.ceclient.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import cy0j.ce.ceclient.db.DBHelper;
import cy0j.ce.ceclient.ui.LoginActivity;
import cy0j.ce.ceclient.ui.common.dialog.ConfirmDialog;
import cy0j.ce.ceclient.ui.main.MainActivity;
import cy0j.ce.ceclient.user.session.CurrentUserManager;

public class ActivityUtil {

	private static final String DEFAULT_LOGIN_PROMPT = "您还没有登录，是否现在登录？";

	/**
	 * 提示用户登录，确定后打开登录页面。
	 * 
	 * @param finishActivity 确定后是否关闭 activity（登录后从主页面重新进入）
	 */
	public static void promptLogin(Activity activity, boolean finishActivity) {
		promptLogin(activity, DEFAULT_LOGIN_PROMPT, finishActivity);
	}

	/**
	 * 以 message 提示用户登录，确定后打开登录页面。
	 * 
	 * @param finishActivity 确定后是否关闭 activity（登录后从主页面重新进入）
	 */
	public static void promptLogin(final Activity activity, String message, final boolean finishActivity) {
		new ConfirmDialog(activity, message, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, LoginActivity.class));
				if (finishActivity) {
					activity.finish();
				}
			}
		}, null).show();
	}

	/**
	 * 退出登录：清除当前用户、关闭用户数据库、停止推送，回到主页面
	 */
	public static void logout(Activity activity) {
		signOut(activity);
		Intent intent = new Intent(activity, MainActivity.class);
		// CLEAR_TOP returns to an existing MainActivity and closes the screens above it, so none
		// of the logged-in pages stay on the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * 本地结束当前会话
	 */
	static void signOut(Context context) {
		// Takes a plain Context so Tools can call it with the application context, without an
		// Activity.
		CurrentUserManager.clearCurrentUser();
		DBHelper.closeDbInstance();
		// 别名为空时解除绑定，不再收到该用户的推送
		JPushInterface.setAlias(context, "", null);
		JPushInterface.stopPush(context);
	}

}
