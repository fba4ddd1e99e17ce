/*
 * Reads the server's reply envelope once in the constructor; the getters only return the stored
 * fields.
 */
package cy0j.ce.ceclient.common.network;

import org.json.JSONObject;

/**
 * 服务器的应答：{"success":true,"data":{...}} 或
 * {"success":false,"errorCode":"...","errorMessage":"..."}。
 */
public class ResponseEntity {

	private boolean success;

	private JSONObject dataObject;

	private String errorCode;

	private String errorMessage;

	public ResponseEntity(JSONObject json) {
		// A missing success field is treated as failure.
		success = json.optBoolean("success", false);
		dataObject = json.optJSONObject("data");
		// The isNull checks keep an absent or JSON null code as Java null instead of the text
		// "null" that optString would return.
		errorCode = json.isNull("errorCode") ? null : json.optString("errorCode");
		errorMessage = json.isNull("errorMessage") ? null : json.optString("errorMessage");
	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * 应答中的 data 对象，没有时为 null。
	 */
	public JSONObject getDataObject() {
		return dataObject;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

}
