/*
 * A cart line holding a product id, a quantity and the product details. equals and hashCode use
 * only productId, so two items for the same product match in sets and in list contains or remove
 * even when their amounts differ.
 */
package cy0j.ce.ceclient.cart.entites;

import cy0j.ce.ceclient.entites.ProductEntity;

import java.io.Serializable;

/**
 * 购物车条目。product 在从服务器查询到商品信息后才有值；按 productId 判断相等。
 */
public class CartItem implements Serializable {

	private static final long serialVersionUID = 7436912468905381427L;

	private String productId;

	private int amount;

	private ProductEntity product;


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CartItem)) {
			return false;
		}
		String otherId = ((CartItem) o).productId;
		// Two items whose ids are both null are equal, which agrees with hashCode giving 0 for a
		// null id.
		return productId == null ? otherId == null : productId.equals(otherId);
	}

	@Override
	public int hashCode() {
		return productId == null ? 0 : productId.hashCode();
	}


	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public ProductEntity getProduct() {
		return product;
	}

	public void setProduct(ProductEntity product) {
		this.product = product;
	}

}
