/*
 * Registers a fresh number through the SMS-code flow and checks that registration signs the user
 * in. On the way it checks two local rejections, a short mobile number and mismatched passwords,
 * each reported by a toast. The test finally hands the register screen's result back to login by
 * hand and checks that login then finishes.
 */
package cy0j.ce.ceclient.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.stubserver.AppServer;
import cy0j.ce.ceclient.ui.LoginActivity;
import cy0j.ce.ceclient.user.session.CurrentUserManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterActivityTest extends AppTestBase {

	private static final String MOBILE = "13700000000";

	@Test
	public void smsCodeRegistersAndSignsIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.link_register);
		Intent intent = shadowOf(login).getNextStartedActivity();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();

		// Ten digits, one fewer than MOBILE's eleven, so the number is rejected.
		type(reg, R.id.txt_mobile, "1370000000");
		click(reg, R.id.btn_send_sms_code);
		// Asserted at once without waitFor, so this rejection happens synchronously on the click.
		assertEquals("请输入正确的手机号码", toast());
		type(reg, R.id.txt_mobile, MOBILE);
		click(reg, R.id.btn_send_sms_code);
		waitFor(() -> text(reg, R.id.btn_send_sms_code).startsWith("重新获取(5"));
		assertFalse(reg.findViewById(R.id.btn_send_sms_code).isClickable());
		// The label went below 60 above, and waiting for exactly 58 shows the countdown keeps
		// ticking while the button stays unclickable.
		waitFor(() -> text(reg, R.id.btn_send_sms_code).equals("重新获取(58)"));

		type(reg, R.id.txt_sms_code, AppServer.getLastSmsCode(MOBILE));
		type(reg, R.id.txt_password, "abc123");
		type(reg, R.id.txt_re_password, "abc124");
		click(reg, R.id.btn_submit);
		// The mismatch is checked right away, before anything is sent.
		assertEquals("两次密码输入不一致", toast());
		type(reg, R.id.txt_re_password, "abc123");
		click(reg, R.id.btn_submit);
		waitFor(reg::isFinishing);
		assertEquals(MOBILE, CurrentUserManager.getCurrentUser().getUserId());
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		// Robolectric does not route results back by itself, so RESULT_OK is delivered to login
		// with the same intent it started.
		shadowOf(login).receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
	}
}
