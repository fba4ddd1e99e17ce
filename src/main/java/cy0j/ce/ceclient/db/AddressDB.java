/*
 * Stores and reads the current user's delivery addresses in the address table through the static
 * SQLite handle inherited from DBHelper. Every method uses mDbInstance directly, so
 * DBHelper.openDbInstance must have succeeded first; while the handle is null each call throws
 * NullPointerException. Rows are converted with AddressEntity.fromCursor and toContentValues.
 */
package cy0j.ce.ceclient.db;

import android.content.ContentValues;
import android.database.Cursor;

import cy0j.ce.ceclient.entites.AddressEntity;

import java.util.ArrayList;
import java.util.List;

public class AddressDB extends DBHelper {
	
	public static final String TB_ADDRESS = "address";
	
	public static final String COL_ID = "id";
	
	public static final String COL_AREA_ID = "area_id";
	
	public static final String COL_AREA_NAME = "area_name";
	
	public static final String COL_BUILDING_ID = "building_id";
	
	public static final String COL_BUILDING_NAME = "building_name";
	
	public static final String COL_PHONE = "phone";
	
	public static final String COL_UNIT = "unit";
	
	public static final String COL_IS_DEFAULT = "is_default";
	
	
	/**
	 * Returns every row ordered by id; the result is an empty list, never null, when the table is
	 * empty or no cursor comes back.
	 */
	public static List<AddressEntity> selectAddresses() {
		List<AddressEntity> result = new ArrayList<AddressEntity>();
		
		Cursor cursor = mDbInstance.query(TB_ADDRESS, 
				new String[] {COL_ID, COL_AREA_ID, COL_AREA_NAME, COL_BUILDING_ID, COL_BUILDING_NAME, 
						COL_PHONE, COL_UNIT, COL_IS_DEFAULT}, null, null, null, null, COL_ID + " asc");
		
		if (cursor != null) {
			
			while (cursor.moveToNext()) {
				result.add(AddressEntity.fromCursor(cursor));
			}
			
			cursor.close();
		}
		
		return result;
	}
	
	
	public static void insertAddress(AddressEntity addr) {
		mDbInstance.insert(TB_ADDRESS, null, addr.toContentValues());
	}
	
	
	public static void removeAllAddress() {
		mDbInstance.delete(TB_ADDRESS, null, null);
	}
	
	
	public static void removeAddress(String id) {
		mDbInstance.delete(TB_ADDRESS, "id=?", new String[] {id});
	}
	
	/**
	 * Returns the first flagged row in id order, or null when no row has is_default=1.
	 */
	public static AddressEntity selectDefaultAddress() {
		
		AddressEntity address = null;
		
		Cursor cursor = mDbInstance.query(TB_ADDRESS, 
				new String[] {COL_ID, COL_AREA_ID, COL_AREA_NAME, COL_BUILDING_ID, COL_BUILDING_NAME, 
						COL_PHONE, COL_UNIT, COL_IS_DEFAULT}, COL_IS_DEFAULT + "=1", null, null, null, 
						COL_ID + " asc");
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				address = AddressEntity.fromCursor(cursor);
			}
			
			cursor.close();
		}
		
		return address;
	}
	
	
	/**
	 * First clears the flag on all rows, then sets it on the matching row. For example, with row 2
	 * flagged, calling with "3" sets every row to 0, then row 3 to 1. If addrId matches no row, no
	 * row is left flagged.
	 */
	public static void updateDefaultAddress(String addrId) {
		
		ContentValues values = new ContentValues();
		values.put(COL_IS_DEFAULT, 0);
		
		mDbInstance.update(TB_ADDRESS, values, null, null);
		
		values.put(COL_IS_DEFAULT, 1);
		mDbInstance.update(TB_ADDRESS, values, COL_ID + "=?", new String[] {addrId});
		
	}
	
	
	public static void updateAddress(AddressEntity address) {
		ContentValues values = address.toContentValues();
		// Dropping id leaves the key column unchanged; the row is matched by address.getId().
		values.remove(COL_ID);
		
		mDbInstance.update(TB_ADDRESS, values, COL_ID + "=?", new String[] {address.getId()});
	}
	
}
