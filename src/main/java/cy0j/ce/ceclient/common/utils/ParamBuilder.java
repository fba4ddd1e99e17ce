/*
 * Shortcuts that start a RequestParam chain, either empty or with one pair already added.
 */
package cy0j.ce.ceclient.common.utils;

import cy0j.ce.ceclient.common.network.RequestParam;

public class ParamBuilder {

	public static RequestParam buildParam() {
		return new RequestParam();
	}

	public static RequestParam buildParam(String key, String value) {
		return new RequestParam().append(key, value);
	}

}
