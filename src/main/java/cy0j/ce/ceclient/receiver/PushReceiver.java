/*
 * Receives push broadcasts and turns them into app actions. A tapped "order expired" notification
 * opens that order's detail screen. A custom message either logs the user out, when it names the
 * session this device holds, or becomes an order status intent. onReceive parses the JSON extra
 * and chooses the intent action from its type. sendOrderNotification then either broadcasts the
 * intent to refresh an open screen or posts a system notification. Both methods and the logout
 * callback use the Context kept in mContext on the first broadcast.
 */
package cy0j.ce.ceclient.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.utils.LogUtil;
import cy0j.ce.ceclient.common.utils.Tools;
import cy0j.ce.ceclient.db.DBHelper;
import cy0j.ce.ceclient.ui.order.UnfinishedOrderDetailActivity;
import cy0j.ce.ceclient.user.session.CurrentUserManager;
import cy0j.ce.ceclient.user.session.UserInfo;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
	private static final String TAG = PushReceiver.class.getName();
	
	// 登录账号在其他地方登录，被踢出时收到该推送
	private static final String PUSH_TYPE_SESSION_EXPIRED = "session_expired";
	
	// 订单已过期，点击通知进入订单详情
	private static final String PUSH_TYPE_ORDER_EXPIRED = "order_expired";

	// 商家接单
	private static final String PUSH_TYPE_STORE_GRABED = "store_grabed";

	// 快递员接单
	private static final String PUSH_TYPE_POSTMAN_GRABED = "postman_grabed";

	// 快递员正在配送中
	private static final String PUSH_TYPE_POSTMAN_DELIVERING = "postman_delivering";

	// 快递员确认送达，等待用户确认收货
	private static final String PUSH_TYPE_CONFIRM_POSTMAN_DELIVERED = "confirm_postman_delivered";
	
	// 商家已推送的单数
	private static final String PUSH_TYPE_STORE_PUSHED_COUNT = "store_pushed_count";
	
	/**
	 * The first Context delivered to onReceive is kept. The alias callback may run after onReceive
	 * has returned, so it reads this field rather than the parameter.
	 */
	private Context mContext;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(mContext == null) {
			mContext = context;
		}
		if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			// 仅校验通知附加数据的格式
			String extraObjStr = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
			UserInfo currentUser = CurrentUserManager.getCurrentUser();
			if(currentUser != null) {
				try {
					// The parsed object is discarded, so a received notification never changes
					// state here; a malformed extra is only printed.
					new JSONObject(extraObjStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			String extraObjStr = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
			try {
				JSONObject notifyObj = new JSONObject(extraObjStr);
				// getString throws when "type" or "orderId" is missing; the catch below swallows
				// it and no screen opens.
				if(PUSH_TYPE_ORDER_EXPIRED.equals(notifyObj.getString("type"))) { // 进入订单详情页
					String orderId = notifyObj.getString("orderId");
					Intent viewOrderIntent = new Intent(context, UnfinishedOrderDetailActivity.class);
					viewOrderIntent.putExtra("order_id", orderId);
					// The receiver's context is not an Activity, so starting an activity from it
					// needs a new task.
					viewOrderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(viewOrderIntent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            LogUtil.debug(TAG, "received new message >>>>");
            LogUtil.debug(TAG, "message: " + bundle.getString(JPushInterface.EXTRA_MESSAGE)); 
            String data = bundle.getString(JPushInterface.EXTRA_EXTRA);
            try {
                LogUtil.debug(TAG, "extra: " + data);
                // A null or empty extra is ignored. Any exception after this point, including a
                // missing "type", is logged by the catch at the end and the message is dropped.
                if (data != null && !data.equals("")) {  
                    JSONObject json = new JSONObject(data);
                    String type = json.getString("type");
                    if(PUSH_TYPE_SESSION_EXPIRED.equals(type)) { // 被踢出登录
						UserInfo currentUser = CurrentUserManager.getCurrentUser();
						// A logout push carrying a different session id leaves the current user
						// signed in.
						if(currentUser!=null && currentUser.getSessionId().equals(json.getString("sessionId"))) {
							System.out.println("user "+currentUser.getUserId()+" has been kicked out");
							// Passing null as the alias clears it. Stopping push, clearing the
							// user and closing the database all wait for the callback, whatever
							// result code it reports.
							JPushInterface.setAlias(context, null, new TagAliasCallback() {
								@Override
								public void gotResult(int code, String alias, Set<String> tags) {
									JPushInterface.stopPush(mContext);
									CurrentUserManager.clearCurrentUser();
									DBHelper.closeDbInstance();
								}
							});
						}
                    } else { // 订单状态更改
                    	String orderId = Tools.getJsonString(json, "orderId");
            			// If the type matches none of the branches below, the action stays null.
            			// sendOrderNotification then neither broadcasts, because of its
            			// empty-action check, nor notifies, because notifyMsg stays null.
            			Intent broadcastIntent = new Intent();
            			broadcastIntent.putExtra("orderId", orderId);
            			if(PUSH_TYPE_CONFIRM_POSTMAN_DELIVERED.equals(type)) { 
            				broadcastIntent.setAction("ACTION_CONFIRM_RECEIVED");
            			} else if(PUSH_TYPE_STORE_GRABED.equals(type)) { 
            				broadcastIntent.setAction("ACTION_STORE_GRABED");
            				// getString throws if "storeName" is absent, so the whole update is
            				// lost rather than sent without a name.
            				broadcastIntent.putExtra("storeName", json.getString("storeName"));
            			} else if(PUSH_TYPE_POSTMAN_GRABED.equals(type)) { 
            				broadcastIntent.setAction("ACTION_POSTMAN_GRABED");
            				broadcastIntent.putExtra("postmanName", json.getString("postmanName"));
            			} else if(PUSH_TYPE_POSTMAN_DELIVERING.equals(type)) { 
            				broadcastIntent.setAction("ACTION_POSTMAN_DELIVERING");
            				broadcastIntent.putExtra("postmanName", json.getString("postmanName"));
            			} else if(PUSH_TYPE_STORE_PUSHED_COUNT.equals(type)) {
                            broadcastIntent.setAction("ACTION_STORE_PUSHED_COUNT");
                            broadcastIntent.putExtra("count", json.getInt("count"));
                        }
            			sendOrderNotification(broadcastIntent, orderId);
                    }
                }  
            } catch (Exception e){
            	LogUtil.error(TAG, e);
            }
        } 
	}
	
	/**
	 * 提醒用户，当前订单的最新进展状态
	 * @param intent
	 * @param orderId
	 */
	private void sendOrderNotification(Intent intent, String orderId) {

		// 收货确认或商家推单数时，直接发送广播
		if("ACTION_CONFIRM_RECEIVED".equals(intent.getAction()) 
				|| "ACTION_STORE_PUSHED_COUNT".equals(intent.getAction())) {
			// These two actions reach listeners whichever order screen is open, and never raise a
			// notification.
			mContext.sendBroadcast(intent);
		} else {
			boolean needNotify = false;
			String notifyMsg = null;
			// The static currentOrderId names the order shown on the detail screen. When it
			// matches, the open screen is refreshed by broadcast instead of being notified.
			if(UnfinishedOrderDetailActivity.currentOrderId != null 
					&& UnfinishedOrderDetailActivity.currentOrderId.equals(orderId)) {
				// 直接更新界面
				if(!TextUtils.isEmpty(intent.getAction())) {
					mContext.sendBroadcast(intent);
				}
			} else {
				// needNotify is set for every other order, but notifyMsg is only filled for the
				// three actions below, and both are needed to post a notification.
				needNotify = true;
				if("ACTION_STORE_GRABED".equals(intent.getAction())) {
					notifyMsg = "您的订单已由商家"+intent.getStringExtra("storeName")+"处理";
				} else if("ACTION_POSTMAN_GRABED".equals(intent.getAction())) {
					notifyMsg = "您的订单已被快递员"+intent.getStringExtra("postmanName")+"接手";
				} else if("ACTION_POSTMAN_DELIVERING".equals(intent.getAction())) {
					notifyMsg = "快递员"+intent.getStringExtra("postmanName")+"正在为您配送";
				}
			}
			if(needNotify && notifyMsg != null) {
				Notification notification = new Notification();
				notification.icon = R.drawable.ic_launcher;// 设置通知图标
				notification.defaults = Notification.DEFAULT_LIGHTS;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				// One fixed id serves both the notification and the PendingIntent request code. A
				// newer notification therefore replaces an older one, and FLAG_UPDATE_CURRENT
				// makes the tap open the latest order_id.
				int NOTIFICATION_ID = 12032115;
				
				Intent detailIntent = new Intent(this.mContext, UnfinishedOrderDetailActivity.class);
				detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				detailIntent.putExtra("order_id", orderId);
				PendingIntent contentIntent = PendingIntent.getActivity(this.mContext, NOTIFICATION_ID, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(this.mContext, "订单提醒", notifyMsg, contentIntent);
				// Auto-cancel removes the notification once the user taps it.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.when = System.currentTimeMillis();
				notification.tickerText = notifyMsg;

				NotificationManager manager = (NotificationManager) this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.notify(NOTIFICATION_ID, notification);
			}
		}
	}

}
