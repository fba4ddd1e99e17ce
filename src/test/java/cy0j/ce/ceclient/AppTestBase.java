package cy0j.ce.ceclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import cy0j.ce.ceclient.db.DBHelper;
import cy0j.ce.ceclient.entites.ProductEntity;
import cy0j.ce.ceclient.stubserver.AppServer;
import cy0j.ce.ceclient.ui.LoginActivity;
import cy0j.ce.ceclient.user.session.CurrentUserManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each test against a freshly seeded app server stand-in, with the app started by Robolectric
 * from the manifest (MApplication), on a touch screen. Surefire forks a new JVM for each test class,
 * so the app's static state starts clean there; within a class each test starts signed out, with the
 * static user database handle closed so that the test's sign-in opens its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	public static final String CUSTOMER = "13800000000";
	public static final String PASSWORD = "123456";

	protected AppServer server;

	@Before
	public void startServer() {
		server = AppServer.start(18080);
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		CurrentUserManager.clearCurrentUser();
		DBHelper.closeDbInstance();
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

	/** A product as the cart keeps it: by id. */
	public static ProductEntity product(String id) {
		ProductEntity p = new ProductEntity();
		p.setId(id);
		return p;
	}

	/** A push as the JPush service broadcasts it to the app's PushReceiver. */
	public static void push(String action, String extra) {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(action).addCategory(app.getPackageName()).putExtra(JPushInterface.EXTRA_EXTRA, extra));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs the seeded customer in as a user does, through the login screen. */
	public static void signIn() {
		signIn(CUSTOMER);
	}

	public static void signIn(String mobile) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.txt_username, mobile);
		type(login, R.id.txt_password, PASSWORD);
		click(login, R.id.btn_login);
		waitFor(login::isFinishing);
	}
}
