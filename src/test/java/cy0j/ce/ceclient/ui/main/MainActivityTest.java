/*
 * Checks the effects of application start-up before any screen opens: configuration loaded, map
 * SDK initialised, push stopped while signed out, and a repeating alarm aimed at
 * CheckVersionReceiver. It then opens MainActivity and checks the map, the hidden side menu and
 * the sign-in prompt shown there.
 */
package cy0j.ce.ceclient.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.application.GlobalVars;
import cy0j.ce.ceclient.update.CheckVersionReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startShowsContentAndSideMenu() {
		// MApplication.onCreate ran: configuration, map SDK, push (stopped while signed out), version check.
		assertNotNull(GlobalVars.getAppConfiguration().getProperty("appserver.url"));
		assertTrue(SDKInitializer.isInitialized());
		// Polled rather than asserted once, so a push stop that completes later still passes.
		waitFor(() -> JPushInterface.isPushStopped(GlobalVars.getContext()));
		ScheduledAlarm check = shadowOf((AlarmManager) GlobalVars.getContext().getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm();
		assertEquals(CheckVersionReceiver.class.getName(), shadowOf(check.operation).getSavedIntent().getComponent().getClassName());
		// Two hours in milliseconds, 7,200,000.
		assertEquals(2 * 60 * 60 * 1000, check.getIntervalMs());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(main.findViewById(R.id.bmapView));
		// The menu frame stays hidden until btn_menu is clicked.
		assertEquals(View.GONE, main.findViewById(R.id.menu_frame).getVisibility());
		click(main, R.id.btn_menu);
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_frame).getVisibility());
		assertEquals("立即登录", text(main, R.id.txt_user_name));
	}
}
