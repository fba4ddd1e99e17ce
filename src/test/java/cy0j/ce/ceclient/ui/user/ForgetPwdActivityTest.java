/*
 * Drives password recovery end to end against the stub server. It opens the recovery screen from
 * the login screen and requests an SMS code, then reads that code back from AppServer and sets a
 * new password. After confirming the success dialog, it proves on the same login screen that
 * PASSWORD is now refused and the new password accepted.
 */
package cy0j.ce.ceclient.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.stubserver.AppServer;
import cy0j.ce.ceclient.ui.LoginActivity;
import cy0j.ce.ceclient.ui.common.dialog.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForgetPwdActivityTest extends AppTestBase {

	@Test
	public void smsCodeSetsNewPassword() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.link_forgetpwd);
		// Robolectric only records the intent from the login link, so the test builds the recovery
		// activity from that recorded intent itself.
		ForgetPwdActivity forget = Robolectric
				.buildActivity(ForgetPwdActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		type(forget, R.id.txt_mobile, CUSTOMER);
		click(forget, R.id.btn_send_sms_code);
		// The countdown label shows the send finished, so the SMS code is read from AppServer only
		// after this point.
		waitFor(() -> text(forget, R.id.btn_send_sms_code).startsWith("重新获取("));
		type(forget, R.id.txt_sms_code, AppServer.getLastSmsCode(CUSTOMER));
		type(forget, R.id.txt_password, "654321");
		type(forget, R.id.txt_re_password, "654321");
		click(forget, R.id.btn_modify);
		waitFor(() -> dialog() instanceof AlertDialog);
		Dialog done = dialog();
		assertEquals("密码设置成功，您可以使用新密码登录了", text(done.getWindow().getDecorView(), R.id.txt_msg));
		assertTrue(done.findViewById(R.id.btn_confirm).performClick());
		// Confirming the success dialog finishes the recovery screen, which leaves the original
		// login activity to carry on with.
		assertTrue(forget.isFinishing());

		type(login, R.id.txt_username, CUSTOMER);
		type(login, R.id.txt_password, PASSWORD);
		click(login, R.id.btn_login);
		// The refusal of the old password is checked before the new password is tried.
		waitFor(() -> "用户名或密码错误".equals(toast()));
		type(login, R.id.txt_password, "654321");
		click(login, R.id.btn_login);
		waitFor(login::isFinishing);
	}
}
