/*
 * Streams one HTTP GET response into a file and reports the expected size and the running byte
 * count to an optional listener. The copy loop checks a CancelLock before every read; when another
 * thread sets that flag the loop stops and the partial file is deleted. A CancelLock is created
 * when none is passed in, so isCanceled never reads a null lock.
 */
package cy0j.ce.ceclient.common.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 文件下载（GET），通过 DownloadListener 报告文件大小和进度，可由 CancelLock 中途取消。
 */
public class DownloadUtil {

	private DownloadListener listener;

	private CancelLock cancelLock;

	public DownloadUtil(DownloadListener listener, CancelLock cancelLock) {
		this.listener = listener;
		this.cancelLock = cancelLock != null ? cancelLock : new CancelLock();
	}

	/**
	 * 下载 url 指向的文件，保存为 dir/fileName。取消时删除未下载完的文件并正常返回。
	 * 
	 * @param params 追加到地址中的查询参数，可为 null
	 * @throws DownloadException 服务器没有返回文件，或文件不完整
	 */
	public void downloadFile(String url, String dir, String fileName, Map<String, String> params)
			throws IOException, DownloadException {
		if (params != null && !params.isEmpty()) {
			// Adds the parameters after ? or after &, depending on whether the url already has a
			// query; each pair ends with &, and the last & is cut off. e.g. url a?x=1 with {k: "v
			// w"} becomes a?x=1&k=v+w.
			StringBuilder sb = new StringBuilder(url).append(url.indexOf('?') < 0 ? '?' : '&');
			for (Map.Entry<String, String> entry : params.entrySet()) {
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8")).append('&');
			}
			url = sb.substring(0, sb.length() - 1);
		}
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			// The result of mkdirs is not checked; a failure shows up when FileOutputStream
			// throws.
			dirFile.mkdirs();
		}
		File file = new File(dirFile, fileName);

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(RequestHelper.TIMEOUT);
		conn.setReadTimeout(RequestHelper.TIMEOUT);
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// A non-200 status fails before the file is opened, so no empty file is left
				// behind.
				throw new DownloadException("HTTP " + code + " for " + url);
			}
			// This is -1 when the server sends no Content-Length, and the completeness check below
			// is then skipped.
			int fileSize = conn.getContentLength();
			if (listener != null) {
				listener.sendProgress("fileSize", fileSize);
			}

			int downloaded = 0;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] b = new byte[8192];
				int n;
				// isCanceled is tested before each read, so a cancel takes effect once the chunk
				// being read has been written.
				while (!isCanceled() && (n = in.read(b)) != -1) {
					out.write(b, 0, n);
					downloaded += n;
					if (listener != null) {
						listener.sendProgress("progress", downloaded);
					}
				}
			} finally {
				out.close();
				in.close();
			}

			// A cancelled download deletes the partial file and returns normally, so callers must
			// check isCanceled to tell it apart from a finished one.
			if (isCanceled()) {
				file.delete();
			} else if (fileSize >= 0 && downloaded != fileSize) {
				file.delete();
				throw new DownloadException("incomplete download: " + downloaded + "/" + fileSize);
			}
		} finally {
			conn.disconnect();
		}
	}

	public boolean isCanceled() {
		return cancelLock.isCanceled();
	}

	public interface DownloadListener {

		/**
		 * 成对的键和值：("fileSize", 字节数) 或 ("progress", 已下载字节数)
		 */
		void sendProgress(Object... values);

	}

	/**
	 * 下载线程和界面线程共享的取消标记。
	 */
	public static class CancelLock {

		/**
		 * volatile, so the download thread sees a flag set from the UI thread without further
		 * locking.
		 */
		private volatile boolean cancelFlag;

		public void setCancelFlag(boolean cancelFlag) {
			this.cancelFlag = cancelFlag;
		}

		public boolean isCanceled() {
			return cancelFlag;
		}

	}

	public static class DownloadException extends Exception {

		private static final long serialVersionUID = 3920574516640416893L;

		public DownloadException(String message) {
			super(message);
		}

	}

}
