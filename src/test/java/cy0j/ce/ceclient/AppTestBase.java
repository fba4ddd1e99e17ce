package cy0j.ce.ceclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cy0j.ce.ceclient.stubserver.AppServer;
import cy0j.ce.ceclient.ui.LoginActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each test against a freshly seeded app server stand-in, with the app started by Robolectric
 * from the manifest (MApplication). Surefire forks a new JVM for each test class, so the app's
 * static state starts clean there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	public static final String CUSTOMER = "13800000000";
	public static final String PASSWORD = "123456";

	protected AppServer server;

	@Before
	public void startServer() {
		server = AppServer.start(18080);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper (and so the AsyncTasks' results) until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void click(Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Signs the seeded customer in as a user does, through the login screen. */
	public static void signIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.txt_username, CUSTOMER);
		type(login, R.id.txt_password, PASSWORD);
		click(login, R.id.btn_login);
		waitFor(login::isFinishing);
	}
}
