/*
 * Shows three payment choices (alipay, weixin, cash) and marks one with a check icon. In the
 * default mode it reads and saves the current user's default pay method through
 * UserProfileManager. In selection mode it marks the method passed in the launching intent and
 * hands the tapped one back as the activity result. onCreate reads the mode flag before choosing
 * where the starting method comes from, then maps that method to a row id that selectPayment turns
 * into icon visibility. Every row tap marks the row, saves or returns the choice, and finishes.
 */
package cy0j.ce.ceclient.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.Constants;
import cy0j.ce.ceclient.entites.PayMethod;
import cy0j.ce.ceclient.ui.common.BaseActivity;
import cy0j.ce.ceclient.user.session.CurrentUserManager;
import cy0j.ce.ceclient.user.session.UserInfo;
import cy0j.ce.ceclient.userprofiles.UserProfileManager;

public class PayMethodActivity extends BaseActivity implements View.OnClickListener {

	public static final String INTENT_KEY_SELECTED_PAYMETHOD = "selected_paymethod";
	/**
	 * Boolean extra; when it is absent it reads as false, so the screen edits the stored default.
	 */
	public static final String INTENT_KEY_IS_SELECTION_MODE = "is_selection_mode";

	private UserInfo mCurrUser;

	private View mCheckAlipay;
	private View mCheckCash;
	private View mCheckWeixin;

	/**
	 * Read once in onCreate; onClick uses it to decide whether a tap saves the default or returns
	 * it to the caller.
	 */
	private boolean mSelectionMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_method);

		mCurrUser = CurrentUserManager.getCurrentUser();
		mSelectionMode = getIntent().getBooleanExtra(
				INTENT_KEY_IS_SELECTION_MODE, false);

		mCheckAlipay = findViewById(R.id.icon_check_alipay);
		mCheckWeixin = findViewById(R.id.icon_check_weixin);
		mCheckCash = findViewById(R.id.icon_check_cash);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.link_alipay).setOnClickListener(this);
		findViewById(R.id.link_weixin).setOnClickListener(this);
		findViewById(R.id.link_cash).setOnClickListener(this);

		PayMethod selectedPayMethod = null;
		if (!mSelectionMode) {
			selectedPayMethod = UserProfileManager.getDefaultPayMethod(mCurrUser.getUserId());
		} else {
			selectedPayMethod = (PayMethod) getIntent().getSerializableExtra(INTENT_KEY_SELECTED_PAYMETHOD);
		}
		// If the method equals none of the three constants, id stays 0, selectPayment matches no
		// branch, and the icons keep their layout visibility.
		int id = 0;
		if (selectedPayMethod.equals(Constants.PAY_METHOD_ALIPAY)) {
			id = R.id.link_alipay;
		} else if (selectedPayMethod.equals(Constants.PAY_METHOD_WEIXIN)) {
			id = R.id.link_weixin;
		} else if (selectedPayMethod.equals(Constants.PAY_METHOD_CASH)) {
			id = R.id.link_cash;
		}
		selectPayment(id);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.link_alipay:
			selectPayment(R.id.link_alipay);
			if (!mSelectionMode) {
				UserProfileManager.setDefaultPayMethod(mCurrUser.getUserId(), Constants.PAY_METHOD_ALIPAY);
			} else {
				returnSelectedData(Constants.PAY_METHOD_ALIPAY);
			}
			// setResult has already run in selection mode, so the result delivered to the caller
			// on finishing carries the tapped method.
			finish();
			break;
		case R.id.link_weixin:
			selectPayment(R.id.link_weixin);
			if (!mSelectionMode) {
				UserProfileManager.setDefaultPayMethod(mCurrUser.getUserId(), Constants.PAY_METHOD_WEIXIN);
			} else {
				returnSelectedData(Constants.PAY_METHOD_WEIXIN);
			}
			finish();
			break;
		case R.id.link_cash:
			selectPayment(R.id.link_cash);
			if (!mSelectionMode) {
				UserProfileManager.setDefaultPayMethod(mCurrUser.getUserId(), Constants.PAY_METHOD_CASH);
			} else {
				returnSelectedData(Constants.PAY_METHOD_CASH);
			}
			finish();
			
			break;
		}
	}

	/**
	 * Stores the method under the "pay_method" extra with RESULT_OK; the caller receives it once
	 * this activity finishes.
	 */
	private void returnSelectedData(PayMethod selectedPayMethod) {
		Intent data = new Intent();
		data.putExtra("pay_method", selectedPayMethod);
		this.setResult(RESULT_OK, data);
	}

	/**
	 * Exactly one icon becomes VISIBLE for a known row id; the others use INVISIBLE, which keeps
	 * their layout space, and any other id changes nothing.
	 */
	private void selectPayment(int selectItem) {
		if (selectItem == R.id.link_alipay) {
			mCheckAlipay.setVisibility(View.VISIBLE);
			mCheckCash.setVisibility(View.INVISIBLE);
			mCheckWeixin.setVisibility(View.INVISIBLE);
		} else if (selectItem == R.id.link_weixin) {
			mCheckAlipay.setVisibility(View.INVISIBLE);
			mCheckCash.setVisibility(View.INVISIBLE);
			mCheckWeixin.setVisibility(View.VISIBLE);
		} else if (selectItem == R.id.link_cash) {
			mCheckAlipay.setVisibility(View.INVISIBLE);
			mCheckCash.setVisibility(View.VISIBLE);
			mCheckWeixin.setVisibility(View.INVISIBLE);
		}
	}

}
