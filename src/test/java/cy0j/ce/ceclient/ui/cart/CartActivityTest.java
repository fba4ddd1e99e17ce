/*
 * Fills the static cart with three product ids, one unknown to the server, and opens the cart
 * screen. It drives the screen through its rows and buttons. One test changes amounts, selects
 * goods, checks totals and submits the chosen goods to the order screen. The other opens the cart
 * for one store, selects everything in edit mode and removes it, then shows that nothing is left
 * to pay for.
 */
package cy0j.ce.ceclient.ui.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.cart.CartManager;
import cy0j.ce.ceclient.cart.entites.PostOrderEntity;
import cy0j.ce.ceclient.entites.StoreEntity;
import cy0j.ce.ceclient.ui.order.OrderSubmitActivity;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CartActivityTest extends AppTestBase {

	/**
	 * Both are set by open() and used by row() and the tests.
	 */
	private CartActivity act;
	private ListView list;

	/** Milk (3.2), shampoo (29.9) and goods the server no longer has in the cart. */
	private void open(Intent intent) {
		// The cart is static, so it is cleared first to start from exactly these three goods.
		CartManager.clearCart();
		// g404 is unknown to the server, so only two rows appear.
		for (String id : Arrays.asList("g15", "g4", "g404")) {
			CartManager.addItem(product(id));
		}
		act = Robolectric.buildActivity(CartActivity.class, intent).setup().get();
		list = (ListView) act.findViewById(R.id.listview);
		waitFor(() -> list.getChildCount() == 2);
	}

	/**
	 * Finds a row by its displayed product name; fails the test if no row has that name.
	 */
	private View row(String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(text(list.getChildAt(i), R.id.txt_name))) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	/**
	 * Unlike click(), this does not run the main looper, since the row handlers update the screen
	 * at once.
	 */
	private static void tap(View row, int id) {
		assertTrue(row.findViewById(id).performClick());
	}

	@Test
	public void selectCountTotalAndSubmit() {
		open(new Intent()); // as MenuFragment opens it
		click(act, R.id.btn_submit);
		assertEquals("请选择要结算的商品", toast());

		View milk = row("蒙牛纯牛奶");
		// Two adds take milk from 1 to 3.
		tap(milk, R.id.btn_add);
		tap(milk, R.id.btn_add);
		assertEquals("3", text(milk, R.id.txt_amount));
		assertTrue(Color.luminance(((TextView) milk.findViewById(R.id.txt_amount)).getCurrentTextColor()) < 0.2f); // dark on white
		// Milk goes back to 2; shampoo, already at 1, stays at 1.
		tap(milk, R.id.btn_minus);
		tap(row("海飞丝洗发水"), R.id.btn_minus);
		assertEquals("1", text(row("海飞丝洗发水"), R.id.txt_amount)); // never below 1
		tap(milk, R.id.btn_add);
		// The row's amount is written through to the cart manager.
		assertEquals(3, CartManager.findExistItem(product("g15")).getAmount());

		tap(milk, R.id.checkbox_select);
		// Milk alone: 3 x 3.2 = 9.6.
		assertEquals("9.6", text(act, R.id.txt_total_price));
		click(act, R.id.layout_checkall_pay);
		assertTrue(((CheckBox) act.findViewById(R.id.checkbox_all_pay)).isChecked());
		// Check-all adds shampoo: 9.6 + 29.9 = 39.5.
		assertEquals("39.5", text(act, R.id.txt_total_price));

		click(act, R.id.btn_submit);
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(OrderSubmitActivity.class.getName(), next.getComponent().getClassName());
		PostOrderEntity order = (PostOrderEntity) next.getSerializableExtra(OrderSubmitActivity.INTENT_KEY_ORDER_INFO);
		// Compared as sets, so the order of the selected ids doesn't matter.
		assertEquals(new HashSet<String>(Arrays.asList("g15", "g4")), new HashSet<String>(order.getSelectedProductIds()));
		// Only the two displayed goods go into the order; g404 is left out.
		assertEquals(2, order.getCartItems().size());
	}

	@Test
	public void storeCartEditSelectAllRemoves() {
		StoreEntity store = new StoreEntity();
		store.setId("s1");
		store.setName("便民超市");
		// A store in the intent shows the store header above the list.
		open(new Intent().putExtra(CartActivity.INTENT_KEY_SPECIFIED_STORE, store)); // as the store page opens it
		assertEquals(View.VISIBLE, act.findViewById(R.id.layout_store_info).getVisibility());
		assertEquals("便民超市", text(act, R.id.txt_store_name));

		// Selects both goods for payment first, so the final submit shows that removal also drops
		// them from the selection.
		click(act, R.id.layout_checkall_pay);
		click(act, R.id.btn_edit_or_finish_edit);
		assertEquals(View.VISIBLE, act.findViewById(R.id.layout_edit).getVisibility());
		click(act, R.id.layout_checkall_edit);
		click(act, R.id.btn_remove);
		// Removal empties the list once the screen has refreshed.
		waitFor(() -> list.getChildCount() == 0);
		assertEquals(null, CartManager.findExistItem(product("g15")));
		assertEquals(null, CartManager.findExistItem(product("g4")));
		// Leaves edit mode so the submit button is reachable again.
		click(act, R.id.btn_edit_or_finish_edit);
		click(act, R.id.btn_submit);
		assertEquals("请选择要结算的商品", toast()); // removed goods are no longer to pay for
	}
}
