/*
 * Covers the login screen. A correct password stores the user and session, creates the user's
 * database file, sets the push alias, keeps push running and opens the main screen. Empty fields
 * and a wrong password are refused with toasts, and the register and forgot-password links start
 * their screens.
 */
package cy0j.ce.ceclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cn.jpush.android.api.JPushInterface;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.files.ResourceFileManager;
import cy0j.ce.ceclient.ui.main.MainActivity;
import cy0j.ce.ceclient.ui.user.ForgetPwdActivity;
import cy0j.ce.ceclient.ui.user.RegisterActivity;
import cy0j.ce.ceclient.user.session.CurrentUserManager;
import cy0j.ce.ceclient.user.session.UserInfo;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends AppTestBase {

	@Test
	public void rightPasswordSignsIn() {
		signIn();
		UserInfo user = CurrentUserManager.getCurrentUser();
		// The server's session id is stored with the user.
		assertNotNull(user.getSessionId());
		assertEquals(CUSTOMER, user.getUserId());
		assertEquals("张三", user.getPersonName());
		// Signing in creates the user's database file named after the mobile number.
		assertTrue(new File(ResourceFileManager.getPublicDatabaseDir(), CUSTOMER + ".db").isFile());
		// The push alias is the user id, so pushes can be addressed to this user.
		assertEquals(CUSTOMER, JPushInterface.getAlias(null));
		assertFalse(JPushInterface.isPushStopped(null));
		assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusalsAndLinks() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Username is checked before password, so an empty form shows the username prompt.
		click(login, R.id.btn_login);
		assertEquals("请填写用户名", toast());
		type(login, R.id.txt_username, CUSTOMER);
		click(login, R.id.btn_login);
		assertEquals("请填写密码", toast());
		type(login, R.id.txt_password, "654321");
		click(login, R.id.btn_login);
		// A wrong password is refused by the server, so the toast arrives only after the request
		// returns.
		waitFor(() -> "用户名或密码错误".equals(toast()));
		assertNull(CurrentUserManager.getCurrentUser());
		// A refused login leaves the screen open and no user stored.
		assertFalse(login.isFinishing());

		click(login, R.id.link_register);
		assertEquals(RegisterActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// Each link starts its own screen; getNextStartedActivity takes the intents in start
		// order.
		click(login, R.id.link_forgetpwd);
		assertEquals(ForgetPwdActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
