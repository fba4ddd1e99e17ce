/*
 * Drives MainActivity's map and list content with Robolectric. It feeds simulated network location
 * fixes through the shadow LocationManager and waits for store markers and rows loaded from the
 * stub server. The helpers share the controller, main and map fields that start() sets, so a test
 * calls start or startWithStores before any other helper. The tests cover the first fix,
 * pull-to-refresh around the newest fix, recentring, opening a store from a marker or a row, and
 * the search, category and cart buttons with the cart badge.
 */
package cy0j.ce.ceclient.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;

import cy0j.ce.ceclient.AppTestBase;
import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.cart.CartManager;
import cy0j.ce.ceclient.entites.StoreEntity;
import cy0j.ce.ceclient.ui.cart.CartActivity;
import cy0j.ce.ceclient.ui.category.CategoryListActivity;
import cy0j.ce.ceclient.ui.common.widget.pullrefresh.PullToRefreshListView;
import cy0j.ce.ceclient.ui.product.ProductSearchActivity;
import cy0j.ce.ceclient.ui.product.StoreHomepageActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ContentFragmentTest extends AppTestBase {

	/**
	 * These fields are set only by start(); fix, showList, next and the assertions all read them.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private BaiduMap map;

	private void start() {
		// setup() takes the activity through create, start and resume, so the fragment's views and
		// map exist once it returns.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		map = ((MapView) main.findViewById(R.id.bmapView)).getMap();
	}

	/** The device reports a position (network provider), as LocationManager hands it on. */
	private void fix(double lat, double lng) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// fixes come at most every 2 s (the client's scan span)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Both timestamps are read after the 3 s idle, so the fix carries the advanced clock
		// values.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) main.getSystemService(LocationManager.class)).simulateLocation(l);
		// Idling runs whatever the simulated location posted to the main looper before the caller
		// goes on to assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void startWithStores() {
		start();
		fix(39.905, 116.401);
		// The stub server's three stores near this point are drawn as markers once the search
		// answers.
		waitFor(() -> map.getMarkers().size() == 3);
	}

	private ListView showList() {
		click(main, R.id.btn_switch_display_mode);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.listview)).getRefreshableView();
		// This waits until every adapter row is laid out as a child, so getChildAt can reach each
		// row; with no data yet both counts are 0 and it returns at once, which
		// pullToRefreshSearchesAroundTheLatestFix relies on.
		waitFor(() -> list.getChildCount() == list.getCount());
		return list;
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private Intent next() {
		// getNextStartedActivity removes the intent it returns, so each call yields the following
		// started screen, or null when none is left.
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * Sends down at y 20, moves to 500 and 520, and up at 520, all at x 50 with one event time: a
	 * drag of about 500 pixels that these tests expect to start a refresh.
	 */
	private void pull(View v) {
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 20 }, { MotionEvent.ACTION_MOVE, 500 },
				{ MotionEvent.ACTION_MOVE, 520 }, { MotionEvent.ACTION_UP, 520 } }) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
		}
	}

	@Test
	public void firstFixShowsStoresOnMapAndList() throws Exception {
		start();
		assertEquals(View.GONE, main.findViewById(R.id.btn_mylocation).getVisibility());
		fix(39.905, 116.401);
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_mylocation).getVisibility());
		// The same fix also feeds the map's my-location dot, not only the store search.
		assertEquals(39.905, map.getMyLocationData().latitude, 1e-9);
		waitFor(() -> map.getMarkers().size() == 3);
		// nearest first: s1 and s2 open, s3 closed
		Integer[] icons = new Integer[3];
		for (int i = 0; i < 3; i++) {
			// The icon's resource id is read through the private fields mIcon of the marker and
			// then mResId of its descriptor.
			icons[i] = (Integer) field(field(map.getMarkers().get(i), "mIcon"), "mResId");
		}
		assertEquals(Arrays.asList(R.drawable.map_marker_store_opened, R.drawable.map_marker_store_opened,
				R.drawable.map_marker_store_closed), Arrays.asList(icons));

		ListView list = showList();
		assertEquals(View.GONE, main.findViewById(R.id.layout_mapview).getVisibility());
		View row = list.getChildAt(0);
		assertEquals("便民超市", text(row, R.id.txt_name));
		assertEquals("东城区王府井大街1号", text(row, R.id.txt_address));
		assertEquals("010-65120001", text(row, R.id.txt_phone));
		assertEquals("121", text(row, R.id.txt_sales));
		assertEquals("222米", text(row, R.id.txt_distance));
		assertEquals(4f, ((RatingBar) row.findViewById(R.id.rating)).getRating(), 0);
		// Only the third, closed store shows the icon_bus_off mark.
		assertEquals(View.GONE, row.findViewById(R.id.icon_bus_off).getVisibility());
		assertEquals("深夜食堂", text(list.getChildAt(2), R.id.txt_name));
		assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.icon_bus_off).getVisibility());

		// Pressing the same button again restores the map and hides the list layout.
		click(main, R.id.btn_switch_display_mode);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_mapview).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layout_list).getVisibility());
	}

	@Test
	public void pullToRefreshSearchesAroundTheLatestFix() {
		start();
		ListView list = showList();
		View pullView = main.findViewById(R.id.listview);
		View spinner = pullView.findViewById(R.id.pull_to_refresh_progress);
		// no fix yet: the pull just ends
		pull(pullView);
		assertEquals(View.GONE, spinner.getVisibility());
		assertEquals("下拉刷新", text(pullView, R.id.pull_to_refresh_text));
		assertTrue(map.getMarkers().isEmpty());

		fix(39.905, 116.401);
		waitFor(() -> list.getChildCount() == 3);
		// later fixes only move the dot; the pull searches around the newest one
		fix(39.908, 116.412);
		// Right after the second fix the first row is unchanged, which shows that a later fix by
		// itself does not search again.
		assertEquals("便民超市", text(list.getChildAt(0), R.id.txt_name));
		pull(pullView);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// The pull searches around 39.908, 116.412, so the store at that point comes first, 0 m
		// away, once the spinner hides.
		waitFor(() -> spinner.getVisibility() == View.GONE && "鲜果时光".equals(text(list.getChildAt(0), R.id.txt_name)));
		assertEquals("0米", text(list.getChildAt(0), R.id.txt_distance));
	}

	@Test
	public void myLocationButtonRecentres() {
		startWithStores();
		// The centre starts away from the fix, so the asserts below prove the button moved it
		// there and set zoom 15.
		assertFalse(map.getMapCenter().latitude == 39.905 && map.getMapCenter().longitude == 116.401);
		click(main, R.id.btn_mylocation);
		assertEquals(39.905, map.getMapCenter().latitude, 1e-9);
		assertEquals(116.401, map.getMapCenter().longitude, 1e-9);
		assertEquals(15f, map.getZoom(), 0);
	}

	@Test
	public void markerInfoWindowAndRowOpenTheStore() throws Exception {
		startWithStores();
		List<Marker> markers = map.getMarkers();
		// Markers are nearest first, so index 1 is s2.
		map.performMarkerClick(markers.get(1));
		// The popup is read from the content fragment's private mStoreInfoPopupView field.
		View popup = (View) field(main.getSupportFragmentManager().findFragmentById(R.id.content_frame), "mStoreInfoPopupView");
		assertEquals("鲜果时光", text(popup, R.id.txt_name));
		assertEquals("87单", text(popup, R.id.txt_orders));
		// Clicking the info window closes it and starts the store homepage with the store
		// serialized under store_info.
		assertTrue(map.performInfoWindowClick());
		assertNull(map.getInfoWindow());
		Intent store = next();
		assertEquals(StoreHomepageActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("s2", ((StoreEntity) store.getSerializableExtra("store_info")).getId());

		ListView list = showList();
		// Rows follow the same nearest-first order as the markers, so row 2 is s3.
		assertTrue(list.getChildAt(2).performClick());
		assertEquals("s3", ((StoreEntity) next().getSerializableExtra("store_info")).getId());
	}

	@Test
	public void searchCategoryCartButtonsAndCartBadge() {
		start();
		click(main, R.id.btn_search);
		// An empty search only toasts and starts nothing.
		assertEquals("请输入要搜索的商品", toast());
		assertNull(next());
		type(main, R.id.txt_search, "可乐");
		click(main, R.id.btn_search);
		Intent search = next();
		assertEquals(ProductSearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("可乐", search.getStringExtra(ProductSearchActivity.INTENT_KEY_SEARCH_STR));
		click(main, R.id.btn_category);
		assertEquals(CategoryListActivity.class.getName(), next().getComponent().getClassName());

		assertEquals(View.GONE, main.findViewById(R.id.layout_cart).getVisibility());
		// g1 is added twice, so the badge shows 2: two distinct products, not three additions.
		for (String id : new String[] { "g1", "g2", "g1" }) {
			CartManager.addItem(product(id));
		}
		// Pausing and resuming makes the screen read the cart again, and the badge then reflects
		// the additions.
		controller.pause().resume();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_cart).getVisibility());
		assertEquals("2", text(main, R.id.txt_cart_count));
		click(main, R.id.btn_cart);
		assertEquals(CartActivity.class.getName(), next().getComponent().getClassName());
	}
}
