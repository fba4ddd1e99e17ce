/*
 * Checks the side menu in MainActivity signed out and signed in. Signed out, the user row opens
 * login and orders, cart and coupon each ask to sign in first; signed in, the menu shows the
 * user's name, level and crown and opens each item's screen. It also checks the share chooser's
 * subject, text, link and logo file. openMenu sets the controller and main fields that the other
 * helpers read.
 */
package cy0j.ce.ceclient.ui.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.ui.LoginActivity;
import cy0j.ce.ceclient.ui.cart.CartActivity;
import cy0j.ce.ceclient.ui.coupon.CouponActivity;
import cy0j.ce.ceclient.ui.order.OrderListActivity;
import cy0j.ce.ceclient.ui.settings.SettingsActivity;
import cy0j.ce.ceclient.ui.settings.UserProfileActivity;
import cy0j.ce.ceclient.user.session.CurrentUserManager;
import cy0j.ce.ceclient.user.session.UserInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MenuFragmentTest extends AppTestBase {

	private ActivityController<MainActivity> controller;
	private MainActivity main;

	private void openMenu() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		click(main, R.id.btn_menu);
	}

	private String next() {
		Intent i = shadowOf(main).getNextStartedActivity();
		// Consumes the next started intent and reduces it to its class name, or null when nothing
		// started.
		return i == null ? null : i.getComponent().getClassName();
	}

	private int crown() {
		// Returns the resource id the level image's drawable was created from, via the shadow
		// drawable.
		return shadowOf(((ImageView) main.findViewById(R.id.img_level)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void signedOutOffersLoginAndPromptsForOrdersCartAndCoupon() {
		openMenu();
		assertEquals("立即登录", text(main, R.id.txt_user_name));
		assertEquals(View.GONE, main.findViewById(R.id.layout_user_level).getVisibility());
		click(main, R.id.layout_user_info);
		assertEquals(LoginActivity.class.getName(), next());
		// Each of the three items shows the same sign-in prompt, and confirming it opens the login
		// screen.
		for (int item : new int[] { R.id.menu_item_orders, R.id.menu_item_cart, R.id.menu_item_coupon }) {
			click(main, item);
			assertNull(next()); // no screen opens before the prompt is answered
			Dialog prompt = dialog();
			assertEquals("您还没有登录，是否现在登录？", text(prompt.getWindow().getDecorView(), R.id.txt_msg));
			prompt.findViewById(R.id.btn_confirm).performClick();
			assertEquals(LoginActivity.class.getName(), next());
		}
	}

	@Test
	public void signedInShowsUserAndRoutes() {
		signIn();
		openMenu();
		assertEquals("张三", text(main, R.id.txt_user_name));
		assertEquals("普通会员", text(main, R.id.txt_user_level));
		assertEquals(R.drawable.icon_crown_1, crown());
		int[] items = { R.id.layout_user_info, R.id.menu_item_orders, R.id.menu_item_cart, R.id.menu_item_coupon,
				R.id.menu_item_settings };
		Class<?>[] screens = { UserProfileActivity.class, OrderListActivity.class, CartActivity.class,
				CouponActivity.class, SettingsActivity.class };
		// items and screens are paired by index, so both arrays must stay the same length and
		// order.
		for (int i = 0; i < items.length; i++) {
			click(main, items[i]);
			assertEquals(screens[i].getName(), next());
		}

		// after a profile change elsewhere: no name, an avatar, level 3
		UserInfo user = CurrentUserManager.getCurrentUser();
		user.setPersonName("");
		user.setAvatorId("p_s1");
		user.setUserLevel(3);
		CurrentUserManager.setCurrentUser(user);
		// The menu reads the current user again on resume, so the changed profile appears after
		// pause and resume.
		controller.pause().resume();
		// An empty person name shows this placeholder instead of a blank.
		assertEquals("未设置姓名", text(main, R.id.txt_user_name));
		assertEquals(R.drawable.icon_crown_3, crown());
		ImageView avatar = (ImageView) main.findViewById(R.id.img_user_avator);
		// The avatar loads later, so the test polls until the drawable's class name ends with
		// CircleDrawable.
		waitFor(() -> avatar.getDrawable().getClass().getName().endsWith("CircleDrawable"));
	}

	@Test
	public void shareCarriesTitleTextLogoAndLink() throws Exception {
		openMenu();
		click(main, R.id.menu_item_share);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(main.getString(R.string.share_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(main.getString(R.string.share_text) + " http://www.shop.example/app/index.html",
				send.getStringExtra(Intent.EXTRA_TEXT));
		// The logo is written to a file inside a folder named .CE, and its bytes must equal the
		// share_logo.png asset.
		File logo = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(".CE", logo.getParentFile().getName());
		assertArrayEquals(main.getAssets().open("share_logo.png").readAllBytes(), Files.readAllBytes(logo.toPath()));
	}
}
