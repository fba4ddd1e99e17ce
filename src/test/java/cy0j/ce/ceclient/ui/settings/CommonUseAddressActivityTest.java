/*
 * Tests the address list in edit mode and pick mode, and the add/edit screen, against the server's
 * addresses and the user's AddressDB. open, row and choose are shared with other tests, and
 * SettingsActivityTest reuses choose. row lays the list out at 480×800 before reading a child,
 * because a ListView creates its child views during layout. save delivers the edit screen's result
 * to the list by hand, with receiveResult, as the two activities are built separately.
 */
package cy0j.ce.ceclient.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.db.AddressDB;
import cy0j.ce.ceclient.entites.AddressEntity;
import cy0j.ce.ceclient.stubserver.AppServer;
import cy0j.ce.ceclient.ui.common.dialog.OptionsDialog;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Addresses: the list (edit and pick mode) and the add/edit screen. */
public class CommonUseAddressActivityTest extends AppTestBase {

	@Test
	public void listComesFromServerOnceThenFromUserDatabaseAndPickModeReturnsTappedAddress() {
		signIn();
		CommonUseAddressActivity list = open(true, 2);
		assertEquals("朝阳校区1号楼305室", text(row(list, 0), R.id.txt_address));
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.layout_create).getVisibility());
		// With the server stopped, the pick-mode list of 2 rows can only come from what the first
		// listing stored.
		server.stop(); // the order screen's picker now lists what was stored
		CommonUseAddressActivity pick = open(false, 2);
		View first = row(pick, 0);
		// Down, a second on the main looper, then up make a long press rather than a tap.
		first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		first.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pick.isFinishing()); // a long press offers the options and picks nothing
		assertTrue(dialog() instanceof OptionsDialog && dialog().isShowing());
		dialog().dismiss();
		row(pick, 0).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		assertEquals("a1", ((AddressEntity) shadowOf(pick).getResultIntent().getSerializableExtra("entity")).getId());
		// A new server on port 18080 replaces the stopped one in the shared field.
		server = AppServer.start(18080);
	}

	@Test
	public void addMakeDefaultEditAndDelete() {
		signIn();
		CommonUseAddressActivity list = open(true, 2);
		// Row 1 is the create row while one address exists; tapping it starts EditAddressActivity
		// for a result.
		row(list, 1).performClick();
		EditAddressActivity edit = startEdit(list);
		assertEquals(CUSTOMER, text(edit, R.id.txt_phone));
		// Save is refused step by step: area, then building, then unit number, each with its own
		// toast.
		saveRefused(edit, "请选择区域");
		pick(edit, R.id.layout_area_name, "海淀校区");
		saveRefused(edit, "请选择楼宇");
		pick(edit, R.id.layout_building_name, "学生公寓A座");
		saveRefused(edit, "请填写门牌号");
		save(list, edit, "101", "海淀校区学生公寓A座101");

		// The new address now sits in row 1; tapping it asks to make it the default, and the check
		// moves from row 0 to row 1.
		row(list, 1).performClick();
		assertEquals("是否将该地址设为默认收货地址？", text(dialog().getWindow().getDecorView(), R.id.txt_msg));
		dialog().findViewById(R.id.btn_confirm).performClick();
		waitFor(() -> row(list, 1).findViewById(R.id.icon_check).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.icon_check).getVisibility());

		row(list, 1).performLongClick();
		choose("编辑");
		edit = startEdit(list);
		pick(edit, R.id.layout_area_name, "朝阳校区"); // another area clears the building
		assertEquals("选择楼宇", text(edit, R.id.txt_building_name));
		saveRefused(edit, "请选择楼宇");
		pick(edit, R.id.layout_building_name, "2号楼");
		save(list, edit, "202", "朝阳校区2号楼202");

		// Deleting row 0 leaves one address and the create row, so row 2 disappears; the edited
		// address is then first in the database.
		row(list, 0).performLongClick();
		choose("删除");
		waitFor(() -> row(list, 2) == null);
		assertEquals("朝阳校区2号楼202", AddressDB.selectAddresses().get(0).getFullAddress());
	}

	/** As settings opens it (edit mode) or the order screen (pick mode, its address checked). */
	public static CommonUseAddressActivity open(boolean editMode, int rows) {
		// Edit mode passes only the flag; pick mode passes the current default so that address is
		// checked.
		Intent intent = editMode ? new Intent().putExtra("edit_mode", true)
				: new Intent().putExtra("selected_address", AddressDB.selectDefaultAddress());
		CommonUseAddressActivity list = Robolectric.buildActivity(CommonUseAddressActivity.class, intent).setup().get();
		// Waits for exactly `rows` children: one at rows - 1 and none at rows; with rows 2 that is
		// one address and the create row.
		waitFor(() -> row(list, rows - 1) != null && row(list, rows) == null);
		return list;
	}

	public static View row(CommonUseAddressActivity list, int position) {
		ListView lv = (ListView) list.findViewById(R.id.listview);
		lv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		return lv.getChildAt(position);
	}

	private static EditAddressActivity startEdit(CommonUseAddressActivity list) {
		// peek leaves the started intent queued, so save can still take it with
		// getNextStartedActivityForResult.
		Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(EditAddressActivity.class, intent).setup().get();
	}

	private static void save(CommonUseAddressActivity list, EditAddressActivity edit, String unit, String shown) {
		type(edit, R.id.txt_unit, unit);
		click(edit, R.id.btn_save);
		waitFor(edit::isFinishing);
		// The result carries no data; the list gets only the result code.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, shadowOf(edit).getResultCode(), null);
		// Both a new and an edited address are expected in row 1, the row the tests tapped.
		waitFor(() -> shown.equals(text(row(list, 1), R.id.txt_address)));
	}

	private static void saveRefused(EditAddressActivity edit, String why) {
		click(edit, R.id.btn_save);
		assertEquals(why, toast());
	}

	private static void pick(EditAddressActivity edit, int field, String item) {
		click(edit, field);
		waitFor(() -> dialog() instanceof OptionsDialog && dialog().isShowing());
		choose(item);
	}

	/** Taps the item of the showing OptionsDialog. */
	static void choose(String item) {
		// Options are matched with equals against the adapter's items, so item must be the shown
		// string; a missing option fails the test.
		ListView options = (ListView) dialog().findViewById(R.id.list);
		for (int i = 0; i < options.getAdapter().getCount(); i++) {
			if (item.equals(options.getAdapter().getItem(i))) {
				// The view is null and the id equals the position.
				options.performItemClick(null, i, i);
				return;
			}
		}
		fail("no option " + item);
	}
}
