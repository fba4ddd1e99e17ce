/*
 * Tests the pay method screen. In plain mode a tap stores the signed-in user's default through
 * UserProfileManager and closes the screen; in selection mode the passed method is checked and a
 * tap returns the new one as the result without touching the stored default.
 */
package cy0j.ce.ceclient.ui.settings;

import static cy0j.ce.ceclient.common.Constants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.userprofiles.UserProfileManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PayMethodActivityTest extends AppTestBase {

	@Test
	public void tapSavesTheUsersDefaultOrInSelectionModeReturnsIt() {
		signIn();
		PayMethodActivity p = Robolectric.buildActivity(PayMethodActivity.class).setup().get();
		assertEquals(View.VISIBLE, p.findViewById(R.id.icon_check_cash).getVisibility());
		click(p, R.id.link_alipay);
		assertTrue(p.isFinishing());
		// Defaults are kept per user: CUSTOMER now has Alipay while another number still gets
		// cash, the default before any choice.
		assertEquals(PAY_METHOD_ALIPAY, UserProfileManager.getDefaultPayMethod(CUSTOMER));
		assertEquals(PAY_METHOD_CASH, UserProfileManager.getDefaultPayMethod("13900000000"));
		// Reopened, the screen checks the stored Alipay default.
		p = Robolectric.buildActivity(PayMethodActivity.class).setup().get();
		assertEquals(View.VISIBLE, p.findViewById(R.id.icon_check_alipay).getVisibility());

		// As the order screen opens it: its current choice checked, a tap returns the new one.
		Intent pick = new Intent().putExtra(PayMethodActivity.INTENT_KEY_IS_SELECTION_MODE, true)
				.putExtra(PayMethodActivity.INTENT_KEY_SELECTED_PAYMETHOD, PAY_METHOD_WEIXIN);
		p = Robolectric.buildActivity(PayMethodActivity.class, pick).setup().get();
		assertEquals(View.VISIBLE, p.findViewById(R.id.icon_check_weixin).getVisibility());
		click(p, R.id.link_cash);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertEquals(PAY_METHOD_CASH, shadowOf(p).getResultIntent().getSerializableExtra("pay_method"));
		// Selection mode leaves the stored default at Alipay.
		assertEquals(PAY_METHOD_ALIPAY, UserProfileManager.getDefaultPayMethod(CUSTOMER));
	}
}
