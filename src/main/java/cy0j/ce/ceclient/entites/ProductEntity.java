package cy0j.ce.ceclient.entites;

import cy0j.ce.ceclient.common.utils.Tools;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 商品
 */
public class ProductEntity implements Serializable {

	private static final long serialVersionUID = 4526735921946580427L;

	private String id;

	private String name;

	private String desc;

	private double price;

	private String picId;

	private int sales;


	public static ProductEntity fromJson(JSONObject json) {

		ProductEntity entity = new ProductEntity();

		entity.setId(Tools.getJsonString(json, "id"));
		entity.setName(Tools.getJsonString(json, "name"));
		entity.setDesc(Tools.getJsonString(json, "desc"));
		entity.setPrice(Tools.getJsonDouble(json, "price"));
		entity.setPicId(Tools.getJsonString(json, "picId"));
		entity.setSales(Tools.getJsonInt(json, "sales"));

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

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getPicId() {
		return picId;
	}

	public void setPicId(String picId) {
		this.picId = picId;
	}

	public int getSales() {
		return sales;
	}

	public void setSales(int sales) {
		this.sales = sales;
	}

}
