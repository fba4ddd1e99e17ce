/*
 * Uploads one local file as a single multipart part and returns the raw reply text. It reuses
 * RequestHelper's connection setup, so the request carries the same timeouts and session cookie,
 * and RequestHelper's reader, so an error body is returned as text too. The singleton holds no
 * state, and getInstance creates it only once, under the class lock.
 */
package cy0j.ce.ceclient.common.network;

import cy0j.ce.ceclient.application.PropertiesUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * 文件上传（multipart/form-data，文件部分名为 file）。
 */
public class UploadUtil {

	private static final String LINE_END = "\r\n";

	private static UploadUtil instance;

	private UploadUtil() {
	}

	public static synchronized UploadUtil getInstance() {
		if (instance == null) {
			instance = new UploadUtil();
		}
		return instance;
	}

	/**
	 * @param filePath 本地文件
	 * @param path 以 /QuickService/ 开头的上传路径
	 * @return 服务器应答正文（JSON）
	 */
	public String uploadFile(String filePath, String path) throws IOException {
		File file = new File(filePath);
		if (!file.isFile()) {
			throw new IOException("file not found: " + filePath);
		}
		// A random boundary, ----CEClient followed by 32 hex digits, makes it unlikely the
		// delimiter appears in the file bytes.
		String boundary = "----CEClient" + UUID.randomUUID().toString().replace("-", "");

		HttpURLConnection conn = RequestHelper.openConnection(PropertiesUtil.getAppServerUrl() + path);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Chunked mode streams the file without holding it all in memory, since no total body
			// length is computed in advance.
			conn.setChunkedStreamingMode(8192);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			try {
				// The part header ends with a blank line, which separates it from the file bytes.
				String head = "--" + boundary + LINE_END
						+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END
						+ "Content-Type: application/octet-stream" + LINE_END + LINE_END;
				out.write(head.getBytes("UTF-8"));
				FileUtils.copyFile(file, out);
				// The CRLF before the closing boundary belongs to the delimiter, not to the file
				// content, and the trailing -- ends the body.
				out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
				out.flush();
			} finally {
				out.close();
			}
			return RequestHelper.readResponse(conn);
		} finally {
			conn.disconnect();
		}
	}

}
