/*
 * Shows the user's orders in a paged, pull-to-refresh list filtered by a radio group of order
 * states, and opens a detail screen for a tapped order. Every load goes through LoadOrderTask:
 * page 1 shows the loading dialog and replaces mDataList, while later pages are appended and start
 * when the user scrolls to the footer and the last response reported more pages. ListAdapter
 * renders mDataList, and orders with several products get a per-row ProductAdapter image strip.
 * Tapping a row runs GetOrderDetailTask, whose result picks the finished or unfinished detail
 * activity. That activity's result codes, and the "ACTION_CONFIRM_RECEIVED" broadcast received
 * between onResume and onPause, both reload page 1.
 */
package cy0j.ce.ceclient.ui.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.network.RequestHelper;
import cy0j.ce.ceclient.common.network.RequestParam;
import cy0j.ce.ceclient.common.network.ResponseEntity;
import cy0j.ce.ceclient.common.network.UrlConstants;
import cy0j.ce.ceclient.common.utils.AES;
import cy0j.ce.ceclient.common.utils.ImageLoadUtil;
import cy0j.ce.ceclient.common.utils.LogUtil;
import cy0j.ce.ceclient.common.utils.ParamBuilder;
import cy0j.ce.ceclient.common.utils.Tools;
import cy0j.ce.ceclient.entites.OrderDetailEntity;
import cy0j.ce.ceclient.entites.OrderItemEntity;
import cy0j.ce.ceclient.entites.OrderItemEntity.OrderProduct;
import cy0j.ce.ceclient.ui.common.BaseActivity;
import cy0j.ce.ceclient.ui.common.dialog.AlertDialog;
import cy0j.ce.ceclient.ui.common.dialog.LoadingDialog;
import cy0j.ce.ceclient.ui.common.widget.HorizontalListView;
import cy0j.ce.ceclient.ui.common.widget.pullrefresh.PullToRefreshBase;
import cy0j.ce.ceclient.ui.common.widget.pullrefresh.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderListActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Sent as page_size with every list request; the server's "hasMore" flag, not this size,
	 * decides whether another page is fetched.
	 */
	private static final int PAGE_SIZE = 20;
	/**
	 * Request code for the detail screen; onActivityResult reloads only for results carrying this
	 * code.
	 */
	private static final int REQ_CODE_VIEW_DETAIL = 100;
	private RadioGroup mStateGroup;
	private ListView mListView;
	private PullToRefreshListView mPullRefresh;
	private ListAdapter mListAdapter;
	/**
	 * Written only in LoadOrderTask.onPostExecute on the main thread and read by ListAdapter, so
	 * notifyDataSetChanged must follow every change.
	 */
	private List<OrderItemEntity> mDataList = new ArrayList<OrderItemEntity>();
	private LoadingDialog mLoading;
	private View mFooterView;
	private boolean mHasMorePage;
	/**
	 * Last page number loaded successfully; a scroll load requests mPageNum + 1.
	 */
	private int mPageNum = 1;
	private MessageReceiver mMessageReceiver;
	/**
	 * Set when a confirm dialog is opened so MessageReceiver can close it once the confirmation
	 * broadcast arrives.
	 */
	private ConfirmReceiveDialog mConfirmReceiveDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderlist);
		mLoading = new LoadingDialog(this);
		mStateGroup = (RadioGroup) findViewById(R.id.order_state);
		mPullRefresh = (PullToRefreshListView) findViewById(R.id.listview);
		mListView = mPullRefresh.getRefreshableView();

		// set listeners
		findViewById(R.id.btn_back).setOnClickListener(this);
		// Switching tabs reloads from page 1. doInBackground reads the checked button, so the new
		// filter is applied, and onPostExecute resets mPageNum to 1 on success.
		mStateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				new LoadOrderTask(1).execute();
			}
		});

		// The footer is added before setAdapter, which older ListView versions require. Its inner
		// loading layout doubles as the "page load in progress" flag used in onScroll.
		mFooterView = LayoutInflater.from(this).inflate(R.layout.listview_loading_footer, null);
		mListView.addFooterView(mFooterView);
		mListAdapter = new ListAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// totalItemCount includes the footer, so lastItem == totalItemCount - 1 means the
				// footer is on screen. Example: 20 orders plus the footer give 21 items, and the
				// footer sits at index 20.
				int lastItem = firstVisibleItem + visibleItemCount - 1;
				System.out.println("lastItem:" + lastItem + " ,totalItemCount:" + totalItemCount);
				// lastItem > 0 stops a list that holds only the footer from starting a load.
				// mHasMorePage is the "hasMore" value from the last successful response.
				if (lastItem > 0 && lastItem == totalItemCount - 1 && mHasMorePage) {
					// onScroll fires many times while the footer stays visible. Starting a load
					// only while the loading layout is GONE, and showing it right away, keeps one
					// next-page request in flight at a time.
					if (mFooterView.findViewById(R.id.layout_loading).getVisibility() == View.GONE) {
						mFooterView.findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
						new LoadOrderTask(mPageNum + 1).execute();
					}
				}

			}

		});
		mPullRefresh.setDownOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				mPageNum = 1;
				new LoadOrderTask(1).execute();
			}
		});
		// Initial load of page 1 for whichever state button the layout checks by default.
		new LoadOrderTask(1).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mMessageReceiver == null) {
			mMessageReceiver = new MessageReceiver();
		}
		// The receiver is registered on every resume and unregistered in onPause, so broadcasts
		// are handled only while this screen is in front; the same receiver instance is reused.
		IntentFilter filter = new IntentFilter("ACTION_CONFIRM_RECEIVED");
		registerReceiver(mMessageReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

	/**
	 * Loads one page of orders for the checked tab. requestPageNum chooses the progress UI (dialog
	 * for page 1, footer otherwise) and whether results replace or extend mDataList.
	 */
	class LoadOrderTask extends AsyncTask<Void, Void, ResponseEntity> {

		private int requestPageNum;

		/**
		 * Constructor with page number
		 * 
		 * @param reqPageNum
		 */
		public LoadOrderTask(int reqPageNum) {
			this.requestPageNum = reqPageNum;
		}

		@Override
		protected void onPreExecute() {
			// Only a first-page load blocks with the dialog; later pages show progress in the
			// footer started by onScroll.
			if (requestPageNum == 1) {
				mLoading.show();
			}
		}

		@Override
		protected ResponseEntity doInBackground(Void... params) {
			ResponseEntity response = null;
			try {
				RequestParam param = ParamBuilder.buildParam().append("page_size", String.valueOf(PAGE_SIZE))
						.append("page_num", String.valueOf(requestPageNum));
				// Each tab sends its own status list: unfinished "0,1,5,2,3", finished "6",
				// canceled "-1". With no button checked an empty status is sent.
				String statusStr = "";
				if (mStateGroup.getCheckedRadioButtonId() == R.id.btn_unfinished) {
					statusStr = "0,1,5,2,3";
				} else if (mStateGroup.getCheckedRadioButtonId() == R.id.btn_finished) {
					statusStr = "6";
				} else if (mStateGroup.getCheckedRadioButtonId() == R.id.btn_canceled) {
					statusStr = "-1";
				}
				param.append("status", statusStr);
				response = RequestHelper.sendRequest("/QuickService/rest/order/orderAction.do?method=queryOrderList",
						param.toHashMap());
			} catch (IOException e) {
				// A failed request leaves response null, and onPostExecute then gets null and
				// hands it to Tools.processNetworkResponse.
				LogUtil.error("LoadProductsTask", e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseEntity result) {
			// The refresh indicator, dialog and footer are reset before the result is checked, so
			// they clear on failure too and the footer guard in onScroll allows a retry.
			mPullRefresh.onRefreshComplete();
			if (requestPageNum == 1) {
				mLoading.dismiss();
			} else {
				mFooterView.findViewById(R.id.layout_loading).setVisibility(View.GONE);
			}

			// On failure mDataList, mPageNum and mHasMorePage stay unchanged, so the next scroll
			// asks for the same page again.
			if (!Tools.processNetworkResponse(result)) {
				return;
			}
			JSONObject object = result.getDataObject();
			// Clearing happens only after a successful first-page response, so a failed refresh
			// keeps the old rows on screen.
			if (requestPageNum == 1) {
				mDataList.clear();
			}

			JSONArray array = Tools.getJsonArray(object, "list");
			int length = array.length();

			for (int i = 0; i < length; i++) {
				mDataList.add(OrderItemEntity.fromJson(Tools.getJsonObject(array, i)));
			}
			mHasMorePage = Tools.getJsonBoolean(object, "hasMore");
			// Example: page 2 succeeds with "hasMore" true, so mPageNum becomes 2 and the next
			// footer scroll requests page 3.
			mPageNum = requestPageNum;
			mListAdapter.notifyDataSetChanged();
		}
	}

	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are list positions, not order ids; the order id travels in ViewHolder.id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrderItemEntity entity = mDataList.get(position);

			ViewHolder vh = null;
			// Recycled rows keep their ViewHolder and its own ProductAdapter, so only setView runs
			// on reuse.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.order_list_item, null);
				vh = new ViewHolder();
				vh.btnConfirmReceive = (Button) convertView.findViewById(R.id.btn_confirm_receive);
				vh.imgPic = (ImageView) convertView.findViewById(R.id.img_pic);
				vh.layoutSingleProduct = convertView.findViewById(R.id.layout_single_product);
				vh.productList = (HorizontalListView) convertView.findViewById(R.id.product_list);
				vh.txtAmount = (TextView) convertView.findViewById(R.id.txt_amount);
				vh.txtOrderNo = (TextView) convertView.findViewById(R.id.txt_order_no);
				vh.txtOrderPrice = (TextView) convertView.findViewById(R.id.txt_total_price);
				vh.txtProductName = (TextView) convertView.findViewById(R.id.txt_name);
				vh.txtStatus = (TextView) convertView.findViewById(R.id.txt_status);
				vh.txtTotalPrice = (TextView) convertView.findViewById(R.id.txt_price);
				vh.txtUnitPrice = (TextView) convertView.findViewById(R.id.txt_unit_price);
				// set list view adapter
				vh.productAdapter = new ProductAdapter();
				// Each row view owns one ProductAdapter created with it; setProductListView later
				// swaps in each bound order's products.
				vh.productList.setAdapter(vh.productAdapter);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			setView(entity, vh);

			// The listener reads the ViewHolder from the clicked view's tag at click time, so a
			// recycled row opens the order it currently shows, not the one it showed when the
			// listener was made.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ViewHolder vh = (ViewHolder) v.getTag();
					new GetOrderDetailTask().execute(vh.id);
				}
			});

			return convertView;
		}

		class ViewHolder {
			String id;
			TextView txtProductName;
			TextView txtOrderPrice;
			TextView txtStatus;
			TextView txtAmount;
			TextView txtUnitPrice;
			TextView txtTotalPrice;
			TextView txtOrderNo;
			ImageView imgPic;
			Button btnConfirmReceive;
			View layoutSingleProduct;
			HorizontalListView productList;
			ProductAdapter productAdapter;
		}

		/**
		 * Setting listitem view with data
		 * 
		 * @param entity
		 * @param vh
		 */
		private void setView(final OrderItemEntity entity, ViewHolder vh) {
			// The id is stored in the holder for the row click listener.
			vh.id = entity.getId();
			vh.txtOrderNo.setText(entity.getOrderNo());
			vh.txtOrderPrice.setText(entity.getOrderPrice());
			vh.txtStatus.setText(entity.getStatusName());

			// Exactly one product uses the detailed single-product layout. Zero or several
			// products use the image strip, which is simply empty for zero.
			if (entity.getProductList().size() == 1) {
				vh.layoutSingleProduct.setVisibility(View.VISIBLE);
				vh.productList.setVisibility(View.GONE);
				OrderProduct product = entity.getProductList().get(0);
				ImageLoadUtil.displayRoundCornerImage(UrlConstants.getImageThumbUrl(product.getPicId()), vh.imgPic);
				vh.txtAmount.setText(String.valueOf(product.getAmount()));
				vh.txtProductName.setText(product.getProductName());
				vh.txtTotalPrice.setText(product.getTotalPrice());
				vh.txtUnitPrice.setText(product.getUnitPrice());
			} else {
				vh.layoutSingleProduct.setVisibility(View.GONE);
				vh.productList.setVisibility(View.VISIBLE);
				setProductListView(entity.getProductList(), vh.productList);
			}

			// Only status 5 shows the confirm-receive button. Otherwise the listener is cleared so
			// a recycled row does not keep another order's handler.
			if (entity.getStatus() == 5) {
				vh.btnConfirmReceive.setVisibility(View.VISIBLE);
				vh.btnConfirmReceive.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dialog gets the Base64 text of the AES-encrypted order id joined with
						// "@customer". The reference is kept so MessageReceiver can dismiss the
						// dialog.
						mConfirmReceiveDialog = new ConfirmReceiveDialog(OrderListActivity.this, AES
								.encrypt((entity.getId() + "@customer").getBytes()));
						mConfirmReceiveDialog.show();
					}
				});
			} else {
				vh.btnConfirmReceive.setVisibility(View.GONE);
				vh.btnConfirmReceive.setOnClickListener(null);
			}
		}

		/**
		 * 给商品列表ListView设置数据
		 * 
		 * @param products
		 * @param listview
		 */
		private void setProductListView(List<OrderProduct> products, HorizontalListView listview) {
			((ProductAdapter) listview.getAdapter()).setData(products);
		}
	}

	/**
	 * Shows one thumbnail per product of a single order inside a row's horizontal strip.
	 */
	class ProductAdapter extends BaseAdapter {

		private List<OrderProduct> products = new ArrayList<OrderProduct>();

		public void setData(List<OrderProduct> list) {
			// The caller's list is kept as given, not copied, so it must not change while this
			// adapter shows it.
			this.products = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return products.size();
		}

		@Override
		public Object getItem(int position) {
			return products.get(position);
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrderProduct p = products.get(position);
			ProductViewHolder pvh = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.order_product_list_image_item, null);
				pvh = new ProductViewHolder();
				pvh.imgPic = (ImageView) convertView.findViewById(R.id.product_img);
				convertView.setTag(pvh);
			} else {
				pvh = (ProductViewHolder) convertView.getTag();
			}
			// Runs on every bind, new or recycled, so a reused view always gets the current
			// product's image.
			ImageLoadUtil.displayRoundCornerImage(UrlConstants.getImageThumbUrl(p.getPicId()), pvh.imgPic);
			return convertView;
		}

		class ProductViewHolder {
			ImageView imgPic;
		}

	}

	/**
	 * 查询订单详情AsyncTask
	 */
	class GetOrderDetailTask extends AsyncTask<String, Void, ResponseEntity> {

		@Override
		protected void onPreExecute() {
			// Blocks the list with the shared loading dialog until the detail request returns.
			mLoading.show();
		}

		@Override
		protected ResponseEntity doInBackground(String... args) {
			ResponseEntity resp = null;
			try {
				resp = RequestHelper.sendRequest("/QuickService/rest/order/orderAction.do?method=queryOrderDetail",
						ParamBuilder.buildParam("id", args[0]).toHashMap());
			} catch (Exception e) {
				LogUtil.error("GetOrderDetailTask", e);
			}
			return resp;
		}

		@Override
		protected void onPostExecute(ResponseEntity result) {
			mLoading.dismiss();

			if (!Tools.processNetworkResponse(result)) {
				return;
			}

			OrderDetailEntity entity = OrderDetailEntity.fromDetailJson(result.getDataObject());
			Intent intent = null;
			// Status -1 or 6 opens the finished-order screen, and every other status opens the
			// unfinished one. Both receive the parsed entity under "order_detail".
			if (entity.getStatus() == -1 || entity.getStatus() == 6) {
				intent = new Intent(OrderListActivity.this, FinishedOrderDetailActivity.class);
				intent.putExtra("order_detail", entity);
			} else {
				// 未完成订单
				intent = new Intent(OrderListActivity.this, UnfinishedOrderDetailActivity.class);
				intent.putExtra("order_detail", entity);
			}

			// Started for a result so that cancelling or finishing the order there reloads this
			// list in onActivityResult.
			startActivityForResult(intent, REQ_CODE_VIEW_DETAIL);
		}
	}

	// 广播接收器的定义
	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// The try/catch logs any failure here, such as showing a dialog, instead of
				// letting it escape onReceive.
				if (intent.getAction().equals("ACTION_CONFIRM_RECEIVED")) {
					// The confirm dialog may already be closed or never opened, so it is dismissed
					// only if it exists and is showing, before the success alert and a page-1
					// reload.
					if (mConfirmReceiveDialog != null && mConfirmReceiveDialog.isShowing()) {
						mConfirmReceiveDialog.dismiss();
					}
					new AlertDialog(OrderListActivity.this, "恭喜，该订单已确认完成", null).show();
					new LoadOrderTask(1).execute();
				}
			} catch (Exception e) {
				LogUtil.error("MessageReceiver", e);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the cancelled and finished result codes from the detail screen trigger a reload of page 1.
		if (requestCode == REQ_CODE_VIEW_DETAIL && (resultCode == UnfinishedOrderDetailActivity.RESULT_CODE_ORDER_CANCELED
				|| resultCode == UnfinishedOrderDetailActivity.RESULT_CODE_ORDER_FINISHED)) {
			new LoadOrderTask(1).execute();
		}
	}

}
