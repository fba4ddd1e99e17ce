/*
 * Signs in through the login screen, then drives AddressDB against the signed-in user's own
 * database file. It checks insert, ordering, the single default, update and removal.
 */
package cy0j.ce.ceclient.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.common.files.ResourceFileManager;
import cy0j.ce.ceclient.entites.AddressEntity;
import cy0j.ce.ceclient.user.session.CurrentUserManager;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class AddressDBTest extends AppTestBase {

	/**
	 * Every address shares area and building and differs only by id, unit and default flag.
	 */
	private static AddressEntity address(String id, String unit, boolean isDefault) {
		AddressEntity a = new AddressEntity();
		a.setId(id);
		a.setAreaId("ar1");
		a.setAreaName("朝阳区");
		a.setBuildingId("b11");
		a.setBuildingName("1号楼");
		a.setUnit(unit);
		a.setPhone("13800000000");
		a.setDefault(isDefault);
		return a;
	}

	@Test
	public void insertDefaultUpdateRemoveOnTheUsersDatabase() {
		signIn(); // opens the signed-in user's database, copied from the bundled template
		String userId = CurrentUserManager.getCurrentUser().getUserId();
		// The user's database file is named after the user id.
		assertTrue(new File(ResourceFileManager.getPublicDatabaseDir(), userId + ".db").exists());
		assertTrue(AddressDB.selectAddresses().isEmpty());
		assertNull(AddressDB.selectDefaultAddress());

		AddressDB.insertAddress(address("2", "305室", false));
		AddressDB.insertAddress(address("1", "101室", true));
		List<AddressEntity> list = AddressDB.selectAddresses();
		assertEquals(2, list.size());
		// Id 1 comes first though it was inserted second, and it stays first below after the
		// default moves to 2.
		assertEquals("1", list.get(0).getId());
		// The full address joins area name, building name and unit with no separators.
		assertEquals("朝阳区1号楼101室", list.get(0).getFullAddress());
		assertEquals("1", AddressDB.selectDefaultAddress().getId());

		AddressDB.updateDefaultAddress("2");
		assertEquals("2", AddressDB.selectDefaultAddress().getId());
		// Moving the default clears the flag on address 1, so at most one address is default.
		assertFalse(AddressDB.selectAddresses().get(0).isDefault());

		AddressEntity changed = address("1", "102室", false);
		changed.setPhone("13900000000");
		AddressDB.updateAddress(changed);
		AddressEntity first = AddressDB.selectAddresses().get(0);
		assertEquals("102室", first.getUnit());
		assertEquals("13900000000", first.getPhone());
		// Updating address 1 changes its unit and phone but leaves the default on 2.
		assertEquals("2", AddressDB.selectDefaultAddress().getId());

		AddressDB.removeAddress("2");
		// Removing the default address leaves no default; the remaining address is not promoted.
		assertNull(AddressDB.selectDefaultAddress());
		assertEquals(1, AddressDB.selectAddresses().size());
		AddressDB.removeAllAddress();
		assertTrue(AddressDB.selectAddresses().isEmpty());
	}
}
