/*
 * Drives the product search screen against the server's goods: text search in sales order, paging
 * by scrolling to the list's end, the sort and category popups, and adding to the cart first
 * signed out and then signed in. Each test builds the screen through open, which keeps the
 * controller, activity and list view in fields that rows() reads. After a recreate, list must be
 * looked up again, because the old view belongs to the destroyed activity.
 */
package cy0j.ce.ceclient.ui.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.cart.CartManager;
import cy0j.ce.ceclient.category.entites.CategoryOneEntity;
import cy0j.ce.ceclient.category.entites.CategoryTwoEntity;
import cy0j.ce.ceclient.entites.ProductEntity;
import cy0j.ce.ceclient.ui.LoginActivity;
import cy0j.ce.ceclient.ui.cart.CartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ProductSearchActivityTest extends AppTestBase {

	/**
	 * Replaced by open and after ctl.recreate(); a stale list would count the old activity's rows.
	 */
	private ProductSearchActivity act;
	private ListView list;

	/**
	 * Kept so the sort test can rebuild the same screen as the system does on a rotation.
	 */
	private ActivityController<ProductSearchActivity> ctl;

	private void open(Intent intent) {
		ctl = Robolectric.buildActivity(ProductSearchActivity.class, intent).setup();
		act = ctl.get();
		list = (ListView) act.findViewById(R.id.listview);
	}

	/**
	 * The most recent popup window of the whole application, so right after a click it is the
	 * popup that click opened.
	 */
	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private int rows() {
		// The adapter counts one more than the goods; for example getCount() 21 means 20 goods.
		return list.getAdapter().getCount() - 1; // less the loading footer
	}

	@Test
	public void textSearchInSalesOrderAndPagingOnScrollToEnd() {
		// With tasks run inline, the first page's query runs during setup; resetting to null
		// restores the default executor, so later pages are awaited with waitFor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // page 1 runs as soon as it is asked for
		open(new Intent().putExtra(ProductSearchActivity.INTENT_KEY_SEARCH_STR, "ml"));
		ShadowPausedAsyncTask.overrideExecutor(null);
		// At least two rows are needed for the sales-order check to compare anything.
		waitFor(() -> rows() > 1);
		assertEquals("销量最高", text(act, R.id.txt_sort));
		// Each item i-1 must have sales no lower than item i, matching the "销量最高" label.
		for (int i = 1; i < rows(); i++) {
			assertTrue(((ProductEntity) list.getAdapter().getItem(i - 1)).getSales()
					>= ((ProductEntity) list.getAdapter().getItem(i)).getSales());
		}

		// An empty search lists all goods: the first page holds 20 rows, selecting row 19 asks for
		// the next page, and 25 rows in total means the second page brought 5.
		type(act, R.id.txt_search, "");
		click(act, R.id.btn_search);
		waitFor(() -> rows() == 20);
		list.setSelection(19);
		waitFor(() -> rows() == 25);
		list.setSelection(24);
		// Running the main looper lets the screen react to the last selection before the footer is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, list.findViewById(R.id.layout_loading).getVisibility()); // no more pages
	}

	@Test
	public void sortAndCategoryPopupsQuery() {
		// Only the second-level category's name is shown in txt_category; the first level passes
		// just its id.
		CategoryOneEntity c1 = new CategoryOneEntity();
		c1.setId("c1");
		CategoryTwoEntity c11 = new CategoryTwoEntity();
		c11.setId("c11");
		c11.setName("饮料");
		open(new Intent().putExtra(ProductSearchActivity.INTENT_KEY_CATEGORY1, c1)
				.putExtra(ProductSearchActivity.INTENT_KEY_CATEGORY2, c11));
		waitFor(() -> rows() == 8);
		assertEquals("饮料", text(act, R.id.txt_category));
		// The 8 rows must show again in the rebuilt activity, so list is read afresh before
		// waiting.
		act = ctl.recreate().get(); // turned
		list = (ListView) act.findViewById(R.id.listview);
		waitFor(() -> rows() == 8);

		click(act, R.id.btn_sort);
		PopupWindow sort = popup();
		assertTrue(sort.getContentView().findViewById(R.id.item_price).performClick());
		assertEquals("价格最低", text(act, R.id.txt_sort));
		waitFor(() -> "农夫山泉".equals(text(list.getChildAt(0), R.id.txt_name)));
		// The count of shown dialogs stands for the number of queries made so far.
		int searches = ShadowDialog.getShownDialogs().size();
		click(act, R.id.btn_sort);
		assertTrue(sort.getContentView().findViewById(R.id.item_price).performClick());
		assertEquals(searches, ShadowDialog.getShownDialogs().size()); // same sort: no new query

		// The category popup is a CategoryWin: the first level has 4 rows headed by "全部分类";
		// tapping row 2 fills the second level with 3 rows headed by its "全部" entry, and tapping
		// row 2 there closes the popup and queries that category.
		click(act, R.id.btn_category);
		waitFor(() -> popup() instanceof CategoryWin);
		PopupWindow cate = popup();
		ListView one = (ListView) cate.getContentView().findViewById(R.id.listview_cate_one);
		ListView two = (ListView) cate.getContentView().findViewById(R.id.listview_cate_two);
		waitFor(() -> one.getChildCount() == 4);
		assertEquals("全部分类", text(one.getChildAt(0), R.id.txt_name));
		assertTrue(one.getChildAt(2).performClick());
		waitFor(() -> two.getChildCount() == 3);
		assertEquals("全部水果生鲜", text(two.getChildAt(0), R.id.txt_name));
		assertTrue(two.getChildAt(2).performClick());
		assertFalse(cate.isShowing());
		assertEquals("蔬菜", text(act, R.id.txt_category));
		waitFor(() -> rows() == 2 && "黄瓜".equals(text(list.getChildAt(0), R.id.txt_name)));
	}

	@Test
	public void addToCartAndCartButton() {
		// Signed out, the cart button only toasts, and adding asks for sign-in; confirming opens
		// the login screen and finishes this one.
		open(new Intent().putExtra(ProductSearchActivity.INTENT_KEY_SEARCH_STR, "可乐"));
		waitFor(() -> rows() == 2);
		click(act, R.id.btn_cart);
		assertEquals("购物车中还没有商品", toast());
		assertTrue(list.getChildAt(0).findViewById(R.id.btn_add_to_cart).performClick());
		assertEquals("亲，登陆以后才可以购物哦", text(dialog().getWindow().getDecorView(), R.id.txt_msg));
		assertTrue(dialog().findViewById(R.id.btn_confirm).performClick());
		assertEquals(LoginActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertTrue(act.isFinishing());

		// Signed in, two taps on one product set its row count to 2 and the cart to free mode,
		// while the screen's badge shows 1 for one kind of goods.
		signIn();
		open(new Intent().putExtra(ProductSearchActivity.INTENT_KEY_SEARCH_STR, "可乐"));
		waitFor(() -> rows() == 2);
		View cola = list.getChildAt(0);
		cola.findViewById(R.id.btn_add_to_cart).performClick();
		cola.findViewById(R.id.btn_add_to_cart).performClick();
		assertEquals("2", text(cola, R.id.txt_cart_count));
		assertEquals(CartManager.CART_MODE_FREE, CartManager.getCartMode());
		assertEquals("1", text(act, R.id.txt_cart_count));
		click(act, R.id.btn_cart);
		assertEquals(CartActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}
}
