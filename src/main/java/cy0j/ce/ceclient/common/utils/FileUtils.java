/*
 * Copies a bundled asset out to the file system and removes a partly written destination when the
 * copy fails.
 */
package cy0j.ce.ceclient.common.utils;

import cy0j.ce.ceclient.application.GlobalVars;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	/**
	 * 把 assets 中的文件复制到 destPath，已存在的文件会被覆盖。
	 * 
	 * @return 是否复制成功
	 */
	public static boolean copyFileFromAssets(String assetPath, String destPath) {
		File dest = new File(destPath);
		try {
			// 需要时创建上级目录，复制后关闭输入流
			org.apache.commons.io.FileUtils.copyInputStreamToFile(GlobalVars.getContext().getAssets().open(assetPath), dest);
			return true;
		} catch (IOException e) {
			LogUtil.error("FileUtils", e);
			// Deleted so a failed copy leaves no truncated file that could look complete.
			dest.delete();
			return false;
		}
	}

}
