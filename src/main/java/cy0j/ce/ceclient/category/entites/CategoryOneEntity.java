/*
 * A first-level product category with its second-level children, built from server JSON by
 * fromJson and deep-copied by clone. Both build new CategoryTwoEntity objects field by field
 * instead of sharing them, so a parsed or cloned tree can be edited without touching its source.
 * subList starts as an empty list, so a plain new instance can be iterated at once.
 */
package cy0j.ce.ceclient.category.entites;

import cy0j.ce.ceclient.common.utils.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一级商品分类及其二级分类
 */
public class CategoryOneEntity implements Serializable, Cloneable {

	private static final long serialVersionUID = -8190563427781940346L;

	private String id;

	private String name;

	private List<CategoryTwoEntity> subList = new ArrayList<CategoryTwoEntity>();


	public static CategoryOneEntity fromJson(JSONObject json) {

		CategoryOneEntity entity = new CategoryOneEntity();

		// A missing or null id or name becomes null through Tools.getJsonString instead of
		// throwing.
		entity.setId(Tools.getJsonString(json, "id"));
		entity.setName(Tools.getJsonString(json, "name"));

		List<CategoryTwoEntity> subList = new ArrayList<CategoryTwoEntity>();
		// Tools.getJsonArray returns an empty array when subList is absent, so the loop then runs
		// zero times.
		JSONArray array = Tools.getJsonArray(json, "subList");
		for (int i = 0; i < array.length(); i++) {
			// An element that is not an object yields null here; getJsonString then returns null
			// for both fields, so the child is still added, with a null id and name.
			JSONObject subJson = Tools.getJsonObject(array, i);
			CategoryTwoEntity sub = new CategoryTwoEntity();
			sub.setId(Tools.getJsonString(subJson, "id"));
			sub.setName(Tools.getJsonString(subJson, "name"));
			subList.add(sub);
		}
		entity.setSubList(subList);

		return entity;
	}


	/**
	 * 复制一份，二级分类也逐个复制，修改副本不影响原对象
	 */
	@Override
	public CategoryOneEntity clone() {
		CategoryOneEntity copy = new CategoryOneEntity();
		copy.setId(id);
		copy.setName(name);
		List<CategoryTwoEntity> subCopy = new ArrayList<CategoryTwoEntity>();
		// A null subList on the source, which setSubList allows, becomes an empty list in the
		// copy.
		if (subList != null) {
			for (CategoryTwoEntity sub : subList) {
				CategoryTwoEntity s = new CategoryTwoEntity();
				s.setId(sub.getId());
				s.setName(sub.getName());
				subCopy.add(s);
			}
		}
		copy.setSubList(subCopy);
		return copy;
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

	public List<CategoryTwoEntity> getSubList() {
		return subList;
	}

	public void setSubList(List<CategoryTwoEntity> subList) {
		this.subList = subList;
	}

}
