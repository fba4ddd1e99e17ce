package cy0j.ce.ceclient.entites;

import cy0j.ce.ceclient.common.utils.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单列表中的一项
 */
public class OrderItemEntity implements Serializable {

	private static final long serialVersionUID = 2771440520863412950L;

	private String id;

	private String orderNo;

	private String orderPrice;

	private int status;

	private String statusName;

	private List<OrderProduct> productList = new ArrayList<OrderProduct>();


	public static OrderItemEntity fromJson(JSONObject json) {

		OrderItemEntity entity = new OrderItemEntity();

		entity.setId(Tools.getJsonString(json, "id"));
		entity.setOrderNo(Tools.getJsonString(json, "orderNo"));
		entity.setOrderPrice(Tools.getJsonString(json, "orderPrice"));
		entity.setStatus(Tools.getJsonInt(json, "status"));
		entity.setStatusName(Tools.getJsonString(json, "statusName"));

		List<OrderProduct> productList = new ArrayList<OrderProduct>();
		JSONArray array = Tools.getJsonArray(json, "productList");
		for (int i = 0; i < array.length(); i++) {
			productList.add(OrderProduct.fromJson(Tools.getJsonObject(array, i)));
		}
		entity.setProductList(productList);

		return entity;
	}


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getOrderPrice() {
		return orderPrice;
	}

	public void setOrderPrice(String orderPrice) {
		this.orderPrice = orderPrice;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	public List<OrderProduct> getProductList() {
		return productList;
	}

	public void setProductList(List<OrderProduct> productList) {
		this.productList = productList;
	}


	/**
	 * 订单中的商品。价格为服务器给出的文本。
	 */
	public static class OrderProduct implements Serializable {

		private static final long serialVersionUID = -5164800871738011764L;

		private String productName;

		private String picId;

		private int amount;

		private String unitPrice;

		private String totalPrice;


		public static OrderProduct fromJson(JSONObject json) {

			OrderProduct product = new OrderProduct();

			product.setProductName(Tools.getJsonString(json, "productName"));
			product.setPicId(Tools.getJsonString(json, "picId"));
			product.setAmount(Tools.getJsonInt(json, "amount"));
			product.setUnitPrice(Tools.getJsonString(json, "unitPrice"));
			product.setTotalPrice(Tools.getJsonString(json, "totalPrice"));

			return product;
		}


		public String getProductName() {
			return productName;
		}

		public void setProductName(String productName) {
			this.productName = productName;
		}

		public String getPicId() {
			return picId;
		}

		public void setPicId(String picId) {
			this.picId = picId;
		}

		public int getAmount() {
			return amount;
		}

		public void setAmount(int amount) {
			this.amount = amount;
		}

		public String getUnitPrice() {
			return unitPrice;
		}

		public void setUnitPrice(String unitPrice) {
			this.unitPrice = unitPrice;
		}

		public String getTotalPrice() {
			return totalPrice;
		}

		public void setTotalPrice(String totalPrice) {
			this.totalPrice = totalPrice;
		}

	}

}
