/*
 * Tests the settings screen and its links: the shopping section hidden until sign-in, each link
 * starting its screen, the about version, the guide page loaded from assets, and the feedback
 * checks and what is sent.
 */
package cy0j.ce.ceclient.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.ui.common.dialog.AlertDialog;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends AppTestBase {

	@Test
	public void shoppingSettingsNeedSignInAndLinksOpenTheirScreens() {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Signed out, the shopping section is gone; a fresh activity is built after signIn to show
		// the signed-in state.
		assertEquals(View.GONE, s.findViewById(R.id.layout_shopping_settings).getVisibility());
		signIn();
		s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("货到付款", text(s, R.id.txt_payment_name));
		// links and screens are parallel arrays: the i-th link must start the i-th screen.
		int[] links = { R.id.link_payment, R.id.link_addresses, R.id.link_feedback, R.id.link_about, R.id.link_guide };
		Class<?>[] screens = { PayMethodActivity.class, CommonUseAddressActivity.class, FeedbackActivity.class,
				AboutActivity.class, InstructionActivity.class };
		for (int i = 0; i < links.length; i++) {
			click(s, links[i]);
			assertEquals(screens[i].getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aboutShowsVersionAndGuideShowsItsPage() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("V1.0", text(about, R.id.txt_version));
		InstructionActivity guide = Robolectric.buildActivity(InstructionActivity.class).setup().get();
		assertEquals("file:///android_asset/instruction.html",
				shadowOf((WebView) guide.findViewById(R.id.webview)).getLastLoadedUrl());
		// Opening the asset throws if instruction.html is absent, so the loaded URL must name a
		// real file.
		guide.getAssets().open("instruction.html").close();
	}

	@Test
	public void feedbackNeedsTypeAndContentAndIsSentWithVersionAndDevice() {
		FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		click(f, R.id.btn_submit);
		assertEquals("请选择意见类型", toast());
		click(f, R.id.layout_type);
		// Taps the option in the shown OptionsDialog, the same helper the address tests use.
		CommonUseAddressActivityTest.choose("问题反馈");
		assertEquals("问题反馈", text(f, R.id.txt_type));
		click(f, R.id.btn_submit);
		assertEquals("请填写意见内容", toast());
		type(f, R.id.txt_content, "希望增加夜间配送");
		click(f, R.id.btn_submit);
		waitFor(() -> dialog() instanceof AlertDialog);
		assertEquals("提交成功，感谢您的宝贵意见！", text(dialog().getWindow().getDecorView(), R.id.txt_msg));
		// The server keeps the last feedback: the type and content typed here, client version "1"
		// and Build.MODEL as the device.
		Map<String, Object> sent = server.getLastFeedback();
		assertEquals(Arrays.asList("问题反馈", "希望增加夜间配送", "1", Build.MODEL), Arrays.asList(sent.get("adviceType"),
				sent.get("content"), sent.get("clientVersion"), sent.get("mobileType")));
		dialog().findViewById(R.id.btn_confirm).performClick();
		waitFor(f::isFinishing);
	}
}
