/*
 * Carries one delivery address between three forms: server JSON through fromJson, a database row
 * through fromCursor, and ContentValues for inserts and updates through toContentValues. All three
 * use the same snake_case keys as the AddressDB column constants, so renaming a column means
 * changing it in each form. The default flag is a boolean here but is stored as the integer 1 or
 * 0.
 */
package cy0j.ce.ceclient.entites;

import android.content.ContentValues;
import android.database.Cursor;

import cy0j.ce.ceclient.common.utils.Tools;

import java.io.Serializable;

import org.json.JSONObject;

public class AddressEntity implements Serializable {

	private static final long serialVersionUID = 6200817138961838874L;
	
	private String id;
	
	private String areaId;
	
	private String areaName;
	
	private String buildingId;
	
	private String buildingName;
	
	private String unit;
	
	private String phone;
	
	/**
	 * True for the address that AddressDB.selectDefaultAddress returns when it is read back from
	 * the database.
	 */
	private boolean isDefault;
	
	
	public static AddressEntity fromJson(JSONObject json) {
		
		AddressEntity addressEntity = new AddressEntity();
		
		addressEntity.setId(Tools.getJsonString(json, "id"));
		addressEntity.setAreaId(Tools.getJsonString(json, "area_id"));
		addressEntity.setAreaName(Tools.getJsonString(json, "area_name"));
		addressEntity.setBuildingId(Tools.getJsonString(json, "building_id"));
		addressEntity.setBuildingName(Tools.getJsonString(json, "building_name"));
		addressEntity.setUnit(Tools.getJsonString(json, "unit"));
		addressEntity.setPhone(Tools.getJsonString(json, "phone"));
		// Read from JSON as a boolean directly, unlike the integer column that fromCursor reads.
		addressEntity.setDefault(Tools.getJsonBoolean(json, "is_default"));
		
		return addressEntity;
		
	}
	
	
	public static AddressEntity fromCursor(Cursor cursor) {
		
		AddressEntity addressEntity = new AddressEntity();
		
		addressEntity.setId(Tools.getString(cursor, "id"));
		addressEntity.setAreaId(Tools.getString(cursor, "area_id"));
		addressEntity.setAreaName(Tools.getString(cursor, "area_name"));
		addressEntity.setBuildingId(Tools.getString(cursor, "building_id"));
		addressEntity.setBuildingName(Tools.getString(cursor, "building_name"));
		addressEntity.setUnit(Tools.getString(cursor, "unit"));
		addressEntity.setPhone(Tools.getString(cursor, "phone"));
		
		// Only an exact 1 counts as default; 0 or any other value gives false.
		int isDefaultInt = Tools.getInt(cursor, "is_default");		
		addressEntity.setDefault(isDefaultInt == 1);
		
		return addressEntity;
	}
	
	
	public ContentValues toContentValues() {
		
		ContentValues values = new ContentValues();
		
		values.put("id", this.id);
		values.put("area_id", this.areaId);
		values.put("area_name", this.areaName);
		values.put("building_id", this.buildingId);
		values.put("building_name", this.buildingName);
		values.put("unit", this.unit);
		values.put("phone", this.phone);
		// SQLite gets 1 for true and 0 for false, the form that fromCursor and the is_default=1
		// filter in AddressDB expect.
		values.put("is_default", this.isDefault ? 1 : 0);
		
		return values;
	}
	
	
	/**
	 * Joins area, building and unit with no separator, so "A", "B" and "3" give "AB3"; under Java
	 * string concatenation a null part appears as the text "null".
	 */
	public String getFullAddress() {
		return areaName + buildingName + getUnit();
	}
	
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	
	public String getAreaId() {
		return areaId;
	}
	
	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}
	

	public String getAreaName() {
		return areaName;
	}
	
	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}
	

	public String getBuildingId() {
		return buildingId;
	}
	
	public void setBuildingId(String buildingId) {
		this.buildingId = buildingId;
	}
	

	public String getBuildingName() {
		return buildingName;
	}
	
	public void setBuildingName(String buildingName) {
		this.buildingName = buildingName;
	}
	

	public boolean isDefault() {
		return isDefault;
	}
	
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}


	public String getUnit() {
		return unit;
	}


	public void setUnit(String unit) {
		this.unit = unit;
	}


	public String getPhone() {
		return phone;
	}


	public void setPhone(String phone) {
		this.phone = phone;
	}
	
}
