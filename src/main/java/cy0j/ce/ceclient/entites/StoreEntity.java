package cy0j.ce.ceclient.entites;

import cy0j.ce.ceclient.common.utils.Tools;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 门店。坐标以文本保存，distance 为到当前位置的米数。
 */
public class StoreEntity implements Serializable {

	private static final long serialVersionUID = -1870293524093622163L;

	private String id;

	private String name;

	private String address;

	private String tel;

	private String picId;

	private String lat;

	private String lng;

	private float score;

	private int orderCount;

	private int distance;

	private boolean isBusiness;


	public static StoreEntity fromJson(JSONObject json) {

		StoreEntity entity = new StoreEntity();

		entity.setId(Tools.getJsonString(json, "id"));
		entity.setName(Tools.getJsonString(json, "name"));
		entity.setAddress(Tools.getJsonString(json, "address"));
		entity.setTel(Tools.getJsonString(json, "tel"));
		entity.setPicId(Tools.getJsonString(json, "picId"));
		entity.setLat(Tools.getJsonString(json, "lat"));
		entity.setLng(Tools.getJsonString(json, "lng"));
		entity.setScore((float) Tools.getJsonDouble(json, "score"));
		entity.setOrderCount(Tools.getJsonInt(json, "orderCount"));
		entity.setDistance(Tools.getJsonInt(json, "distance"));
		entity.setBusiness(Tools.getJsonBoolean(json, "isBusiness"));

		return entity;
	}


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getPicId() {
		return picId;
	}

	public void setPicId(String picId) {
		this.picId = picId;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public int getOrderCount() {
		return orderCount;
	}

	public void setOrderCount(int orderCount) {
		this.orderCount = orderCount;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public boolean isBusiness() {
		return isBusiness;
	}

	public void setBusiness(boolean isBusiness) {
		this.isBusiness = isBusiness;
	}

}
