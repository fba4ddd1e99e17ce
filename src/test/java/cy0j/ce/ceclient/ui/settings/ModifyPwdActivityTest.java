/*
 * Tests the change-password screen: the local checks on submit, in order old, new, repeat and
 * match, then the server's refusal of a wrong old password, then success shown in a dialog whose
 * confirm closes the screen.
 */
package cy0j.ce.ceclient.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.ui.common.dialog.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ModifyPwdActivityTest extends AppTestBase {

	@Test
	public void refusalsWrongOldPasswordAndSuccess() {
		signIn();
		ModifyPwdActivity modify = Robolectric.buildActivity(ModifyPwdActivity.class).setup().get();
		click(modify, R.id.btn_submit);
		assertEquals("请输入原密码", toast());
		type(modify, R.id.txt_old_password, "000000");
		click(modify, R.id.btn_submit);
		assertEquals("请输入新密码", toast());
		type(modify, R.id.txt_new_password, "654321");
		click(modify, R.id.btn_submit);
		assertEquals("请再次输入新密码", toast());
		type(modify, R.id.txt_re_password, "654320");
		click(modify, R.id.btn_submit);
		assertEquals("两次输入密码不一致", toast());
		type(modify, R.id.txt_re_password, "654321");
		click(modify, R.id.btn_submit);
		// This toast follows the server's answer, so it is waited for, unlike the local checks
		// read at once.
		waitFor(() -> "原密码不正确".equals(toast()));

		// Only the old password changes; the new and repeated fields keep "654321".
		type(modify, R.id.txt_old_password, PASSWORD);
		click(modify, R.id.btn_submit);
		waitFor(() -> dialog() instanceof AlertDialog);
		assertEquals("密码修改成功", text(dialog().getWindow().getDecorView(), R.id.txt_msg));
		assertTrue(dialog().findViewById(R.id.btn_confirm).performClick());
		assertTrue(modify.isFinishing());
	}
}
