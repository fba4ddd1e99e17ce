/*
 * Exercises the static cart through one sequence. Adding the same product twice raises its amount,
 * and changing the amount of an absent product adds nothing. Items can be removed by entity or by
 * id. Clearing empties the cart and resets the mode to 0, and setting a mode afterwards leaves the
 * cart empty.
 */
package cy0j.ce.ceclient.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.cart.entites.CartItem;
import cy0j.ce.ceclient.entites.ProductEntity;

import org.junit.Test;

public class CartManagerTest extends AppTestBase {

	@Test
	public void addModifyRemoveClearAndMode() {
		ProductEntity milk = product("p1"), bread = product("p2"), tea = product("p3");
		CartManager.setCartMode(CartManager.CART_MODE_STORE);
		CartManager.addItem(milk);
		// The second add of the same id returns the existing item with amount 2 rather than a new
		// row.
		assertEquals(2, CartManager.addItem(milk).getAmount());
		CartManager.addItem(bread);
		CartManager.addItem(tea);
		assertEquals(3, CartManager.getCartItems().size());
		assertEquals(2, CartManager.findExistItem(milk).getAmount());

		CartManager.modifyItemAmount(bread, 5);
		assertEquals(5, CartManager.findExistItem(bread).getAmount());
		// Changing the amount of a product not in the cart must not add it.
		CartManager.modifyItemAmount(product("absent"), 7);
		assertNull(CartManager.findExistItem(product("absent")));

		CartManager.removeItem(milk);
		// Removal also works by product id alone.
		CartManager.removeItem("p3");
		assertEquals(1, CartManager.getCartItems().size());
		CartItem left = CartManager.getCartItems().get(0);
		assertEquals("p2", left.getProductId());
		assertEquals(CartManager.CART_MODE_STORE, CartManager.getCartMode());

		CartManager.clearCart();
		assertTrue(CartManager.getCartItems().isEmpty());
		// Clearing also resets the cart mode to 0.
		assertEquals(0, CartManager.getCartMode());
		CartManager.setCartMode(CartManager.CART_MODE_FREE);
		assertEquals(CartManager.CART_MODE_FREE, CartManager.getCartMode());
		// Setting the mode on an empty cart adds nothing to it.
		assertTrue(CartManager.getCartItems().isEmpty());
	}
}
