/*
 * Sends JPush broadcasts through the base class's push helper and checks how the app's receiver
 * handles them. Opening a notification starts the order's detail screen. A message about the order
 * on screen updates its tip text or shows a dialog, while one about another order posts a
 * notification. A session_expired message signs out and stops push only when its session id
 * matches the current session. The next user then reads their own address database.
 */
package cy0j.ce.ceclient.receiver;

import static cn.jpush.android.api.JPushInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static cy0j.ce.ceclient.ui.settings.CommonUseAddressActivityTest.open;
import static cy0j.ce.ceclient.ui.settings.CommonUseAddressActivityTest.row;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.ui.order.UnfinishedOrderDetailActivity;
import cy0j.ce.ceclient.user.session.CurrentUserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class PushReceiverTest extends AppTestBase {

	@Test
	public void openedOrderNotificationOpensTheOrder() {
		// No sign-in is needed for an opened notification to start the order screen.
		push(ACTION_NOTIFICATION_OPENED, "{'type':'order_expired','orderId':'o1004'}");
		// The receiver starts the activity from the application, so the application's shadow
		// records it.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("o1004", started.getStringExtra("order_id"));
		assertEquals(UnfinishedOrderDetailActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void orderMessagesReachTheOrderOnScreenOrBecomeNotifications() {
		signIn();
		UnfinishedOrderDetailActivity screen = Robolectric.buildActivity(UnfinishedOrderDetailActivity.class,
				new Intent().putExtra("order_id", "o1003")).setup().get();
		// Waits until the detail screen has recorded o1003 as the order it shows, so the pushes
		// below concern the order on screen.
		waitFor(() -> "o1003".equals(UnfinishedOrderDetailActivity.currentOrderId));
		push(ACTION_MESSAGE_RECEIVED, "{'type':'store_grabed','orderId':'o1003','storeName':'好邻居'}");
		// store_grabed for the shown order replaces the tip with the store's name.
		assertEquals("您的订单已由商家好邻居处理", text(screen, R.id.txtTip));
		push(ACTION_MESSAGE_RECEIVED, "{'type':'store_pushed_count','orderId':'o1003','count':3}");
		assertEquals("您的订单已推送至3个商家", text(screen, R.id.txtTip));
		push(ACTION_MESSAGE_RECEIVED, "{'type':'confirm_postman_delivered','orderId':'o1003'}");
		// the detail refresh that store_grabed started may show its loading dialog after this one
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.txt_msg) != null
				&& text(d.getWindow().getDecorView(), R.id.txt_msg).startsWith("恭喜，该订单已完成")));

		// o1002 is not on screen, so this message becomes a system notification with id 12032115.
		push(ACTION_MESSAGE_RECEIVED, "{'type':'postman_grabed','orderId':'o1002','postmanName':'李师傅'}");
		Notification n = shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(12032115);
		assertEquals("您的订单已被快递员李师傅接手", shadowOf(n).getContentText().toString());
		// The notification's tap intent carries the order id for opening that order later.
		assertEquals("o1002", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("order_id"));
	}

	@Test
	public void sessionExpiredForTheCurrentSessionSignsOut() {
		signIn();
		// Opens the user's address list so the address database is in use before the sign-out.
		assertEquals("朝阳校区1号楼305室", text(row(open(true, 2), 0), R.id.txt_address)); // one address and the add row
		// A session id other than the current one is ignored.
		push(ACTION_MESSAGE_RECEIVED, "{'type':'session_expired','sessionId':'EARLIER'}");
		assertNotNull(CurrentUserManager.getCurrentUser());
		push(ACTION_MESSAGE_RECEIVED, "{'type':'session_expired','sessionId':'"
				+ CurrentUserManager.getCurrentUser().getSessionId() + "'}");
		assertNull(CurrentUserManager.getCurrentUser());
		// Signing out through the push also stops push delivery.
		assertTrue(isPushStopped(RuntimeEnvironment.getApplication()));
		signIn("13600000000"); // the next customer on this phone sees only their own addresses
		// A different first address shows that the second user's database was opened, not the
		// first user's.
		assertEquals("海淀校区学生公寓A座101室", text(row(open(true, 2), 0), R.id.txt_address));
	}
}
