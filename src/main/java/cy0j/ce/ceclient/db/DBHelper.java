/*
 * Holds one shared database handle for the current user. openDbInstance opens it only once and
 * only after a user is signed in; closing resets it to null so a later open can load another
 * user's file.
 */
package cy0j.ce.ceclient.db;

import android.database.sqlite.SQLiteDatabase;

import cy0j.ce.ceclient.user.session.CurrentUserManager;

public class DBHelper {

	protected static SQLiteDatabase mDbInstance;
	
	
	public static void openDbInstance() {
		
		if (CurrentUserManager.getCurrentUser() != null && mDbInstance == null) {
			mDbInstance = DBManager.getUserDatabase(CurrentUserManager.getCurrentUser().getUserId());
		}
	}
	
	public static void closeDbInstance() {
		if (mDbInstance != null) {
			mDbInstance.close();
			mDbInstance = null;
		}
	}
	
}
