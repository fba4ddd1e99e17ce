/*
 * Shows a finished order passed in through the intent: postman, store, customer and payment
 * details, the product list, and postman and store ratings. A rating bar is editable only while
 * its score is 0. A user change opens AppraiseDialog, whose submit runs SubmitAppraiseTask to post
 * the appraisal. On a successful response the task writes the score and comment into mOrderDetail
 * and calls setAppraiseInfo again, which turns that bar into a read-only indicator. The product
 * list fragment is added hidden and shown one second later, with the loading dialog covering the
 * wait.
 */
package cy0j.ce.ceclient.ui.order;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.network.RequestHelper;
import cy0j.ce.ceclient.common.network.ResponseEntity;
import cy0j.ce.ceclient.common.utils.LogUtil;
import cy0j.ce.ceclient.common.utils.ParamBuilder;
import cy0j.ce.ceclient.common.utils.Tools;
import cy0j.ce.ceclient.entites.OrderDetailEntity;
import cy0j.ce.ceclient.entites.PayMethod;
import cy0j.ce.ceclient.ui.common.BaseFragmentActivity;
import cy0j.ce.ceclient.ui.common.dialog.LoadingDialog;

public class FinishedOrderDetailActivity extends BaseFragmentActivity implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {
	
	/**
	 * The caller must put a Serializable OrderDetailEntity under this key; onCreate reads its
	 * status right away, so a missing extra fails there.
	 */
	public static final String INTENT_KEY_ORDER_DETAIL = "order_detail";
	
	private OrderDetailEntity mOrderDetail;
	private ScrollView mScrollView;
	private RatingBar mPostmanRating;
	private RatingBar mStoreRating;
	
	/**
	 * Shared by the initial product-list wait and by each SubmitAppraiseTask.
	 */
	private LoadingDialog mLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail_finished);
		
		mLoading = new LoadingDialog(this);
		mOrderDetail = (OrderDetailEntity)getIntent().getSerializableExtra(INTENT_KEY_ORDER_DETAIL);
		mScrollView = (ScrollView)findViewById(R.id.scrollview);
		mPostmanRating = (RatingBar)findViewById(R.id.postman_rating);
		mStoreRating = (RatingBar)findViewById(R.id.store_rating);
		findViewById(R.id.btn_back).setOnClickListener(this);
		// Status -1 hides the appraisal section; setData below keeps it hidden because its VISIBLE
		// branch also requires a status other than -1.
		if (mOrderDetail.getStatus() == -1) {
			findViewById(R.id.layout_appraise_info).setVisibility(View.GONE);
		}
		setData();
		
		findViewById(R.id.layout_product_info).setVisibility(View.GONE);
		mLoading.show();
		getSupportFragmentManager().beginTransaction().replace(R.id.layout_product_info, new OrderProductListFragment(mOrderDetail, false)).commit();
		// The ScrollView serves only as the handler that runs the reveal after 1000 ms.
		mScrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.layout_product_info).setVisibility(View.VISIBLE);
				mLoading.dismiss();
			}
		}, 1000);
	}
	
	private void setData() {
		setAppraiseInfo();			
		
		// With neither a postman nor a store name there is nothing to rate, so the section is
		// hidden whatever the status.
		if (TextUtils.isEmpty(mOrderDetail.getPostmanName()) 
				&& TextUtils.isEmpty(mOrderDetail.getStoreName())) {
			findViewById(R.id.layout_appraise_info).setVisibility(View.GONE);
		} else if (mOrderDetail.getStatus() != -1) {
			findViewById(R.id.layout_appraise_info).setVisibility(View.VISIBLE);
		}
		
		((TextView)findViewById(R.id.txt_postman)).setText(mOrderDetail.getPostmanName());
		((TextView)findViewById(R.id.txt_postman_phone)).setText(mOrderDetail.getPostmanPhone());
		((TextView)findViewById(R.id.txt_store)).setText(mOrderDetail.getStoreName());
		((TextView)findViewById(R.id.txt_store_phone)).setText(mOrderDetail.getStorePhone());
		((TextView)findViewById(R.id.txt_customer_address)).setText(mOrderDetail.getCustomerAddress());
		((TextView)findViewById(R.id.txt_customer_phone)).setText(mOrderDetail.getCustomerPhone());
		((TextView)findViewById(R.id.txt_paymethod)).setText(PayMethod.getPaymethodName(mOrderDetail.getPayMethod()));
	}
	
	private void setAppraiseInfo() {
		// Score 0 marks an unrated party. The listener is attached before setRating below. That
		// programmatic call reports fromUser as false, which onRatingChanged ignores, so no dialog
		// opens while the screen loads.
		if (mOrderDetail.getPostmanScore() == 0) {
			mPostmanRating.setIsIndicator(false);
			mPostmanRating.setOnRatingBarChangeListener(this);
		} else {
			mPostmanRating.setIsIndicator(true);
		}
		if (mOrderDetail.getStoreScore() == 0) {
			mStoreRating.setIsIndicator(false);
			mStoreRating.setOnRatingBarChangeListener(this);
		} else {
			mStoreRating.setIsIndicator(true);
		}
		
		mPostmanRating.setRating(mOrderDetail.getPostmanScore());
		if (TextUtils.isEmpty(mOrderDetail.getPostmanComment())) {
			findViewById(R.id.layout_postman_appraise).setVisibility(View.GONE);
		} else {
			findViewById(R.id.layout_postman_appraise).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txt_postman_appraise)).setText(mOrderDetail.getPostmanComment());
		}
		
		mStoreRating.setRating(mOrderDetail.getStoreScore());
		if (TextUtils.isEmpty(mOrderDetail.getStoreComment())) {
			findViewById(R.id.layout_store_appraise).setVisibility(View.GONE);
		} else {
			findViewById(R.id.layout_store_appraise).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txt_store_appraise)).setText(mOrderDetail.getStoreComment());
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// Only a user touch that leaves at least one star opens the dialog; the bar's id is
		// captured so the result is saved for the right party.
		if (fromUser && rating > 0) {
			final int ratingBarId = ratingBar.getId();
			new AppraiseDialog(this, rating, new AppraiseDialog.OnSubmitListener() {
				@Override
				public void onSubmit(int rating, String comment) {
					new SubmitAppraiseTask(rating, comment, ratingBarId).execute();
				}
			}).show();
		}
	}
	
	class SubmitAppraiseTask extends AsyncTask<Void, Void, ResponseEntity> {

		/**
		 * Values sent to the server and, on success, copied into mOrderDetail.
		 */
		private int rating;
		private String comment;
		/**
		 * View id of the rating bar that was touched, either postman_rating or store_rating.
		 */
		private int target;
		
		public SubmitAppraiseTask(int rating, String comment, int target) {
			this.rating = rating;
			this.comment = comment;
			this.target = target;
		}
		
		@Override
		protected void onPreExecute() {
			mLoading.show();
		}

		@Override
		protected ResponseEntity doInBackground(Void... args) {
			ResponseEntity resp = null;
			try {
				// Any id other than postman_rating is sent as "store"; for example, 4 stars on the
				// store bar sends type "store" and score "4".
				String type = (target == R.id.postman_rating) ? "postman" : "store";			
				resp = RequestHelper.sendRequest("/QuickService/rest/appraise/appraiseAction.do?method=appraise", 
						ParamBuilder.buildParam("order_id", mOrderDetail.getId())
						.append("type", type)
						.append("score", String.valueOf(rating))
						.append("comment", comment)
						.toHashMap());
			} catch (Exception e) {
				// On any exception resp stays null, and that null is what onPostExecute receives.
				LogUtil.error("SubmitAppraiseTask", e);
			}
			return resp;
		}

		@Override
		protected void onPostExecute(ResponseEntity result) {
			mLoading.dismiss();
			if (Tools.processNetworkResponse(result)) {
				Tools.showToast("评论提交成功");
				if (target == R.id.postman_rating) {
					mOrderDetail.setPostmanScore(rating);
					mOrderDetail.setPostmanComment(comment);
				} else if (target == R.id.store_rating) {
					mOrderDetail.setStoreScore(rating);					
					mOrderDetail.setStoreComment(comment);
				}
				// Re-running it with the saved nonzero score makes the touched bar a read-only
				// indicator and shows the new comment.
				setAppraiseInfo();			
			}
		}
		
	}
}
