/*
 * A second-level category with only an id and a name; it is Serializable so that a
 * CategoryOneEntity, which holds a list of these, can be serialized as a whole.
 */
package cy0j.ce.ceclient.category.entites;

import java.io.Serializable;

/**
 * 二级商品分类
 */
public class CategoryTwoEntity implements Serializable {

	private static final long serialVersionUID = 5094312178467930288L;

	private String id;

	private String name;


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

}
