package cy0j.ce.ceclient.ui.order;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.network.RequestParam;
import cy0j.ce.ceclient.common.network.RequestHelper;
import cy0j.ce.ceclient.common.network.ResponseEntity;
import cy0j.ce.ceclient.common.utils.ParamBuilder;
import cy0j.ce.ceclient.entites.OrderDetailEntity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Helpers of the order screen tests. */
abstract class OrderTestBase extends AppTestBase {

	/** A device that can play the order screen's ring. */
	@Before
	public void mediaPlayer() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	/** Signs in and forgets the main screen that the login screen opens. */
	static void signedIn() {
		signIn();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	/** A call to the app server as the app makes it, for what other screens or devices do. */
	static JSONObject call(String path, String... kv) throws Exception {
		RequestParam p = ParamBuilder.buildParam();
		for (int i = 0; i < kv.length; i += 2) {
			p.append(kv[i], kv[i + 1]);
		}
		ResponseEntity r = RequestHelper.sendRequest("/QuickService/rest/" + path, p.toHashMap());
		assertTrue(r.getErrorMessage(), r.isSuccess());
		return r.getDataObject();
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle(1); // delayed reveals
		return activity;
	}

	/** A detail screen as the order list opens it. */
	static <T extends Activity> T open(Class<T> screen, String orderId) throws Exception {
		JSONObject json = call("order/orderAction.do?method=queryOrderDetail", "id", orderId);
		return start(screen, new Intent().putExtra("order_detail", OrderDetailEntity.fromDetailJson(json)));
	}

	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** A push message as the push SDK hands it to the app's PushReceiver. */
	static void push(String extra) {
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, extra);
		idle(2); // the tip's delay and animation
	}

	/** A finger down, moved and up at these fractions of the view's width. */
	static void touch(View v, float... at) {
		for (int i = 0; i <= at.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == at.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, action, v.getWidth() * at[Math.min(i, at.length - 1)],
					v.getHeight() / 2f, 0));
		}
		idle(0);
	}

	/** The last shown dialog of this type, once it shows. */
	static Dialog shown(Class<? extends Dialog> type) {
		Dialog[] found = new Dialog[1];
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				found[0] = type.isInstance(d) && d.isShowing() ? d : found[0];
			}
			return found[0] != null;
		});
		return found[0];
	}

	static String message(Dialog d) {
		return text(d.getWindow().getDecorView(), R.id.txt_msg);
	}

	static void tap(Dialog d, int id) {
		assertTrue(d.findViewById(id).performClick());
		idle(0);
	}

	/** Reads the confirm receipt dialog's QR code as the courier's scanner does. */
	static String scanQrCode(Dialog d) throws Exception {
		Bitmap bm = ((BitmapDrawable) ((ImageView) d.findViewById(R.id.img)).getDrawable()).getBitmap();
		int w = bm.getWidth(), h = bm.getHeight();
		int[] px = new int[w * h];
		bm.getPixels(px, 0, w, 0, 0, w, h);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
	}
}
