/*
 * Checks the server for a newer client version on a background thread and sends the answer either
 * to the update screen or to a status-bar notification. The constructor picks the mode. Given an
 * Activity, the task shows a loading dialog, opens UpdateActivity directly and reports "up to
 * date" or errors with toasts. Without one, it runs silently and posts a notification whose tap
 * opens UpdateActivity. In silent mode activity and loading stay null, so each UI step first
 * checks isAutoCheck.
 */
package cy0j.ce.ceclient.update;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.application.GlobalVars;
import cy0j.ce.ceclient.common.network.RequestHelper;
import cy0j.ce.ceclient.common.network.ResponseEntity;
import cy0j.ce.ceclient.common.utils.Tools;
import cy0j.ce.ceclient.ui.common.dialog.LoadingDialog;
import cy0j.ce.ceclient.ui.settings.UpdateActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CheckUpdateTask extends AsyncTask<Void, Void, ResponseEntity> {

	private Activity activity;
	private LoadingDialog loading;
	private boolean isAutoCheck;

	public CheckUpdateTask(Activity act) {
		this.activity = act;
		this.loading = new LoadingDialog(act);
		isAutoCheck = false;
	}

	/**
	 * Silent mode: activity and loading are left null, so no code path may touch them while
	 * isAutoCheck is true.
	 */
	public CheckUpdateTask() {
		isAutoCheck = true;
	}

	@Override
	protected void onPreExecute() {
		// 没有在后台自动检测时，
		if (!isAutoCheck) {
			this.loading.show();
		}
	}

	@Override
	protected ResponseEntity doInBackground(Void... args) {
		int currVersionCode = GlobalVars.getVersionCode();
		Map<String, String> params = new HashMap<String, String>();
		// Stays null if building the request or sending it throws; onPostExecute then reports it
		// as an error.
		ResponseEntity entity = null;
		try {
			params.put("versionCode", String.valueOf(currVersionCode));
			params.put("clientType", "customer");
			entity = RequestHelper.sendRequest("/QuickService/platform/client/version.do?method=checkUpdates", params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}

	@Override
	protected void onPostExecute(ResponseEntity result) {

		if (!isAutoCheck) {
			this.loading.dismiss();
		}

		if (result != null) {
			try {
				// A successful response carrying a data object means a newer version exists.
				// Success without data means the client is already current.
				if (result.isSuccess() && (result.getDataObject() != null)) {
					JSONObject data = result.getDataObject();

					if (!isAutoCheck) {
						Intent updateActIntent = new Intent(activity,
								UpdateActivity.class);
						// UpdateActivity receives the server's version data as a JSON string under
						// "version_info".
						updateActIntent.putExtra("version_info",
								data.toString());
						activity.startActivity(updateActIntent);
					} else {
						// 在后台自动检查，有新版本时
						// 发送一个消息通知栏提示并启动UpdateActivity

						Context context = GlobalVars.getContext();
						Notification notification = new Notification();
						// 设置显示在手机最上边的状态栏的图标
						notification.icon = R.drawable.ic_launcher;
						// 当有通知发生时，指示灯亮（设备已配置）
						notification.defaults = Notification.DEFAULT_LIGHTS;

						Intent notificationIntent = new Intent(context,
								UpdateActivity.class);
						// The notification starts UpdateActivity outside any running activity,
						// which Android only allows with a new task flag.
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						notificationIntent.putExtra("version_info",
								data.toString());
						String message = "发现软件新版本，请点击更新。";
						// Request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
						// checks and replaces its version_info extra with the latest data.
						PendingIntent contentIntent = PendingIntent.getActivity(
								context, 2, notificationIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						notification.setLatestEventInfo(context, "新消息提醒",
								message, contentIntent);
						// 点击通知后自动清除
						notification.flags |= Notification.FLAG_AUTO_CANCEL;

						// 通知时间
						notification.when = System.currentTimeMillis();
						// 显示在屏幕左上角的提示信息
						notification.tickerText = message;

						// 获取状态通知管理器
						NotificationManager manager = (android.app.NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						// 通知
						manager.notify(2, notification);
					}

				} else if (result.isSuccess()) {
					alertNoNewVersion();
				} else {
					alertError(result);
				}
			} catch (Exception e) {
				// Any exception while handling the data, including JSON or intent errors, is
				// reported as "no new version" rather than as an error.
				alertNoNewVersion();
			}
		} else {
			// result is null on this path, so the error message is built from a null entity.
			alertError(result);
		}
	}

	/**
	 * 提示已经是最新版本
	 */
	private void alertNoNewVersion() {
		// 只在非后台自动检查时，报告已是最新版本
		if (!isAutoCheck) {
			Toast.makeText(activity, "当前版本已为最新版本", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 提示检查失败的原因（网络错误或服务器信息）
	 */
	private void alertError(ResponseEntity result) {
		if (!isAutoCheck) {
			Toast.makeText(activity, Tools.getErrorMessage(result), Toast.LENGTH_SHORT).show();
		}
	}

}
