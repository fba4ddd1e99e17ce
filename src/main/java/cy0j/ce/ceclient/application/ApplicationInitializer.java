/*
 * Creates the app's storage folders at startup; the ResourceFileManager getters are called only
 * for their side effect of making the folders, and the paths they return are dropped.
 */
package cy0j.ce.ceclient.application;

import cy0j.ce.ceclient.common.files.ResourceFileManager;
import cy0j.ce.ceclient.user.session.CurrentUserManager;
import cy0j.ce.ceclient.user.session.UserInfo;

/**
 * 应用启动时的准备工作，在 GlobalVars.init 之后、打开用户数据库之前执行。
 */
public class ApplicationInitializer {

	public static void doInitialize() {
		// 建立公共数据库目录，DBManager 在其中存放各用户的数据库
		ResourceFileManager.getPublicDatabaseDir();

		// 已登录用户的图片目录（头像拍照、裁剪文件存放处）
		UserInfo user = CurrentUserManager.getCurrentUser();
		// Skipped when nobody is logged in or the user has no id, because the image folder path is
		// built from that id.
		if (user != null && user.getUserId() != null) {
			ResourceFileManager.getUserImageDir(user.getUserId());
		}
	}

}
