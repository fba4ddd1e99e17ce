/*
 * Checks both order detail screens against the stub server's orders. The unfinished screen shows
 * the order, confirms receipt by QR code and a delivery push, cancels after a prompt, resends a
 * timed-out order and reacts to store pushes for its own order. The finished screen rates the
 * courier once and then shows the rating read-only, and hides appraisal for a cancelled order. The
 * OrderTestBase helpers open screens, find shown dialogs, send pushes and call the server
 * directly.
 */
package cy0j.ce.ceclient.ui.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.utils.AES;
import cy0j.ce.ceclient.ui.common.dialog.AlertDialog;
import cy0j.ce.ceclient.ui.common.dialog.ConfirmDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** UnfinishedOrderDetailActivity and FinishedOrderDetailActivity. */
public class OrderDetailActivitiesTest extends OrderTestBase {

	@Test
	public void unfinishedShowsOrderConfirmsReceiptAndCancels() throws Exception {
		signedIn();
		// o1002 is delivered and awaiting receipt, with two products and paid cash on delivery.
		UnfinishedOrderDetailActivity delivered = open(UnfinishedOrderDetailActivity.class, "o1002");
		assertEquals("朝阳校区1号楼305室", text(delivered, R.id.txt_customer_address));
		assertEquals("13800000000", text(delivered, R.id.txt_customer_phone));
		assertEquals("货到付款", text(delivered, R.id.txt_paymethod));
		assertEquals("2015-01-10 09:40", text(delivered, R.id.time3));
		assertEquals("鲜果时光", text(delivered, R.id.txt_store_name));
		assertEquals("李师傅", text(delivered, R.id.txt_postman));
		assertEquals("29.40", text(delivered, R.id.txt_total_price));
		assertEquals(2, ((android.widget.ListView) delivered.findViewById(R.id.listview)).getChildCount());

		click(delivered, R.id.btn_confirm_receive);
		Dialog qr = shown(ConfirmReceiveDialog.class);
		// The QR code holds the AES-encrypted text o1002@customer.
		assertEquals(AES.encrypt("o1002@customer".getBytes()), scanQrCode(qr));
		// This push plays the courier confirming delivery; it closes the QR dialog and shows the
		// completion message.
		push("{\"type\":\"confirm_postman_delivered\",\"orderId\":\"o1002\"}");
		assertFalse(qr.isShowing());
		Dialog done = shown(AlertDialog.class);
		// With the 29.40 total, the message awards 29 points.
		assertEquals("恭喜，该订单已完成。此次消费获得29积分，如果满意请给5星好评。", message(done));
		tap(done, R.id.btn_confirm);
		// Confirming sets RESULT_CODE_ORDER_FINISHED and starts the finished detail screen.
		assertEquals(UnfinishedOrderDetailActivity.RESULT_CODE_ORDER_FINISHED, shadowOf(delivered).getResultCode());
		assertEquals(FinishedOrderDetailActivity.class.getName(),
				shadowOf(delivered).getNextStartedActivity().getComponent().getClassName());

		// as the push notification opens an order: by id
		Intent byId = new Intent().putExtra(UnfinishedOrderDetailActivity.INTENT_KEY_ORDER_ID, "o1003");
		List<Runnable> fetch = new ArrayList<Runnable>();
		// Every AsyncTask started while this override holds is queued in fetch instead of running.
		ShadowPausedAsyncTask.overrideExecutor(fetch::add);
		ActivityController<UnfinishedOrderDetailActivity> left = Robolectric.buildActivity(UnfinishedOrderDetailActivity.class, byId).setup();
		// Passing null drops the override, so later tasks run on the default executor.
		ShadowPausedAsyncTask.overrideExecutor(null);
		left.pause().saveInstanceState(new Bundle()).stop(); // the user leaves before the detail arrives
		// The held detail fetch runs only now, after the screen was stopped and its state saved.
		fetch.forEach(Runnable::run);
		// The stopped screen still fills in its views when the late detail arrives.
		waitFor(() -> "便民超市".equals(text(left.get(), R.id.txt_store_name)));
		UnfinishedOrderDetailActivity fresh = start(UnfinishedOrderDetailActivity.class, byId);
		waitFor(() -> "便民超市".equals(text(fresh, R.id.txt_store_name)));
		click(fresh, R.id.btn_cancel_order_header);
		Dialog ask = shown(ConfirmDialog.class);
		assertEquals("是否取消当前订单？", message(ask));
		tap(ask, R.id.btn_confirm);
		// Cancelling goes through the server, so the test polls until the screen finishes with
		// RESULT_CODE_ORDER_CANCELED.
		waitFor(fresh::isFinishing);
		assertEquals(UnfinishedOrderDetailActivity.RESULT_CODE_ORDER_CANCELED, shadowOf(fresh).getResultCode());
	}

	@Test
	public void timedOutOrderOffersCancelAndResend() throws Exception {
		signedIn();
		// o1004 has timed out, so there is no order trace yet.
		UnfinishedOrderDetailActivity timedOut = open(UnfinishedOrderDetailActivity.class, "o1004");
		assertEquals(View.GONE, timedOut.findViewById(R.id.layout_order_trace).getVisibility());
		click(timedOut, R.id.btn_cancel_order);
		// Dismissing the prompt with btn_cancel leaves the order as it was, so it can still be
		// resent.
		tap(shown(ConfirmDialog.class), R.id.btn_cancel);
		click(timedOut, R.id.btn_resend_order);
		waitFor(() -> "订单已重新提交成功".equals(toast()));
		assertEquals(View.VISIBLE, timedOut.findViewById(R.id.layout_order_trace).getVisibility());
		// After resending, the trace shows a first time starting with today's date.
		assertTrue(text(timedOut, R.id.time1).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		assertEquals(View.VISIBLE, timedOut.findViewById(R.id.btn_cancel_order_header).getVisibility());
	}

	@Test
	public void pushesForThisOrderShowTipAndReload() throws Exception {
		signedIn();
		UnfinishedOrderDetailActivity screen = open(UnfinishedOrderDetailActivity.class, "o1004");
		// The order is resent straight on the server, so the screen learns of it only from the
		// pushes below.
		call("order/orderAction.do?method=reOrder", "order_id", "o1004"); // resent elsewhere
		// A push counting stores for this order shows the tip with that count, here 3.
		push("{\"type\":\"store_pushed_count\",\"orderId\":\"o1004\",\"count\":3}");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tip).getVisibility());
		assertEquals("您的订单已推送至3个商家", text(screen, R.id.txtTip));
		push("{\"type\":\"store_grabed\",\"orderId\":\"o1004\",\"storeName\":\"便民超市\"}");
		assertEquals("您的订单已由商家便民超市处理", text(screen, R.id.txtTip));
		// A grab push updates the tip and the screen then reloads until the order trace shows.
		waitFor(() -> screen.findViewById(R.id.layout_order_trace).getVisibility() == View.VISIBLE);
	}

	@Test
	public void finishedRatesCourierOnceThenShowsItReadOnly() throws Exception {
		signedIn();
		FinishedOrderDetailActivity screen = open(FinishedOrderDetailActivity.class, "o1001");
		assertEquals("李师傅", text(screen, R.id.txt_postman));
		assertEquals("便民超市", text(screen, R.id.txt_store));
		assertEquals("29.00", text(screen, R.id.txt_total_price));
		RatingBar postman = (RatingBar) screen.findViewById(R.id.postman_rating);
		// Touching the courier's bar at 70 % of its width opens the appraisal dialog instead of
		// setting the rating directly.
		touch(postman, 0.7f);
		Dialog appraise = shown(AppraiseDialog.class);
		RatingBar stars = (RatingBar) appraise.findViewById(R.id.rating);
		touch(stars, 0.5f, -0.1f); // dragged off: no stars
		tap(appraise, R.id.btn_submit);
		assertEquals("请选择评分", toast());
		// A touch at 99 % of the width gives the full 5 stars.
		touch(stars, 0.99f);
		((TextView) appraise.findViewById(R.id.txt_comment)).setText("送得很快");
		tap(appraise, R.id.btn_submit);
		waitFor(() -> "评论提交成功".equals(toast()));
		// After a successful submit the courier rating turns read-only with 5 stars and the
		// comment, while the store rating stays editable.
		assertTrue(postman.isIndicator());
		assertEquals(5, postman.getRating(), 0);
		assertEquals("送得很快", text(screen, R.id.txt_postman_appraise));
		assertFalse(((RatingBar) screen.findViewById(R.id.store_rating)).isIndicator());

		// Cancelling o1003 on the server makes it a finished order with no appraisal.
		call("order/orderAction.do?method=cancelOrder", "order_id", "o1003"); // a store had it
		FinishedOrderDetailActivity cancelled = open(FinishedOrderDetailActivity.class, "o1003");
		assertEquals(View.GONE, cancelled.findViewById(R.id.layout_appraise_info).getVisibility());
		Robolectric.buildActivity(FinishedOrderDetailActivity.class, cancelled.getIntent()).setup().recreate(); // turned
		// No assertion follows: the test only requires that recreating and idling do not throw.
		idle(1);
	}
}
