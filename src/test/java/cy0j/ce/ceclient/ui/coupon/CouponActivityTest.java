/*
 * Checks that the coupon screen first shows the balance saved in the user profile, then shows and
 * saves the server's figure, and that with the server down it keeps the saved balance and shows a
 * network-failure toast. The paused executor holds each request until runAll, so the saved value
 * can be asserted before any answer arrives.
 */
package cy0j.ce.ceclient.ui.coupon;

import static org.junit.Assert.assertEquals;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.stubserver.AppServer;
import cy0j.ce.ceclient.userprofiles.UserProfileManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class CouponActivityTest extends AppTestBase {

	@Test
	public void showsSavedBalanceThenTheServersAndSavesIt() {
		signIn();
		UserProfileManager.saveUserCoupon(CUSTOMER, 7);
		// holds the request so the saved balance can be seen first
		PausedExecutorService requests = new PausedExecutorService();
		// The override stays in force for the rest of the test, so the offline screen's request
		// also waits for runAll.
		ShadowPausedAsyncTask.overrideExecutor(requests);
		CouponActivity coupon = Robolectric.buildActivity(CouponActivity.class).setup().get();
		assertEquals("7", text(coupon, R.id.txt_account));
		requests.runAll();
		// finished orders o1001 (29 yuan) and o1006 (34 yuan)
		waitFor(() -> "63".equals(text(coupon, R.id.txt_account)));
		assertEquals(63, UserProfileManager.getUserCoupon(CUSTOMER));

		// server unreachable: the saved balance stays
		server.stop();
		CouponActivity offline = Robolectric.buildActivity(CouponActivity.class).setup().get();
		requests.runAll();
		waitFor(() -> "网络连接失败，请检查网络设置".equals(toast()));
		assertEquals("63", text(offline, R.id.txt_account));
		// The test stopped the shared stub server, so a new one is started on port 18080 and put
		// back in the field.
		server = AppServer.start(18080);
	}
}
