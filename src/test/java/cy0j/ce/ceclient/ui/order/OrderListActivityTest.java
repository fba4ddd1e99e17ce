/*
 * Checks the order list screen against the stub server: tabs for unfinished, finished and
 * cancelled orders, multi- and single-product rows, opening details, confirming receipt from a
 * row, paging while more orders exist, and pull-to-refresh. open starts the screen and sets the
 * list and rows fields that row, tab and assertOpens read, so each test calls open first. Counts
 * include the footer row, so three orders give four.
 */
package cy0j.ce.ceclient.ui.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.utils.AES;
import cy0j.ce.ceclient.entites.OrderDetailEntity;
import cy0j.ce.ceclient.ui.common.dialog.AlertDialog;
import cy0j.ce.ceclient.ui.common.widget.HorizontalListView;
import cy0j.ce.ceclient.ui.common.widget.pullrefresh.PullToRefreshListView;

import org.junit.Test;

public class OrderListActivityTest extends OrderTestBase {

	private OrderListActivity list;
	private ListView rows;

	@Test
	public void tabsRowsDetailsAndConfirmReceipt() throws Exception {
		signedIn();
		open(4); // 进行中: o1003, o1002, o1004 and the footer
		// Row 0, o1003, holds several products and row 2, o1004, a single one.
		View multi = row(0), single = row(2);
		assertEquals(2, ((HorizontalListView) multi.findViewById(R.id.product_list)).getAdapter().getCount());
		assertEquals(View.GONE, multi.findViewById(R.id.layout_single_product).getVisibility());
		assertEquals(View.GONE, single.findViewById(R.id.product_list).getVisibility());
		assertEquals("蛋黄派", text(single, R.id.txt_name));
		assertEquals("24.00", text(single, R.id.txt_total_price));
		assertEquals(View.GONE, multi.findViewById(R.id.btn_confirm_receive).getVisibility());
		assertOpens(row(1), UnfinishedOrderDetailActivity.class, "o1002");

		row(1).findViewById(R.id.btn_confirm_receive).performClick(); // status 5
		Dialog qr = shown(ConfirmReceiveDialog.class);
		assertEquals(AES.encrypt("o1002@customer".getBytes()), scanQrCode(qr));
		// An order placed before the push makes the reload show one more: 3 orders plus the new
		// one plus the footer give 5.
		placeOrder();
		push("{\"type\":\"confirm_postman_delivered\",\"orderId\":\"o1002\"}");
		assertFalse(qr.isShowing());
		assertEquals("恭喜，该订单已确认完成", message(shown(AlertDialog.class)));
		waitFor(() -> rows.getCount() == 5); // reloaded

		tab(R.id.btn_finished);
		// The finished tab holds 2 orders plus the footer.
		waitFor(() -> rows.getCount() == 3 && "201501080001".equals(text(row(0), R.id.txt_order_no)));
		assertOpens(row(1), FinishedOrderDetailActivity.class, "o1001");
		tab(R.id.btn_canceled);
		// The cancelled tab holds 1 order plus the footer.
		waitFor(() -> rows.getCount() == 2 && "已取消".equals(text(row(0), R.id.txt_status)));
		assertOpens(row(0), FinishedOrderDetailActivity.class, "o1005");
	}

	@Test
	public void pagesWhileMoreAndPullRefreshes() throws Exception {
		signedIn();
		// Twenty new orders on top of the 3 unfinished ones make 23.
		for (int i = 0; i < 20; i++) {
			placeOrder();
		}
		open(21); // a page of 20 of the 23 unfinished orders
		rows.setSelection(20);
		// Selecting row 20, the footer of the first page, loads the next: 23 orders plus the
		// footer give 24.
		waitFor(() -> rows.getCount() == 24);
		rows.setSelection(23);
		idle(1);
		// With all 23 shown, selecting the last row loads nothing more.
		assertEquals(24, rows.getCount()); // no more pages

		String newest = call("order/orderAction.do?method=queryOrderDetail", "id", placeOrder()).getString("orderNo");
		rows.setSelection(0);
		idle(0);
		View pulled = list.findViewById(R.id.listview);
		// A drag from y 10 down to 600, one event every 50 ms, starting with down and ending with
		// up.
		int[] ys = { 10, 40, 300, 600, 600 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			pulled.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, action, 50, ys[i], 0));
		}
		// Refreshing reloads only the first page, 20 orders plus the footer, with the newest order
		// first.
		waitFor(() -> rows.getCount() == 21 && newest.equals(text(row(0), R.id.txt_order_no)));
	}

	private void open(int count) {
		list = start(OrderListActivity.class, new Intent());
		rows = ((PullToRefreshListView) list.findViewById(R.id.listview)).getRefreshableView();
		// The caller passes the expected count including the footer.
		waitFor(() -> rows.getCount() == count);
	}

	private void tab(int id) {
		list.findViewById(id).performClick();
		// Idling lets the tab's reload start before the caller polls for its rows.
		idle(0);
	}

	/** The row the list shows at a position (the screen is too short to hold them all). */
	private View row(int position) {
		// getView with no recycled view builds a new row for any position, so rows off screen can
		// be read; the view is not attached to the list.
		return rows.getAdapter().getView(position, null, rows);
	}

	private static String placeOrder() throws Exception {
		// Orders 10 of g1 to address a1 with pay method 3 and returns the new order's id.
		return call("order/orderAction.do?method=order", "products", "[{\"id\":\"g1\",\"amount\":10}]",
				"address_id", "a1", "pay_method", "3").getString("orderId");
	}

	private void assertOpens(View row, Class<?> screen, String orderId) {
		row.performClick();
		// The detail screen may start only after async work, so the test waits until an intent is
		// queued.
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// The row passes the order serialized under order_detail.
		assertEquals(orderId, ((OrderDetailEntity) next.getSerializableExtra("order_detail")).getId());
	}
}
