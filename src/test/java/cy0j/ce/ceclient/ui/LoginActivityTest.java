package cy0j.ce.ceclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.user.session.CurrentUserManager;

import org.junit.Test;

public class LoginActivityTest extends AppTestBase {

	@Test
	public void rightPasswordSignsIn() {
		signIn();
		assertNotNull(CurrentUserManager.getCurrentUser().getSessionId());
		assertEquals(CUSTOMER, CurrentUserManager.getCurrentUser().getUserId());
	}
}
