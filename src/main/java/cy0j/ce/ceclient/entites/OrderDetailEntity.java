/*
 * Extends the order list item with the full detail of one order: timestamps, postman and store
 * contacts, customer address and phone, payment method and the two appraisals. fromDetailJson
 * fills both the inherited fields (id, order number, price, status and products) and the detail
 * fields from one JSON object, building each product with OrderProduct.fromJson. fromJson returns
 * the same object typed as OrderItemEntity. Times are kept as the strings the server sends,
 * without parsing.
 */
package cy0j.ce.ceclient.entites;

import cy0j.ce.ceclient.common.utils.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailEntity extends OrderItemEntity implements Serializable {
	
	private static final long serialVersionUID = -6419535660819759013L;
	
	private String createTime;
	
	private String preparedTime;
	
	private String deliverTime;
	
	private String postmanName;
	
	private String postmanPhone;
	
	private String storeName;
	
	private String storePhone;
	
	/**
	 * Comes from postmanAppraise.score; it stays 0 when the order has no postman appraisal.
	 */
	private int postmanScore;
	
	private String postmanComment;
	
	/**
	 * Comes from storeAppraise.score; it stays 0 when the order has no store appraisal.
	 */
	private int storeScore;
	
	private String storeComment;
	
	private String customerAddress;
	
	private String customerPhone;
	
	/**
	 * Integer code taken from payMethod exactly as received.
	 */
	private int payMethod;
	
	
	public static OrderItemEntity fromJson(JSONObject json) {
		
		// This method only widens the return type to the base class.
		return fromDetailJson(json);
	}
	
	
	/**
	 * Reads every key in camelCase through the Tools helpers. The score and comment keys are read
	 * only inside the nested postmanAppraise and storeAppraise objects, and only when those
	 * objects are present.
	 */
	public static OrderDetailEntity fromDetailJson(JSONObject json) {
		
		OrderDetailEntity entity = new OrderDetailEntity();
		
		entity.setId(Tools.getJsonString(json, "id"));
		entity.setOrderNo(Tools.getJsonString(json, "orderNo"));
		entity.setOrderPrice(Tools.getJsonString(json, "orderPrice"));
		// Status is read as an int code, while the id, order number and price are kept as strings.
		entity.setStatus(Tools.getJsonInt(json, "status"));
		
		List<OrderProduct> productList = new ArrayList<OrderProduct>();
		
		JSONArray array = Tools.getJsonArray(json, "products");
		// Keeps the products in server order; an empty products array gives an empty, non-null
		// list.
		for (int i = 0; i < array.length(); i++) {
			productList.add(OrderProduct.fromJson(Tools.getJsonObject(array, i)));
		}
		entity.setProductList(productList);
		
		entity.setCustomerAddress(Tools.getJsonString(json, "customerAddress"));
		entity.setCustomerPhone(Tools.getJsonString(json, "customerPhone"));
		entity.setPayMethod(Tools.getJsonInt(json, "payMethod"));
		
		
		entity.setCreateTime(Tools.getJsonString(json, "createTime"));
		entity.setPreparedTime(Tools.getJsonString(json, "preparedTime"));
		entity.setDeliverTime(Tools.getJsonString(json, "deliverTime"));
		
		entity.setPostmanName(Tools.getJsonString(json, "postmanName"));
		entity.setPostmanPhone(Tools.getJsonString(json, "postmanPhone"));
		entity.setStoreName(Tools.getJsonString(json, "storeName"));
		entity.setStorePhone(Tools.getJsonString(json, "storePhone"));
		
		// 配送评价
		JSONObject postmanAppraiseObject = Tools.getJsonObject(json, "postmanAppraise");
		// Without this object the postman score stays 0 and the comment null, so an unrated order
		// reads as score 0.
		if (postmanAppraiseObject != null) {
			entity.setPostmanScore(Tools.getJsonInt(postmanAppraiseObject, "score"));
			entity.setPostmanComment(Tools.getJsonString(postmanAppraiseObject, "comment"));
		}
		// 商家评价
		JSONObject storeAppraiseObject = Tools.getJsonObject(json, "storeAppraise");
		// The store appraisal follows the same rule: when it is missing, the score stays 0 and the
		// comment stays null.
		if (storeAppraiseObject != null) {
			entity.setStoreScore(Tools.getJsonInt(storeAppraiseObject, "score"));
			entity.setStoreComment(Tools.getJsonString(storeAppraiseObject, "comment"));
		}

		return entity;
	}
	
	
	public String getPostmanName() {
		return postmanName;
	}
	
	public void setPostmanName(String postmanName) {
		this.postmanName = postmanName;
	}
	
	public String getPostmanPhone() {
		return postmanPhone;
	}
	
	public void setPostmanPhone(String postmanPhone) {
		this.postmanPhone = postmanPhone;
	}
	
	public String getStoreName() {
		return storeName;
	}
	
	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}
	
	public String getStorePhone() {
		return storePhone;
	}
	
	public void setStorePhone(String storePhone) {
		this.storePhone = storePhone;
	}
	
	public String getCreateTime() {
		return createTime;
	}
	
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	
	public String getPreparedTime() {
		return preparedTime;
	}
	
	public void setPreparedTime(String preparedTime) {
		this.preparedTime = preparedTime;
	}
	
	public String getDeliverTime() {
		return deliverTime;
	}
	
	public void setDeliverTime(String deliverTime) {
		this.deliverTime = deliverTime;
	}
	
	public int getPostmanScore() {
		return postmanScore;
	}
	
	public void setPostmanScore(int postmanScore) {
		this.postmanScore = postmanScore;
	}
	
	public String getPostmanComment() {
		return postmanComment;
	}
	
	public void setPostmanComment(String postmanComment) {
		this.postmanComment = postmanComment;
	}
	
	public int getStoreScore() {
		return storeScore;
	}
	
	public void setStoreScore(int storeScore) {
		this.storeScore = storeScore;
	}
	
	public String getStoreComment() {
		return storeComment;
	}
	
	public void setStoreComment(String storeComment) {
		this.storeComment = storeComment;
	}


	public String getCustomerAddress() {
		return customerAddress;
	}


	public void setCustomerAddress(String customerAddress) {
		this.customerAddress = customerAddress;
	}


	public String getCustomerPhone() {
		return customerPhone;
	}


	public void setCustomerPhone(String customerPhone) {
		this.customerPhone = customerPhone;
	}


	public int getPayMethod() {
		return payMethod;
	}


	public void setPayMethod(int payMethod) {
		this.payMethod = payMethod;
	}
	
	
}
