/*
 * Sends form-encoded POST requests to the app server and wraps the JSON reply in a ResponseEntity.
 * UploadUtil reuses openConnection and readResponse, so uploads get the same timeouts and session
 * cookie. sendRequest encodes the body first, then opens, writes, reads and parses, and
 * disconnects in every case.
 */
package cy0j.ce.ceclient.common.network;

import cy0j.ce.ceclient.application.PropertiesUtil;
import cy0j.ce.ceclient.user.session.CurrentUserManager;
import cy0j.ce.ceclient.user.session.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向应用服务器发送请求（表单 POST，UTF-8）。
 */
public class RequestHelper {

	/**
	 * 15 seconds, used for both the connect and read timeouts, here and in DownloadUtil.
	 */
	static final int TIMEOUT = 15 * 1000;

	/**
	 * @param path 以 /QuickService/ 开头的路径，已带 method 参数
	 * @param params 参数，可为 null；值为 null 的参数不发送
	 * @return 解析后的应答
	 * @throws IOException 网络错误或应答不是 JSON
	 */
	public static ResponseEntity sendRequest(String path, Map<String, String> params) throws IOException {
		// Encoding before connecting fixes the exact byte length needed for
		// setFixedLengthStreamingMode; a null or empty map gives an empty body.
		byte[] body = encodeParams(params).getBytes("UTF-8");

		HttpURLConnection conn = openConnection(PropertiesUtil.getAppServerUrl() + path);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body is streamed without buffering, and exactly body.length bytes must be
			// written.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}

			String text = readResponse(conn);
			try {
				// Error statuses also reach this point, because readResponse reads the error
				// stream, so a JSON error body is parsed like any other reply.
				return new ResponseEntity(new JSONObject(text));
			} catch (JSONException e) {
				// A body that is not JSON, such as an HTML error page, becomes an IOException
				// carrying the status code.
				throw new IOException("invalid response (HTTP " + conn.getResponseCode() + "): " + e.getMessage());
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 建立连接，已登录时带上会话 Cookie。
	 */
	static HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		UserInfo user = CurrentUserManager.getCurrentUser();
		if (user != null && user.getSessionId() != null) {
			conn.setRequestProperty("Cookie", "JSESSIONID=" + user.getSessionId());
		}
		return conn;
	}

	/**
	 * 读取应答正文（UTF-8）。出错状态码时读取错误流。
	 */
	static String readResponse(HttpURLConnection conn) throws IOException {
		// Statuses of 400 and above come on the error stream, since getInputStream throws for
		// them.
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		// getErrorStream returns null when there is no error body.
		if (in == null) {
			throw new IOException("HTTP " + conn.getResponseCode());
		}
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			in.close();
		}
	}

	static String encodeParams(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Pairs with a null key or a null value are dropped; e.g. {a: "1", b: null}
				// encodes to a=1.
				if (entry.getKey() == null || entry.getValue() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

}
