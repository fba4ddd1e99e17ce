/*
 * Shows an unfinished order, taking its detail from the intent or, if absent, fetching it by id in
 * the background, and keeps it current while the screen is visible. The order's status picks which
 * panels appear: a timeout panel with cancel and resend, a three-step progress trace, a header
 * cancel button, and a confirm-receive panel. While resumed, a broadcast receiver handles events
 * for the shown order id: it slides in a tip banner with a ring sound and refetches, and a
 * confirm-received event leads to the finished-order screen. Three AsyncTasks fetch, cancel and
 * resend; each shows the shared loading dialog and checks its reply through
 * Tools.processNetworkResponse.
 */
package cy0j.ce.ceclient.ui.order;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.network.RequestHelper;
import cy0j.ce.ceclient.common.network.ResponseEntity;
import cy0j.ce.ceclient.common.utils.AES;
import cy0j.ce.ceclient.common.utils.LogUtil;
import cy0j.ce.ceclient.common.utils.ParamBuilder;
import cy0j.ce.ceclient.common.utils.Tools;
import cy0j.ce.ceclient.entites.OrderDetailEntity;
import cy0j.ce.ceclient.entites.PayMethod;
import cy0j.ce.ceclient.ui.common.BaseFragmentActivity;
import cy0j.ce.ceclient.ui.common.dialog.AlertDialog;
import cy0j.ce.ceclient.ui.common.dialog.ConfirmDialog;
import cy0j.ce.ceclient.ui.common.dialog.LoadingDialog;

public class UnfinishedOrderDetailActivity extends BaseFragmentActivity implements OnClickListener {

	/**
	 * Intent extra holding a serialized OrderDetailEntity; the same key is used when handing the
	 * detail on to FinishedOrderDetailActivity.
	 */
	public static final String INTENT_KEY_ORDER_DETAIL = "order_detail";
	// the key of order id in intent
	public static final String INTENT_KEY_ORDER_ID = "order_id";

	// current order id
	public static String currentOrderId;

	/**
	 * Set as the activity result just before finishing, so the caller can tell a cancelled order
	 * (10) from a finished one (20).
	 */
	public static final int RESULT_CODE_ORDER_CANCELED = 10;
	public static final int RESULT_CODE_ORDER_FINISHED = 20;
	/**
	 * Null until the intent extra or GetOrderDetailTask fills it; the click handlers, tasks and
	 * receiver all read it without a null check.
	 */
	private OrderDetailEntity mOrderDetail;

	private LoadingDialog mLoading;
	private MessageReceiver mMessageReceiver;
	private View mLayoutTip;
	private TextView mTxtTip;
	/**
	 * Created once in onCreate, started for every tip, and released in onDestroy.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Banner height measured when the tip appears, so the close icon can animate from that height
	 * back to 0.
	 */
	private int tipHeight;
	/**
	 * Kept in a field so a confirm-received broadcast can dismiss it if it is still open.
	 */
	private ConfirmReceiveDialog mConfirmReceiveDialog;
	private ScrollView mScrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail_unfinished);
		mLoading = new LoadingDialog(this);
		// A detail passed in the intent wins; only when it is missing is the order id extra
		// fetched, and initView then runs from the task's onPostExecute instead.
		mOrderDetail = (OrderDetailEntity) getIntent().getSerializableExtra(
				INTENT_KEY_ORDER_DETAIL);
		mLayoutTip = findViewById(R.id.tip);
		mTxtTip = (TextView) findViewById(R.id.txtTip);
		mPlayer = MediaPlayer.create(UnfinishedOrderDetailActivity.this,
				R.raw.ring);
		mScrollView = (ScrollView) findViewById(R.id.scrollview);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_confirm_receive).setOnClickListener(this);
		if (mOrderDetail != null) {
			initView();
		} else {
			String orderId = getIntent().getStringExtra(INTENT_KEY_ORDER_ID);
			new GetOrderDetailTask().execute(orderId);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is created once and reused; it is registered here and unregistered in
		// onPause, so events arrive only while the screen is in front.
		if (mMessageReceiver == null)
			mMessageReceiver = new MessageReceiver();

		// These action strings must match exactly what the senders broadcast, or the events never
		// reach this screen.
		IntentFilter filter = new IntentFilter("ACTION_CONFIRM_RECEIVED");
		filter.addAction("ACTION_STORE_GRABED");
		filter.addAction("ACTION_POSTMAN_GRABED");
		filter.addAction("ACTION_STORE_PUSHED_COUNT");
		filter.addAction("ACTION_POSTMAN_DELIVERING");
		
		registerReceiver(mMessageReceiver, filter);
		// Stays null while the detail is still loading; GetOrderDetailTask sets it once the fetch
		// succeeds.
		if (mOrderDetail != null)
			currentOrderId = mOrderDetail.getId();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mMessageReceiver);
		// Cleared here and in onDestroy, so the static field names an order only while this screen
		// is resumed.
		currentOrderId = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPlayer.release();
		currentOrderId = null;
	}

	private void initView() {
		// Status 5 shows the confirm-receive panel; every other status hides it.
		if (mOrderDetail.getStatus() == 5) {
			findViewById(R.id.layout_confirm_receive).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_confirm_receive).setVisibility(View.GONE);
		}
		
		//if status is 1, display cancel order button
		if (mOrderDetail.getStatus() == 1) {
			// The header cancel button is only ever made visible, never hidden here, so for other
			// statuses it keeps whatever visibility the layout gives it.
			findViewById(R.id.btn_cancel_order_header).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_cancel_order_header).setOnClickListener(this);
		}
		
		((TextView)findViewById(R.id.txt_customer_address)).setText(mOrderDetail.getCustomerAddress());
		((TextView)findViewById(R.id.txt_customer_phone)).setText(mOrderDetail.getCustomerPhone());
		((TextView)findViewById(R.id.txt_paymethod)).setText(PayMethod.getPaymethodName(mOrderDetail.getPayMethod()));
		if (mOrderDetail.getStatus() == 0) { //if order is timed out, display the timeout layout
			findViewById(R.id.layout_order_timeout).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_order_trace).setVisibility(View.GONE);
			findViewById(R.id.btn_cancel_order).setOnClickListener(this);
			findViewById(R.id.btn_resend_order).setOnClickListener(this);
			
		} else { //if do not timed out, display the trace layout
			findViewById(R.id.layout_order_timeout).setVisibility(View.GONE);
			findViewById(R.id.layout_order_trace).setVisibility(View.VISIBLE);
			setTraceInfo();
		}
		
		
		//display product info list
		findViewById(R.id.layout_product_info).setVisibility(View.GONE);
		// The product list stays hidden behind the loading dialog while the fragment is swapped
		// in, then appears after a fixed 1000 ms, whether or not the fragment has finished.
		// commitAllowingStateLoss lets the commit go ahead even if this runs after state was
		// saved, as a late fetch result can.
		mLoading.show();
		getSupportFragmentManager().beginTransaction().replace(
				R.id.layout_product_info, new OrderProductListFragment(mOrderDetail, false)).commitAllowingStateLoss();
		mScrollView.postDelayed(new Runnable() {
			public void run() {
				findViewById(R.id.layout_product_info).setVisibility(View.VISIBLE);
				mLoading.dismiss();
			}
		}, 1000);
	}
	
	/**
	 * Fills the three-step progress trace. Step one always shows the create time; step two turns
	 * orange when a prepared time exists, and step three when a deliver time exists. Each check
	 * stands alone, so a deliver time without a prepared time lights only the second line and
	 * third point. Nothing is ever reset to grey, so repeat calls after a refetch can only move
	 * the trace forward.
	 */
	private void setTraceInfo() {
		View line1 = findViewById(R.id.line1);
		View line2 = findViewById(R.id.line2);
		TextView point2 = (TextView) findViewById(R.id.point2);
		TextView point3 = (TextView) findViewById(R.id.point3);
		
		TextView time1 = (TextView) findViewById(R.id.time1);
		TextView time2 = (TextView) findViewById(R.id.time2);
		TextView time3 = (TextView) findViewById(R.id.time3);
		
		time1.setText(mOrderDetail.getCreateTime());
		if (!TextUtils.isEmpty(mOrderDetail.getPreparedTime())) {
			time2.setText(mOrderDetail.getPreparedTime());
			line1.setBackgroundResource(R.drawable.order_progress_line_orange);
			point2.setBackgroundResource(R.drawable.order_progress_point_orange);
			point2.setTextColor(getResources().getColor(R.color.white));
		}
		if (!TextUtils.isEmpty(mOrderDetail.getDeliverTime())) {
			time3.setText(mOrderDetail.getDeliverTime());
			line2.setBackgroundResource(R.drawable.order_progress_line_orange);
			point3.setBackgroundResource(R.drawable.order_progress_point_orange);
			point3.setTextColor(getResources().getColor(R.color.white));
		}
		
		//display the postman and store info
		if (!TextUtils.isEmpty(mOrderDetail.getPostmanName())) {
			// The postman panel shows only when a postman name is present, and the store panel
			// only when a store name is present.
			findViewById(R.id.layout_postman_info).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txt_postman)).setText(mOrderDetail.getPostmanName());
			((TextView)findViewById(R.id.txt_postman_phone)).setText(mOrderDetail.getPostmanPhone());
		} else {
			findViewById(R.id.layout_postman_info).setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(mOrderDetail.getStoreName())) {
			findViewById(R.id.layout_store_info).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txt_store_name)).setText(mOrderDetail.getStoreName());
			((TextView)findViewById(R.id.txt_store_phone)).setText(mOrderDetail.getStorePhone());
			// The phone number is read when the tap happens, so it follows the latest detail after
			// a refetch.
			findViewById(R.id.txt_store_phone).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent call = new Intent("android.intent.action.DIAL",
							Uri.parse("tel:" + mOrderDetail.getStorePhone()));
					startActivity(call);
				}
			});
		} else {
			findViewById(R.id.layout_store_info).setVisibility(View.GONE);
		}
		
	}

	/**
	 * The banner is made invisible rather than gone so that it still takes part in layout and has
	 * a real height. Fresh WRAP_CONTENT params undo any height of 0 left by an earlier close. Its
	 * top margin is the header's height, so it sits just under the header. For example, with a 120
	 * px header and an 80 px banner, the margin is 120 and after the 1000 ms delay the height
	 * animates from 0 to 80.
	 */
	private void showTip(CharSequence text) {
		mLayoutTip.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = findViewById(R.id.layout_header).getHeight();
		mLayoutTip.setLayoutParams(layoutParams);
		mLayoutTip.requestLayout();
		mTxtTip.setText(text);
		mLayoutTip.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Any exception inside the delayed block is printed and swallowed, so a failed tip
				// never closes the screen.
				try {
					tipHeight = mLayoutTip.getHeight();
					mPlayer.start();
					showOrHideTip(0, tipHeight);
					findViewById(R.id.iconClose).setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									showOrHideTip(tipHeight, 0);
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1000);
	}

	/**
	 * Animates the banner's height from startHeight to endHeight over 500 ms by rewriting its
	 * layout params on every frame. An opening animation (start 0) makes the banner visible at its
	 * start, and a closing one (end 0) sets it to GONE at its end. The cast to
	 * RelativeLayout.LayoutParams depends on showTip having installed params of that type.
	 */
	private void showOrHideTip(final int startHeight,
			final int endHeight) {

		ValueAnimator animator = ValueAnimator.ofInt(startHeight, endHeight);
		animator.setDuration(500);
		animator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						int val = (Integer) animation.getAnimatedValue();
						RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) mLayoutTip
								.getLayoutParams();
						layoutParams.height = val;
						mLayoutTip.setLayoutParams(layoutParams);
					}
				});

		animator.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				if (startHeight == 0)
					mLayoutTip.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (endHeight == 0)
					mLayoutTip.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animator.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_cancel_order://timed out, cancel order
				promptCancelOrder();
				break;
			case R.id.btn_cancel_order_header://not timed out, cancel order
				promptCancelOrder();
				break;
			case R.id.btn_resend_order:
				new ResendOrderTask().execute();
				break;
			case R.id.btn_confirm_receive:
				// The dialog receives the AES-encrypted bytes of the order id followed by
				// "@customer".
				mConfirmReceiveDialog = new ConfirmReceiveDialog(this, AES
						.encrypt((mOrderDetail.getId() + "@customer").getBytes()));
				mConfirmReceiveDialog.show();
				break;
		}
	}
	
	private void promptCancelOrder() {
		// Cancelling needs a second, confirming tap; the dialog gets null as its other listener.
		new ConfirmDialog(this, "是否取消当前订单？", new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new CancelOrderTask().execute();
			}
		}, null).show();
		
	}

	/**
	 * Fetches the order by id; it runs on first load and again after store or postman broadcasts.
	 */
	class GetOrderDetailTask extends AsyncTask<String, Void, ResponseEntity> {

		@Override
		protected void onPreExecute() {
			mLoading.show();
		}

		@Override
		protected ResponseEntity doInBackground(String... args) {
			ResponseEntity resp = null;
			try {
				resp = RequestHelper.sendRequest(
						"/QuickService/rest/order/orderAction.do?method=queryOrderDetail",
						ParamBuilder.buildParam("id", args[0]).toHashMap());
			} catch (Exception e) {
				// A network exception is logged and null is returned, leaving
				// processNetworkResponse to deal with the missing reply.
				LogUtil.error("GetOrderDetailTask", e);
			}

			return resp;
		}

		@Override
		protected void onPostExecute(ResponseEntity result) {
			mLoading.dismiss();
			if (Tools.processNetworkResponse(result)) {
				OrderDetailEntity entity = OrderDetailEntity
						.fromDetailJson(result.getDataObject());
				// Status -1 ends silently, so the screen keeps whatever it showed before.
				if (entity.getStatus() == -1)
					return;
				
				
				// Status 6 hands the detail to the finished-order screen and closes this one. Any
				// other status replaces the detail and rebuilds the whole view, which swaps the
				// product fragment and shows the loading dialog again.
				if (entity.getStatus() == 6) {
					Intent viewFinished = new Intent(
							UnfinishedOrderDetailActivity.this,
							FinishedOrderDetailActivity.class);
					viewFinished.putExtra(INTENT_KEY_ORDER_DETAIL,
							entity);
					startActivity(viewFinished);
					finish();
				} else {
					mOrderDetail = entity;
					currentOrderId = mOrderDetail.getId();
					initView();
				}
			}
		}
	}

	class CancelOrderTask extends AsyncTask<Void, Void, ResponseEntity> {

		@Override
		protected void onPreExecute() {
			mLoading.show();
		}

		@Override
		protected ResponseEntity doInBackground(Void... params) {
			ResponseEntity resp = null;
			try {
				resp = RequestHelper.sendRequest(
						"/QuickService/rest/order/orderAction.do?method=cancelOrder",
						ParamBuilder.buildParam("order_id",
								mOrderDetail.getId()).toHashMap());
			} catch (Exception e) {
				LogUtil.error("CancelOrderTask", e);

			}

			return resp;
		}

		@Override
		protected void onPostExecute(ResponseEntity result) {
			mLoading.dismiss();

			if (Tools.processNetworkResponse(result)) {
				// The result is set before finish so the caller receives the cancellation code.
				setResult(RESULT_CODE_ORDER_CANCELED);
				finish();
				Tools.showToast("订单已成功取消");
			}
		}
	}
	
	class ResendOrderTask extends AsyncTask<Void, Void, ResponseEntity> {

		@Override
		protected void onPreExecute() {
			mLoading.show();
		}

		@Override
		protected ResponseEntity doInBackground(Void... params) {
			ResponseEntity resp = null;
			try {
				resp = RequestHelper.sendRequest(
						"/QuickService/rest/order/orderAction.do?method=reOrder",
						ParamBuilder.buildParam("order_id",
								mOrderDetail.getId()).toHashMap());
			} catch (Exception e) {
				LogUtil.error("ResendOrderTask", e);

			}

			return resp;
		}

		@Override
		protected void onPostExecute(ResponseEntity result) {
			mLoading.dismiss();

			if (Tools.processNetworkResponse(result)) {
				Tools.showToast("订单已重新提交成功");
				// On success the screen updates itself instead of refetching: status becomes 1,
				// the create time comes from the reply's "newCreateTime", and the view switches by
				// hand from the timeout panel to the trace. setTraceInfo then reuses the prepared
				// and deliver times already held.
				mOrderDetail.setStatus(1);
				mOrderDetail.setCreateTime(Tools.getJsonString(result.getDataObject(), "newCreateTime"));
				findViewById(R.id.btn_cancel_order_header).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_cancel_order_header).setOnClickListener(UnfinishedOrderDetailActivity.this);
				findViewById(R.id.layout_order_timeout).setVisibility(View.GONE);
				findViewById(R.id.layout_order_trace).setVisibility(View.VISIBLE);
				setTraceInfo();
			}
		}
	}

	/**
	 * Each branch needs both a matching action and an "orderId" extra equal to the shown order's
	 * id. A missing extra or a null detail throws, and the outer catch logs it.
	 */
	class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				if (intent.getAction().equals("ACTION_CONFIRM_RECEIVED")
						&& intent.getStringExtra("orderId").equals(mOrderDetail.getId())) {
					if (mConfirmReceiveDialog != null && mConfirmReceiveDialog.isShowing())
						mConfirmReceiveDialog.dismiss();

					// Everything from the first '.' of the price text onward is cut off, and the
					// rest is shown as points earned; for example "25.80" becomes "25".
					String coupon = mOrderDetail.getOrderPrice();
					if(coupon.indexOf(".") != -1) {
						coupon = coupon.substring(0, coupon.indexOf("."));
					}
					AlertDialog alertDialog = new AlertDialog(
							UnfinishedOrderDetailActivity.this, "恭喜，该订单已完成。此次消费获得"+coupon+"积分，如果满意请给5星好评。",
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									// Confirming marks the local copy as status 6 before passing
									// it to the finished screen, and sets
									// RESULT_CODE_ORDER_FINISHED for the caller.
									mOrderDetail
											.setStatus(6);
									Intent viewFinished = new Intent(
											UnfinishedOrderDetailActivity.this,
											FinishedOrderDetailActivity.class);
									viewFinished.putExtra(
											INTENT_KEY_ORDER_DETAIL,
											mOrderDetail);
									startActivity(viewFinished);
									UnfinishedOrderDetailActivity.this.setResult(RESULT_CODE_ORDER_FINISHED);
									finish();
								}
							});
					alertDialog.show();
				}
				
				if (intent.getAction().equals("ACTION_STORE_PUSHED_COUNT")
						&& intent.getStringExtra("orderId").equals(mOrderDetail.getId())) {
					// The count defaults to 1 when the broadcast carries none.
					int count = intent.getIntExtra("count", 1);
					showTip("您的订单已推送至"+count+"个商家");
				}
				
				if (intent.getAction().equals("ACTION_STORE_GRABED")
						&& intent.getStringExtra("orderId").equals(mOrderDetail.getId())) {
					String storeName = intent.getStringExtra("storeName");
					showTip("您的订单已由商家" + storeName + "处理");
					// The refetch picks up the new store or postman details. It runs alongside the
					// tip's delayed animation, and if it returns status 6 it moves on to the
					// finished screen.
					new GetOrderDetailTask().execute(mOrderDetail.getId());
				}

				if (intent.getAction().equals("ACTION_POSTMAN_GRABED")
						&& intent.getStringExtra("orderId").equals(mOrderDetail.getId())) {
					String postmanName = intent.getStringExtra("postmanName");
					showTip("快递员" + postmanName + "已接单");
					new GetOrderDetailTask().execute(mOrderDetail.getId());
				}
				
				if (intent.getAction().equals("ACTION_POSTMAN_DELIVERING")
						&& intent.getStringExtra("orderId").equals(mOrderDetail.getId())) {
					String postmanName = intent.getStringExtra("postmanName");
					showTip("快递员" + postmanName + "正在为您配送");
					new GetOrderDetailTask().execute(mOrderDetail.getId());
				}

			} catch (Exception e) {
				LogUtil.error("MessageReceiver", e);
			}

		}

	}
}
