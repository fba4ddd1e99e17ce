/*
 * Starts the launcher screen under Robolectric on a 360x640 dp hdpi screen and feeds it a
 * simulated network location. It waits until the map shows markers, then draws the whole window to
 * a PNG. It clicks the menu button and draws a second PNG. Drawing uses Robolectric's native
 * graphics mode, so the files hold real rendered pixels.
 */
package cy0j.ce.ceclient;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.baidu.mapapi.map.MapView;

import cy0j.ce.ceclient.ui.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part only: Robolectric creates MApplication and the launcher MainActivity on a phone
 * screen, the device reports a position near the seeded stores, and the screen is drawn to
 * target/screen-main.png (target/screen-menu.png with the side menu open).
 * Run: mvn test -Dtest=StartExample
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartExample extends AppTestBase {

	@Test
	public void start() throws IOException {
		// setup() runs the activity through create, start, resume and becoming visible, so the
		// views exist and are attached.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLongitude(116.3950);
		fix.setLatitude(39.9000);
		fix.setAccuracy(30);
		// The fix is stamped with the current time, like a fresh reading.
		fix.setTime(System.currentTimeMillis());
		// The shadow location manager hands this fix to the app's registered location listeners.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		MapView map = main.findViewById(R.id.bmapView);
		waitFor(() -> !map.getMap().getMarkers().isEmpty());

		snapshot(main, "screen-main.png");
		click(main, R.id.btn_menu);
		snapshot(main, "screen-menu.png");
	}

	private static void snapshot(MainActivity activity, String name) throws IOException {
		View decor = activity.getWindow().getDecorView();
		// Re-measures and re-lays out at the window's current size with exact specs, so the bitmap
		// reflects the latest state, e.g. a menu frame that was just made visible.
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());
		// Bitmap.createBitmap rejects a zero width or height, so a window with no size fails here
		// with a clear assertion.
		assertFalse(decor.getWidth() == 0 || decor.getHeight() == 0);
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Relative to the working directory; under Maven that is the project root, so the file
		// lands in target/.
		File file = new File("target", name);
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
