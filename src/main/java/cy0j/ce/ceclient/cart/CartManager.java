/*
 * Keeps the shopping cart in a private SharedPreferences file named "cart". Each entry maps a
 * product ID to an int amount, and one extra key holds the cart mode. Every operation first
 * rebuilds the item list with getCartItems and then writes a single key synchronously with commit.
 */
package cy0j.ce.ceclient.cart;

import android.content.Context;
import android.content.SharedPreferences;

import cy0j.ce.ceclient.application.GlobalVars;
import cy0j.ce.ceclient.cart.entites.CartItem;
import cy0j.ce.ceclient.entites.ProductEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CartManager {

	private static SharedPreferences pref = GlobalVars.getContext().getSharedPreferences("cart", Context.MODE_PRIVATE);
	private static String KEY_CART_MODE = "cart_mode";
	/**
	 * Mode values stored under KEY_CART_MODE; 0 means no mode has been set.
	 */
	public static int CART_MODE_STORE = 1, CART_MODE_FREE = 2;

	public static int getCartMode() {
		return pref.getInt(KEY_CART_MODE, 0);
	}

	public static void setCartMode(int mode) {
		pref.edit().putInt(KEY_CART_MODE, mode).commit();
	}

	/**
	 * 获得购物车中所有的条目
	 */
	public static List<CartItem> getCartItems() {
		List<CartItem> list = new ArrayList<CartItem>();
		Map<String, ?> all = pref.getAll();
		Iterator<String> iterator = all.keySet().iterator();
		while (iterator.hasNext()) {
			String productId = iterator.next();
			// Skips the mode entry so it is not turned into a cart item.
			if (!KEY_CART_MODE.equals(productId)) {
				CartItem item = new CartItem();
				// Casts every other stored value to Integer; amounts are only ever written with
				// putInt.
				item.setAmount((Integer)all.get(productId));
				item.setProductId(productId);
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * 添加商品到购物车，已存在则数量加一
	 */
	public static CartItem addItem(ProductEntity product) {
		// A product already held with amount 2 is written back as 3. A product not in the cart
		// gets a new item with amount 1.
		CartItem result = null;
		List<CartItem> cartItemList = getCartItems();
		for(int i= 0 ;i<cartItemList.size() ; i++){
			CartItem item = cartItemList.get(i);
			if (item.getProductId().equals(product.getId())) {
				item.setAmount(item.getAmount()+1);
				result = item;
				break;
			}
		}
		if(result == null){
			result = new CartItem();
			result.setAmount(1);
			result.setProductId(product.getId());				
		}
		pref.edit().putInt(result.getProductId(), result.getAmount()).commit();
		return result;
	}

	/**
	 * 查找已存在的条目
	 */
	public static CartItem findExistItem(ProductEntity product) {
		CartItem result = null;
		List<CartItem> cartItemList = getCartItems();
		for (CartItem item : cartItemList) {
			if (item.getProductId().equals(product.getId())) {
				result = item;
				break;
			}
		}
		return result;
	}

	/**
	 * 清空购物车中所有的条目
	 */
	public static void clearCart() {
		// Removes the mode key too, so getCartMode returns 0 afterwards.
		pref.edit().clear().commit();
	}

	/**
	 * 删除购物车中的商品
	 */
	public static void removeItem(ProductEntity product) {
		List<CartItem> cartItemList = getCartItems();
		for (CartItem item : cartItemList) {
			if (item.getProductId().equals(product.getId())) {
				// Does nothing when the product is not in the cart.
				pref.edit().remove(item.getProductId()).commit();
				break;
			}
		}
	}

	/**
	 * 删除购物车中的商品
	 */
	public static void removeItem(String productId) {
		List<CartItem> cartItemList = getCartItems();
		for (CartItem item : cartItemList) {
			if (item.getProductId().equals(productId)) {
				pref.edit().remove(item.getProductId()).commit();
				break;
			}
		}
	}

	/**
	 * 修改购物车中的商品的数量
	 */
	public static void modifyItemAmount(ProductEntity product, int amount) {
		List<CartItem> cartItemList = getCartItems();
		for (CartItem item : cartItemList) {
			if (item.getProductId().equals(product.getId())) {
				// Changes only existing entries, so a product not in the cart is not added. An
				// amount of 0 is stored as 0, and the entry stays.
				item.setAmount(amount);
				pref.edit().putInt(product.getId(), amount).commit();
				break;
			}
		}
	}
	
}
