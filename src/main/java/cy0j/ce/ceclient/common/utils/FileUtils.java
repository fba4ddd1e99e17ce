package cy0j.ce.ceclient.common.utils;

import cy0j.ce.ceclient.application.GlobalVars;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * 把 assets 中的文件复制到 destPath，已存在的文件会被覆盖。
	 * 
	 * @return 是否复制成功
	 */
	public static boolean copyFileFromAssets(String assetPath, String destPath) {
		File dest = new File(destPath);
		File parent = dest.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = GlobalVars.getContext().getAssets().open(assetPath);
			out = new FileOutputStream(dest);
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) != -1) {
				out.write(b, 0, n);
			}
			return true;
		} catch (IOException e) {
			LogUtil.error("FileUtils", e);
			dest.delete();
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				LogUtil.error("FileUtils", e);
			}
		}
	}

}
