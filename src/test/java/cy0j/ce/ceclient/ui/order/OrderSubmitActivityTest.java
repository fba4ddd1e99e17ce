/*
 * Checks the order form with the stub server. One test goes from the cart, where selected goods
 * move to the form, through picking an address and a pay method, to submitting and opening the new
 * order. The other uses stored defaults and checks each refusal the server gives: minimum price,
 * delivery range, goods from several stores, and no store or no courier for the address. The
 * helpers add an address as the local default, build the form as the cart would, and submit and
 * confirm a refusal.
 */
package cy0j.ce.ceclient.ui.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.cart.CartManager;
import cy0j.ce.ceclient.cart.entites.CartItem;
import cy0j.ce.ceclient.cart.entites.PostOrderEntity;
import cy0j.ce.ceclient.common.Constants;
import cy0j.ce.ceclient.db.AddressDB;
import cy0j.ce.ceclient.entites.AddressEntity;
import cy0j.ce.ceclient.entites.OrderDetailEntity;
import cy0j.ce.ceclient.entites.StoreEntity;
import cy0j.ce.ceclient.ui.cart.CartActivity;
import cy0j.ce.ceclient.ui.common.dialog.AlertDialog;
import cy0j.ce.ceclient.ui.settings.CommonUseAddressActivity;
import cy0j.ce.ceclient.ui.settings.PayMethodActivity;
import cy0j.ce.ceclient.userprofiles.UserProfileManager;

import java.util.ArrayList;

import org.junit.Test;

public class OrderSubmitActivityTest extends OrderTestBase {

	@Test
	public void orderFromCartWithPickedAddressAndPayMethod() throws Exception {
		signedIn();
		// Two g3, three g15 and one g1 give three cart rows.
		for (String id : new String[] { "g3", "g3", "g15", "g15", "g15", "g1" }) {
			CartManager.addItem(product(id));
		}
		CartActivity cart = start(CartActivity.class, new Intent());
		ListView cartRows = (ListView) cart.findViewById(R.id.listview);
		waitFor(() -> cartRows.getChildCount() == 3);
		for (int i = 0; i < 3; i++) { // all but the cola
			View row = cartRows.getChildAt(i);
			if (!"可口可乐".equals(text(row, R.id.txt_name))) {
				row.findViewById(R.id.checkbox_select).performClick();
			}
		}
		click(cart, R.id.btn_submit);
		OrderSubmitActivity form = start(OrderSubmitActivity.class, shadowOf(cart).getNextStartedActivity());
		// 8.5 × 2 + 3.2 × 3 = 17 + 9.6 = 26.6.
		assertEquals("26.6", text(form, R.id.txt_total_price)); // 8.5 × 2 + 3.2 × 3
		assertEquals("货到付款", text(form, R.id.txt_pay_method));
		click(form, R.id.btn_submit); // no address stored locally yet
		assertEquals("请选择收货地址", toast());

		click(form, R.id.layout_address);
		Intent pick = shadowOf(form).getNextStartedActivity();
		CommonUseAddressActivity addresses = start(CommonUseAddressActivity.class, pick);
		ListView rows = (ListView) addresses.findViewById(R.id.listview);
		waitFor(() -> rows.getChildCount() == 2); // a1 and the "add" row
		rows.getChildAt(0).performClick();
		// Robolectric does not route results between separately built activities, so the picked
		// address is handed back by hand.
		shadowOf(form).receiveResult(pick, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
		assertEquals("朝阳校区1号楼305室", text(form, R.id.txt_address));

		click(form, R.id.layout_pay_method);
		Intent choose = shadowOf(form).getNextStartedActivity();
		PayMethodActivity payMethods = start(PayMethodActivity.class, choose);
		click(payMethods, R.id.link_alipay);
		shadowOf(form).receiveResult(choose, shadowOf(payMethods).getResultCode(), shadowOf(payMethods).getResultIntent());
		assertEquals("支付宝", text(form, R.id.txt_pay_method));

		click(form, R.id.btn_submit);
		waitFor(form::isFinishing);
		assertEquals("订单提交成功", toast());
		OrderDetailEntity order = (OrderDetailEntity) shadowOf(form).getNextStartedActivity().getSerializableExtra("order_detail");
		// The order price has two decimals, and Alipay is pay method 1.
		assertEquals("26.60", order.getOrderPrice());
		assertEquals(1, order.getPayMethod());
		// Submitting also closes the cart, and only the unselected cola, g1, stays in it.
		assertTrue(cart.isFinishing());
		assertEquals("g1", CartManager.getCartItems().get(0).getProductId()); // the rest left the cart
		assertEquals(1, CartManager.getCartItems().size());
	}

	@Test
	public void storedDefaultsAndEachServerRefusal() throws Exception {
		signedIn();
		// The stored pay method and default address fill the form without any picking.
		UserProfileManager.setDefaultPayMethod(CUSTOMER, Constants.PAY_METHOD_WEIXIN);
		useAddress("ar1", "b11");
		OrderSubmitActivity form = form(null, "g1", 1);
		assertTrue(text(form, R.id.txt_address).endsWith("101室"));
		assertEquals("微信支付", text(form, R.id.txt_pay_method));
		// One g1 totals 3.00, below the store's minimum of 20.
		assertEquals("订单金额3.00元，未达到商家便民超市的起送价20元", refusal(form));
		StoreEntity s3 = new StoreEntity();
		s3.setId("s3");
		// Naming store s3 for two g9 gives the out-of-range refusal.
		assertEquals("您的收货地址不在该商家派送范围内", refusal(form(s3, "g9", 2)));
		// These refusals keep the form open for another try.
		assertFalse(form.isFinishing());

		// Goods from two stores make the server turn the order into an offline one.
		form = form(null, "g1", 1, "g6", 1); // from two stores: an offline order
		click(form, R.id.btn_submit);
		Dialog offline = shown(AlertDialog.class);
		assertTrue(message(offline).contains("需要从多个商家采购"));
		assertFalse(form.isFinishing()); // the detail opens after the dialog
		tap(offline, R.id.btn_confirm);
		waitFor(form::isFinishing);

		useAddress("ar3", "b31");
		form = form(null, "g1", 10);
		assertEquals("非常抱歉，您指定的收货地址暂无提供服务的商家。", refusal(form));
		// With no store or courier for the address, confirming the refusal closes the form.
		assertTrue(form.isFinishing());
		useAddress("ar4", "b41");
		form = form(null, "g1", 10);
		assertEquals("非常抱歉，您指定的收货地址暂无提供服务的快递员。", refusal(form));
		assertTrue(form.isFinishing());
	}

	/** Adds an address on the server and stores it as the local default, as the address screens do. */
	private static void useAddress(String areaId, String buildingId) throws Exception {
		// The server assigns the id, which is then stored locally and made the default address.
		AddressEntity a = new AddressEntity();
		a.setId(call("address/addressAction.do?method=addAddress", "area_id", areaId, "building_id", buildingId,
				"unit", "101室", "phone", CUSTOMER).getString("id"));
		a.setUnit("101室");
		AddressDB.insertAddress(a);
		AddressDB.updateDefaultAddress(a.getId());
	}

	/** The form as the cart opens it, for these goods (id, amount, ...), all selected. */
	private static OrderSubmitActivity form(StoreEntity store, Object... goods) {
		// goods alternates product id and amount; an odd-length array fails at goods[i + 1], and
		// an amount that is not an Integer throws ClassCastException.
		PostOrderEntity post = new PostOrderEntity();
		post.setCartItems(new ArrayList<CartItem>());
		post.setSelectedProductIds(new ArrayList<String>());
		post.setSpecifiedStore(store);
		for (int i = 0; i < goods.length; i += 2) {
			CartItem item = new CartItem();
			item.setProductId((String) goods[i]);
			item.setAmount((Integer) goods[i + 1]);
			item.setProduct(product((String) goods[i]));
			post.getCartItems().add(item);
			post.getSelectedProductIds().add(item.getProductId());
		}
		// The cart hands the order over under order_info.
		return start(OrderSubmitActivity.class, new Intent().putExtra("order_info", post));
	}

	/** Submits and returns the refusal dialog's message, once confirmed. */
	private static String refusal(OrderSubmitActivity form) {
		// Confirming the dialog happens before the message is returned, so the form may already be
		// finishing when the caller checks it.
		click(form, R.id.btn_submit);
		Dialog d = shown(AlertDialog.class);
		String msg = message(d);
		tap(d, R.id.btn_confirm);
		return msg;
	}
}
