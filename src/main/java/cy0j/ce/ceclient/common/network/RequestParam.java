/*
 * Fluent parameter map; a repeated key keeps its last value, and toHashMap returns the live map
 * itself.
 */
package cy0j.ce.ceclient.common.network;

import java.util.HashMap;

/**
 * 请求参数，append 可以连续调用。
 */
public class RequestParam {

	private HashMap<String, String> params = new HashMap<String, String>();

	public RequestParam append(String key, String value) {
		params.put(key, value);
		return this;
	}

	public HashMap<String, String> toHashMap() {
		return params;
	}

}
