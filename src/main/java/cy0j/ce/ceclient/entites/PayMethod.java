package cy0j.ce.ceclient.entites;

import cy0j.ce.ceclient.common.Constants;
import cy0j.ce.ceclient.common.utils.Tools;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付方式，取值见 Constants.PAY_METHOD_*，按 id 判断相等。
 */
public class PayMethod implements Serializable {

	private static final long serialVersionUID = -2316609262460378052L;

	private int id;

	private String name;

	public PayMethod(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * @return 没有 name 时返回 null
	 */
	public static PayMethod fromJson(JSONObject json) {
		String name = Tools.getJsonString(json, "name");
		if (name == null) {
			return null;
		}
		return new PayMethod(Tools.getJsonInt(json, "id"), name);
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("name", name);
		} catch (JSONException e) {
			// 键和值都不为 null，不会发生
		}
		return json;
	}

	/**
	 * 订单中支付方式 id 对应的名称，未知的 id 返回“未知”
	 */
	public static String getPaymethodName(int id) {
		PayMethod[] all = { Constants.PAY_METHOD_ALIPAY, Constants.PAY_METHOD_WEIXIN, Constants.PAY_METHOD_CASH };
		for (PayMethod payMethod : all) {
			if (payMethod.getId() == id) {
				return payMethod.getName();
			}
		}
		return "未知";
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PayMethod && ((PayMethod) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
