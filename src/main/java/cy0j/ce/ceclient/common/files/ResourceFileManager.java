/*
 * Builds the app's storage folders under the context from GlobalVars and creates each one on
 * request; every getter passes its File through ensureDir, so callers always get an absolute path
 * string.
 */
package cy0j.ce.ceclient.common.files;

import android.content.Context;

import cy0j.ce.ceclient.application.GlobalVars;
import cy0j.ce.ceclient.common.utils.LogUtil;

import java.io.File;

/**
 * 应用文件目录。返回的目录都已存在（不存在时创建）。
 */
public class ResourceFileManager {

	private static final String DIR_DATABASE = "database";

	private static final String DIR_USERS = "users";

	private static final String DIR_IMAGE = "image";

	/**
	 * 各用户数据库所在目录，位于应用私有存储中。
	 */
	public static String getPublicDatabaseDir() {
		File dir = new File(GlobalVars.getContext().getFilesDir(), DIR_DATABASE);
		return ensureDir(dir);
	}

	/**
	 * 用户的图片目录。拍照时相机程序要写入该目录，所以优先放在外部存储的应用目录下。
	 */
	public static String getUserImageDir(String userId) {
		Context context = GlobalVars.getContext();
		File base = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is unavailable, and the internal
		// files directory is used instead.
		if (base == null) {
			base = context.getFilesDir();
		}
		File dir = new File(base, DIR_USERS + File.separator + userId + File.separator + DIR_IMAGE);
		return ensureDir(dir);
	}

	private static String ensureDir(File dir) {
		// When mkdirs fails the error is only logged and the path is still returned.
		if (!dir.exists() && !dir.mkdirs()) {
			LogUtil.error("ResourceFileManager", "cannot create dir " + dir.getAbsolutePath());
		}
		return dir.getAbsolutePath();
	}

}
