/*
 * Opens the per-user SQLite file named after the user id in the public database directory. When
 * that file does not exist yet, it is first created by copying the bundled assets file
 * database/user_profile.db, so a new user starts from a copy of that template.
 */
package cy0j.ce.ceclient.db;

import android.database.sqlite.SQLiteDatabase;

import cy0j.ce.ceclient.common.files.ResourceFileManager;
import cy0j.ce.ceclient.common.utils.FileUtils;

import java.io.File;

public class DBManager {

	private static final String DB_DIR_PATH = "database";
	
	private static final String DEFAULT_DB_FILE = "user_profile.db";
	
	
	public static SQLiteDatabase getUserDatabase(String userId) {
		
		String dbDirPath = ResourceFileManager.getPublicDatabaseDir();
		
		File dbFile = new File(dbDirPath + File.separator + userId + ".db");
		
		if (!dbFile.exists()) {
			FileUtils.copyFileFromAssets(DB_DIR_PATH + File.separator + DEFAULT_DB_FILE, dbFile.getAbsolutePath());
		}
		
		return SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
	}
	
	
}
