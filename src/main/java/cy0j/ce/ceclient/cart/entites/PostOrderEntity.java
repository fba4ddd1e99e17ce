/*
 * Serializable holder for the cart lines, the ids chosen for checkout and an optional store, so it
 * can be put in an Intent extra or a Bundle. The lists and store set on it must then be
 * serializable as well.
 */
package cy0j.ce.ceclient.cart.entites;

import cy0j.ce.ceclient.entites.StoreEntity;

import java.io.Serializable;
import java.util.List;

/**
 * 从购物车提交到下单页面的信息：购物车条目、选中结算的商品 id、指定的门店（可为 null）
 */
public class PostOrderEntity implements Serializable {

	private static final long serialVersionUID = -3404436563702381069L;

	private List<CartItem> cartItems;

	/**
	 * Ids here refer to the productId of entries in cartItems.
	 */
	private List<String> selectedProductIds;

	private StoreEntity specifiedStore;


	public List<CartItem> getCartItems() {
		return cartItems;
	}

	public void setCartItems(List<CartItem> cartItems) {
		this.cartItems = cartItems;
	}

	public List<String> getSelectedProductIds() {
		return selectedProductIds;
	}

	public void setSelectedProductIds(List<String> selectedProductIds) {
		this.selectedProductIds = selectedProductIds;
	}

	public StoreEntity getSpecifiedStore() {
		return specifiedStore;
	}

	public void setSpecifiedStore(StoreEntity specifiedStore) {
		this.specifiedStore = specifiedStore;
	}

}
