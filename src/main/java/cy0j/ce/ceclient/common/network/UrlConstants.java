/*
 * Builds thumbnail URLs by appending the id, unencoded, to the server base URL from
 * PropertiesUtil.
 */
package cy0j.ce.ceclient.common.network;

import cy0j.ce.ceclient.application.PropertiesUtil;

public class UrlConstants {

	private static final String PATH_IMAGE_THUMB = "/QuickService/file/resources/file.do?method=thumb&id=";

	/**
	 * 服务器上图片资源的缩略图地址
	 */
	public static String getImageThumbUrl(String id) {
		return PropertiesUtil.getAppServerUrl() + PATH_IMAGE_THUMB + id;
	}

}
