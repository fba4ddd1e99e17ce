/*
 * Dialog that starts from a given star rating, lets the user change it and type a comment, and on
 * submit passes the rating as a whole number plus the comment to an OnSubmitListener before
 * closing; cancel just closes it.
 */
package cy0j.ce.ceclient.ui.order;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.utils.Tools;

public class AppraiseDialog extends Dialog implements View.OnClickListener {

	public interface OnSubmitListener {
		void onSubmit(int rating, String comment);
	}
	
	private EditText mTxtComment;
	/**
	 * Starts at the constructor value and is updated only by touches on the bar, not by the
	 * setRating call in onCreate.
	 */
	private float mRating;
	private OnSubmitListener mSubmitListener;
	
	public AppraiseDialog(Context context, float rating, OnSubmitListener submitListener) {
		super(context, R.style.CommonDialog);
		mRating = rating;
		mSubmitListener = submitListener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_dialog_appraise);
		mTxtComment = (EditText) findViewById(R.id.txt_comment);
		RatingBar ratingBar = (RatingBar) findViewById(R.id.rating);
		ratingBar.setIsIndicator(false);
		ratingBar.setRating(mRating);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				if (fromUser) {
					mRating = rating;
				}
			}
		});
		findViewById(R.id.btn_submit).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			// A zero rating blocks submission with a toast; otherwise the float is truncated, so
			// 3.5 stars are reported as 3. The listener runs before dismiss and must not be null.
			if (mRating == 0) {
				Tools.showToast("请选择评分");
			} else {
				mSubmitListener.onSubmit((int)mRating, mTxtComment.getText().toString());
				dismiss();
			}
			break;
		case R.id.btn_cancel:
			dismiss();
			break;
		default:
			break;
		}
	}
}
