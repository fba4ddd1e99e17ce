/*
 * Main screen listing nearby stores, either as markers on a Baidu map or in a pull-to-refresh
 * list. The location client reports a position every 2000 ms. The first fix centres the map and
 * starts SearchStoresTask with a "longitude,latitude" string. Later fixes only replace
 * mMyLocation, which a pull-down refresh uses to search again. Each non-empty search result
 * replaces mStoreList, which ListAdapter reads, and rebuilds the map markers. Those markers are
 * recorded in mMarkerDataMap so a marker click can find its store. Lifecycle callbacks start and
 * stop the location client and pass pause, resume and destroy on to the MapView.
 */
package cy0j.ce.ceclient.ui.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.application.GlobalVars;
import cy0j.ce.ceclient.cart.CartManager;
import cy0j.ce.ceclient.common.network.RequestHelper;
import cy0j.ce.ceclient.common.network.ResponseEntity;
import cy0j.ce.ceclient.common.network.UrlConstants;
import cy0j.ce.ceclient.common.utils.ImageLoadUtil;
import cy0j.ce.ceclient.common.utils.LogUtil;
import cy0j.ce.ceclient.common.utils.ParamBuilder;
import cy0j.ce.ceclient.common.utils.Tools;
import cy0j.ce.ceclient.entites.StoreEntity;
import cy0j.ce.ceclient.ui.cart.CartActivity;
import cy0j.ce.ceclient.ui.category.CategoryListActivity;
import cy0j.ce.ceclient.ui.common.widget.pullrefresh.PullToRefreshBase;
import cy0j.ce.ceclient.ui.common.widget.pullrefresh.PullToRefreshListView;
import cy0j.ce.ceclient.ui.product.ProductSearchActivity;
import cy0j.ce.ceclient.ui.product.StoreHomepageActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

@SuppressLint("ValidFragment")
public class ContentFragment extends Fragment implements View.OnClickListener {

	private View mRootView;
	private View mLayoutMap;
	private View mLayoutList;
	private PullToRefreshListView mPullRefresh;

	// 地图相关
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private LocationClient mLocClient;
	private MyLocationListener myListener = new MyLocationListener();
	private BitmapDescriptor mMyLocationMarker;
	private InfoWindow mInfoWindow;
	private View mStoreInfoPopupView;
	/**
	 * Cleared by the first location callback, so auto-centring and the initial store search happen
	 * once per fragment instance.
	 */
	boolean mIsFirstLoc = true;

	/**
	 * Latest location fix. It stays null until the first callback, and while it is null a
	 * pull-down refresh skips the search.
	 */
	private BDLocation mMyLocation;

	/**
	 * Links every marker now on the map to its store. It is emptied, and the markers are removed
	 * from the map, before a new result's markers are added.
	 */
	private Map<Marker, StoreEntity> mMarkerDataMap = new HashMap<Marker, StoreEntity>();
	/**
	 * Replaced as a whole by each non-empty search result; ListAdapter reads this field directly.
	 */
	private List<StoreEntity> mStoreList = new ArrayList<StoreEntity>();

	private ListAdapter mListAdapter;
	private Button mBtnMenu;
	private Button mBtnSwitchDisplayMode;
	private View mLayoutCart;
	private Button mBtnCart;
	private TextView mTxtCartCount;
	private EditText mTxtSearch;
	private Button mBtnSearch;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the child views are looked up later in onViewCreated through
		// mRootView.
		return inflater.inflate(R.layout.main_layout_content, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Must be set first, because the private findViewById helper searches inside mRootView.
		mRootView = view;
		mLayoutMap = findViewById(R.id.layout_mapview);
		mLayoutList = findViewById(R.id.layout_list);
		mBtnMenu = (Button) findViewById(R.id.btn_menu);
		mBtnSwitchDisplayMode = (Button) findViewById(R.id.btn_switch_display_mode);
		mLayoutCart = findViewById(R.id.layout_cart);
		mBtnCart = (Button) findViewById(R.id.btn_cart);
		mTxtCartCount = (TextView) findViewById(R.id.txt_cart_count);
		mTxtSearch = (EditText) findViewById(R.id.txt_search);
		mBtnSearch = (Button) findViewById(R.id.btn_search);
		mPullRefresh = (PullToRefreshListView) findViewById(R.id.listview);
		mBtnMenu.setOnClickListener(this);
		mBtnSwitchDisplayMode.setOnClickListener(this);
		mBtnSearch.setOnClickListener(this);
		mBtnCart.setOnClickListener(this);
		findViewById(R.id.btn_category).setOnClickListener(this);
		// Creates mBaiduMap and starts the location client; the location listener relies on both.
		initMap();
		mListAdapter = new ListAdapter();
		mPullRefresh.getRefreshableView().setAdapter(mListAdapter);
		mPullRefresh.setDownOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The query string puts longitude first, e.g. longitude 116.4 and latitude 39.9
				// give "116.4,39.9". Without a fix, the refresh indicator is closed at once.
				if (mMyLocation != null) {
					new SearchStoresTask().execute(new String[] { String.valueOf(mMyLocation.getLongitude()) + "," + String.valueOf(mMyLocation.getLatitude()) });
				} else {
					mPullRefresh.onRefreshComplete();
				}
			}
		});
		findViewById(R.id.btn_mylocation).setOnClickListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		mTxtSearch.clearFocus();
	}

	/**
	 * Resolves ids inside this fragment's root view, so it is only usable after onViewCreated has
	 * stored mRootView.
	 */
	private View findViewById(int id) {
		return mRootView.findViewById(id);
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
		// Location updates stop while the fragment is paused; onResume starts them again.
		mLocClient.stop();
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
		mLocClient.start();
		// Rechecked on every resume so cart changes made in other activities show up: the cart
		// area is hidden when the cart is empty, otherwise it shows the item count.
		if (CartManager.getCartItems().isEmpty()) {
			mLayoutCart.setVisibility(View.GONE);
			mTxtCartCount.setText("");
		} else {
			mLayoutCart.setVisibility(View.VISIBLE);
			mTxtCartCount.setText(String.valueOf(CartManager.getCartItems().size()));
		}
	}

	@Override
	public void onDestroy() {
		mLocClient.stop();
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		// After this, MyLocationListener ignores late location callbacks, because it checks
		// mMapView for null.
		mMapView = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			// Empty input shows a toast instead of opening the search screen.
			if (mTxtSearch.getText().toString().equals("")) {
				Tools.showToast("请输入要搜索的商品");
			} else {
				Intent searchIntent = new Intent(getParentActivity(), ProductSearchActivity.class);
				searchIntent.putExtra("search_str", mTxtSearch.getText().toString());
				startActivity(searchIntent);
			}
			break;
		case R.id.btn_cart:
			startActivity(new Intent(getParentActivity(), CartActivity.class));
			break;
		case R.id.btn_category:
			startActivity(new Intent(getParentActivity(), CategoryListActivity.class));
			break;
		case R.id.btn_menu:
			getParentActivity().showMenu();
			break;
		case R.id.btn_switch_display_mode:
			if (mLayoutMap.getVisibility() == View.VISIBLE) {
				mLayoutMap.setVisibility(View.GONE);
				mLayoutList.setVisibility(View.VISIBLE);
				mBtnSwitchDisplayMode.setBackgroundResource(R.drawable.main_header_icon_map);
				// A list that has never been laid out has height 0. It is given the map view's
				// width and height plus a top margin of 10 scaled by GlobalVars.getDensity().
				if (mPullRefresh.getHeight() == 0) {
					// 必须重新设置一遍高度
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mMapView.getWidth(), mMapView.getHeight());
					lp.topMargin = (int) (GlobalVars.getDensity() * 10);
					mPullRefresh.setLayoutParams(lp);
				}
			} else {
				mLayoutMap.setVisibility(View.VISIBLE);
				mLayoutList.setVisibility(View.GONE);
				mBtnSwitchDisplayMode.setBackgroundResource(R.drawable.main_header_icon_list);
			}
			break;
		case R.id.btn_mylocation:
			// Centres the map on the last stored fix at zoom level 15.
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()), 15));
			break;
		}
	}

	private void initMap() {
		mMyLocationMarker = BitmapDescriptorFactory.fromResource(R.drawable.map_location_marker);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		// Uses NORMAL mode with the custom map_location_marker icon for the user's own position.
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, mMyLocationMarker));
		mBaiduMap.setMyLocationEnabled(true);

		// 定位初始化
		mLocClient = new LocationClient(getActivity());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// Requests bd09ll coordinates so fixes can be placed directly on the Baidu map, with a fix
		// every 2000 ms.
		option.setCoorType("bd09ll");
		option.setScanSpan(2000);
		// 返回的定位结果包含地址信息
		option.setIsNeedAddress(true);
		mLocClient.setLocOption(option);
		mLocClient.start();

		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				return false;
			}

			@Override
			public void onMapClick(LatLng latLng) {
				// Tapping anywhere on the map closes any open store popup.
				mBaiduMap.hideInfoWindow();

			}
		});
	}

	private MainActivity getParentActivity() {
		return (MainActivity) getActivity();
	}

	/**
	 * The popup layout is inflated once and reused for every marker click; each click overwrites
	 * its text and stars.
	 */
	private View getStoreInfoPopupView() {
		if (mStoreInfoPopupView == null) {
			mStoreInfoPopupView = LayoutInflater.from(getActivity()).inflate(R.layout.map_store_info_popup, null);
		}
		return mStoreInfoPopupView;
	}

	class SearchStoresTask extends AsyncTask<String, Void, List<StoreEntity>> {

		@Override
		protected List<StoreEntity> doInBackground(String... params) {
			List<StoreEntity> resultList = new ArrayList<StoreEntity>();
			try {
				// Sends the position as the "mylocation" parameter. The list is parsed only from a
				// non-null, successful response. An IOException is logged and whatever has been
				// collected is returned, so failures usually reach onPostExecute as an empty list.
				ResponseEntity resp = RequestHelper.sendRequest("/QuickService/info/store/storeAction.do?method=queryStoreList", ParamBuilder.buildParam("mylocation", params[0]).toHashMap());
				if (resp != null && resp.isSuccess()) {
					JSONArray array = Tools.getJsonArray(resp.getDataObject(), "list");
					for (int i = 0; i < array.length(); i++) {
						resultList.add(StoreEntity.fromJson(Tools.getJsonObject(array, i)));
					}
				}
			} catch (IOException e) {
				LogUtil.error("ShowStoresTask", e);
			}
			return resultList;
		}

		@Override
		protected void onPostExecute(List<StoreEntity> result) {
			// The refresh indicator is closed for every result, empty or not.
			mPullRefresh.onRefreshComplete();
			// An empty result leaves the previous list and markers in place.
			if (!result.isEmpty()) {
				mStoreList = result;
				mListAdapter.notifyDataSetChanged();
				// 在地图中显示
				mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

					@Override
					public boolean onMarkerClick(Marker marker) {
						final StoreEntity storeEntity = mMarkerDataMap.get(marker);
						View view = getStoreInfoPopupView();
						((TextView) view.findViewById(R.id.txt_name)).setText(storeEntity.getName());
						((TextView) view.findViewById(R.id.txt_orders)).setText(storeEntity.getOrderCount() + "单");
						ViewGroup stars = (ViewGroup) view.findViewById(R.id.layout_stars);
						// All five stars are first reset to gray, then the first getScore() are
						// painted orange. For example, a score of 3 makes stars 0–2 orange and 3–4
						// gray.
						for (int i = 0; i < 5; i++) {
							((ImageView) stars.getChildAt(i)).setImageResource(R.drawable.icon_star_gray);
						}
						for (int i = 0; i < storeEntity.getScore(); i++) {
							((ImageView) stars.getChildAt(i)).setImageResource(R.drawable.icon_star_orange);
						}
						// 创建InfoWindow , 传入 view， 地理坐标， y 轴偏移量
						LatLng ll = marker.getPosition();
						// The popup is drawn from a bitmap of the view, offset -47 on the y axis.
						// Clicking it hides the popup and opens the store homepage with this
						// store.
						mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(view), ll, -47, new InfoWindow.OnInfoWindowClickListener() {
							@Override
							public void onInfoWindowClick() {
								mBaiduMap.hideInfoWindow();
								LogUtil.debug("ShowStoresTask", "store id:" + storeEntity.getId());
								Intent intent = new Intent(getActivity(), StoreHomepageActivity.class);
								intent.putExtra("store_info", storeEntity);
								getActivity().startActivity(intent);
							}

						});
						// 显示InfoWindow
						mBaiduMap.showInfoWindow(mInfoWindow);
						return false;
					}
				});
				// 清空marker列表
				Iterator<Map.Entry<Marker, StoreEntity>> iterator = mMarkerDataMap.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<Marker, StoreEntity> entry = iterator.next();
					entry.getKey().remove();
				}
				mMarkerDataMap.clear();
				// 添加新的marker
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (StoreEntity info : result) {
					LatLng ll = new LatLng(Double.parseDouble(info.getLat()), Double.parseDouble(info.getLng()));
					// Stores where isBusiness() is true get the opened icon; the rest get the
					// closed icon.
					BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(info.isBusiness() ? R.drawable.map_marker_store_opened : R.drawable.map_marker_store_closed);
					Marker marker = (Marker) mBaiduMap.addOverlay(new MarkerOptions().icon(bd).position(ll));
					mMarkerDataMap.put(marker, info);
					builder.include(ll);
				}
				// The user's own position is added to the bounds, so the camera fits both the user
				// and all stores.
				builder.include(new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()));
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
			}
		}

	}

	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads mStoreList directly; the search task calls notifyDataSetChanged after
			// replacing it.
			return mStoreList.size();
		}

		@Override
		public Object getItem(int position) {
			return mStoreList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final StoreEntity entity = mStoreList.get(position);
			ViewHolder vh = null;
			// A new row view is inflated only when none is recycled. Its child views are cached in
			// a ViewHolder tag so reused rows skip the lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.main_store_list_item, null);
				vh = new ViewHolder();
				vh.img = (ImageView) convertView.findViewById(R.id.img_pic);
				vh.txtName = (TextView) convertView.findViewById(R.id.txt_name);
				vh.txtAddress = (TextView) convertView.findViewById(R.id.txt_address);
				vh.txtPhone = (TextView) convertView.findViewById(R.id.txt_phone);
				vh.txtOrderCount = (TextView) convertView.findViewById(R.id.txt_sales);
				vh.rating = (RatingBar) convertView.findViewById(R.id.rating);
				vh.txtDistance = (TextView) convertView.findViewById(R.id.txt_distance);
				vh.iconBusOff = convertView.findViewById(R.id.icon_bus_off);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			ImageLoadUtil.displayRoundCornerImage(UrlConstants.getImageThumbUrl(entity.getPicId()), vh.img);
			vh.txtName.setText(entity.getName());
			vh.txtAddress.setText(entity.getAddress());
			vh.txtOrderCount.setText(String.valueOf(entity.getOrderCount()));
			vh.txtPhone.setText(entity.getTel());
			vh.rating.setRating(entity.getScore());
			// Distance is shown as the raw value followed by the "米" suffix.
			vh.txtDistance.setText(entity.getDistance() + "米");
			// The closed indicator is visible only when the store is not in business.
			vh.iconBusOff.setVisibility(entity.isBusiness() ? View.GONE : View.VISIBLE);
			// A fresh listener is set on every bind, so a recycled row opens the store it
			// currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), StoreHomepageActivity.class);
					intent.putExtra("store_info", entity);
					getActivity().startActivity(intent);
				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageView img;
			TextView txtName;
			TextView txtAddress;
			TextView txtPhone;
			TextView txtOrderCount;
			RatingBar rating;
			TextView txtDistance;
			View iconBusOff;
		}

	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
			// Accuracy comes from the fix radius; direction is always 100.
			MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius()).direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			mMyLocation = location;
			if (mIsFirstLoc) {
				mIsFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(ll));
				new SearchStoresTask().execute(new String[] { String.valueOf(location.getLongitude()) + "," + String.valueOf(location.getLatitude()) });
				// The my-location button is revealed only once a fix exists for it to centre on.
				findViewById(R.id.btn_mylocation).setVisibility(View.VISIBLE);
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

}
