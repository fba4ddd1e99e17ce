/*
 * Covers the update flow in three ways. A manual check from settings opens the update screen, says
 * the app is up to date, or reports a network error. The repeating background alarm posts a
 * notification that opens the update screen. The update screen downloads a package, shows
 * progress, starts the installer, and asks before cancelling. Checks run asynchronously, so each
 * result is awaited with waitFor.
 */
package cy0j.ce.ceclient.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.stubserver.AppServer;
import cy0j.ce.ceclient.ui.settings.SettingsActivity;
import cy0j.ce.ceclient.ui.settings.UpdateActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

public class UpdateTest extends AppTestBase {

	@Test
	public void checkFromSettingsOpensNewerVersionOrSaysUpToDate() {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(s, R.id.link_checkupdate);
		// The check answers asynchronously, so the test waits until it has started an activity.
		waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
		UpdateActivity u = Robolectric.buildActivity(UpdateActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
		// Version 1.1.0 and its description are what the stub server offers for the installed
		// version.
		assertEquals("1.1.0", text(u, R.id.txtVersionName));
		assertEquals("新增订单评价功能；修复若干已知问题。", text(u, R.id.txtContent));

		// With the newest version (2) installed the server has nothing newer.
		shadowOf(s.getPackageManager()).getInternalMutablePackageInfo(s.getPackageName()).versionCode = 2;
		click(s, R.id.link_checkupdate);
		waitFor(() -> "当前版本已为最新版本".equals(toast()));
		// Only the toast appears, and no update screen is started.
		assertNull(shadowOf(s).getNextStartedActivity());

		server.stop(); // no network: said so, not that the version is the latest
		click(s, R.id.link_checkupdate);
		waitFor(() -> s.getString(R.string.pub_network_error).equals(toast()));
		// The stopped server is restarted on the same port and stored back in server, so it is
		// running again when this test ends.
		server = AppServer.start(18080);
	}

	@Test
	public void versionCheckAlarmPostsNotificationThatOpensUpdate() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The app scheduled this alarm when it started; 2 * 60 * 60 * 1000 is two hours in
		// milliseconds, 7,200,000.
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(2 * 60 * 60 * 1000, alarm.interval);
		// Sending the alarm's PendingIntent runs the check the way the alarm would when it fires.
		alarm.operation.send();
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		waitFor(() -> nm.size() == 1);
		// The update notification is posted under id 2.
		Notification n = nm.getNotification(2);
		assertEquals("发现软件新版本，请点击更新。", shadowOf(n).getContentText().toString());
		assertEquals(UpdateActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void downloadShowsProgressThenAsksToInstallAndCancelAsksFirst() {
		// The version JSON uses single quotes and is passed directly, with no server check.
		Intent intent = new Intent().putExtra("version_info", "{'versionName':'1.1.0','versionDesc':'新'}");
		UpdateActivity u = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
		View button = u.findViewById(R.id.btn_update);
		button.performClick();
		// Starting the download turns the update button into a cancel button.
		assertEquals("取消", text(u, R.id.btn_update));
		waitFor(() -> shadowOf(u).peekNextStartedActivity() != null);
		ProgressBar progress = (ProgressBar) u.findViewById(R.id.progressbar);
		// The installer is started only once the download is complete, so by then progress has
		// reached its maximum.
		assertEquals(progress.getMax(), progress.getProgress());
		assertEquals("100%", text(u, R.id.txtPercent));
		Intent install = shadowOf(u).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file's size in bytes equals the progress maximum, so progress counts
		// bytes.
		assertEquals(progress.getMax(), new File(install.getData().getPath()).length());

		button.performClick();
		button.performClick();
		assertEquals("你是否要退出更新", text(dialog().getWindow().getDecorView(), R.id.txt_msg));
		// The question only asks, and the screen closes only once btn_confirm is pressed.
		assertFalse(u.isFinishing());
		dialog().findViewById(R.id.btn_confirm).performClick();
		assertTrue(u.isFinishing());

		// asked while downloading, confirmed after the download ended
		UpdateActivity v = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
		v.findViewById(R.id.btn_update).performClick();
		v.onBackPressed();
		Dialog ask = dialog();
		// The download finishes while the dialog stays open.
		waitFor(() -> shadowOf(v).peekNextStartedActivity() != null);
		ask.findViewById(R.id.btn_confirm).performClick();
		assertTrue(v.isFinishing());
	}
}
