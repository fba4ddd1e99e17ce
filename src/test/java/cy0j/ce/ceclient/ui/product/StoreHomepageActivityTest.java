/*
 * Tests the store page opened with one StoreEntity: its own goods and in-store search, dialing its
 * phone, a store cart that replaces a free-mode cart, and a closed store that refuses goods. open
 * builds the screen and waits for goods rows; addButton and dialogMsg read the first row's add
 * button and the latest dialog's message.
 */
package cy0j.ce.ceclient.ui.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.cart.CartManager;
import cy0j.ce.ceclient.entites.StoreEntity;
import cy0j.ce.ceclient.ui.cart.CartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StoreHomepageActivityTest extends AppTestBase {

	private StoreHomepageActivity act;
	private ListView list;

	/** Opens the store page as ContentFragment does, with the store under "store_info". */
	private void open(String id, String name, String tel, boolean business) {
		StoreEntity store = new StoreEntity();
		store.setId(id);
		store.setName(name);
		store.setTel(tel);
		store.setBusiness(business);
		act = Robolectric.buildActivity(StoreHomepageActivity.class,
				new Intent().putExtra(StoreHomepageActivity.INTENT_KEY_STORE_INFO, store)).setup().get();
		list = (ListView) act.findViewById(R.id.listview);
		// More than one child means at least one goods row besides the loading footer.
		waitFor(() -> list.getChildCount() > 1);
	}

	private View addButton() {
		return list.getChildAt(0).findViewById(R.id.btn_add_to_cart);
	}

	private String dialogMsg() {
		return text(dialog().getWindow().getDecorView(), R.id.txt_msg);
	}

	@Test
	public void showsStoreDialsAndSearchesInStore() {
		open("s1", "便民超市", "010-65120001", true);
		assertEquals("便民超市", text(act, R.id.txt_name));
		assertEquals(18, list.getAdapter().getCount() - 1); // this store's goods only
		click(act, R.id.txt_phone);
		Intent dial = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-65120001", dial.getDataString());

		type(act, R.id.txt_search, "可乐");
		click(act, R.id.btn_search);
		// A count of 3 means two goods plus the footer.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("可口可乐", text(list.getChildAt(0), R.id.txt_name));
	}

	@Test
	public void storeCartReplacesFreeGoodsPaysAndClearsOnBack() {
		signIn();
		// A free-mode item already sits in the cart, so the store's first add must warn that the
		// cart will be cleared.
		CartManager.addItem(product("g6")); // as the search screen adds it
		CartManager.setCartMode(CartManager.CART_MODE_FREE);

		open("s1", "便民超市", "010-65120001", true);
		assertTrue(addButton().performClick());
		assertTrue(dialogMsg().contains("将清空购物车原有商品"));
		assertTrue(dialog().findViewById(R.id.btn_confirm).performClick());
		// After confirming, the pay bar shows a count of 1, the cart is in store mode and g6 is
		// gone.
		waitFor(() -> act.findViewById(R.id.layout_pay).getVisibility() == View.VISIBLE);
		assertEquals("购物车结算(1)", text(act, R.id.btn_pay));
		assertEquals("1", text(list.getChildAt(0), R.id.txt_cart_count));
		assertEquals(CartManager.CART_MODE_STORE, CartManager.getCartMode());
		assertEquals(null, CartManager.findExistItem(product("g6")));

		click(act, R.id.btn_pay);
		Intent cart = shadowOf(act).getNextStartedActivity();
		assertEquals(CartActivity.class.getName(), cart.getComponent().getClassName());
		// The cart screen receives this store, so checkout is limited to it.
		assertEquals("s1", ((StoreEntity) cart.getSerializableExtra(CartActivity.INTENT_KEY_SPECIFIED_STORE)).getId());

		// Back asks whether to drop this store's shopping; confirming finishes the screen and
		// empties the cart.
		click(act, R.id.btn_back);
		assertTrue(dialogMsg().contains("是否取消在该商家的购物"));
		assertTrue(dialog().findViewById(R.id.btn_confirm).performClick());
		assertTrue(act.isFinishing());
		assertTrue(CartManager.getCartItems().isEmpty());
	}

	@Test
	public void closedStoreRefusesAdding() {
		// The store is passed as not in business, so the add is refused with a toast and the cart
		// stays empty.
		open("s3", "深夜食堂", "010-66010003", false);
		assertTrue(addButton().performClick());
		assertEquals("该店铺已打烊，暂时不能下单", toast());
		assertTrue(CartManager.getCartItems().isEmpty());
	}
}
