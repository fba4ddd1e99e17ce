/*
 * Shows the signed-in user's avatar, name and level crown in a side menu, and routes menu taps to
 * other screens. setUserData reads the current user from CurrentUserManager and caches it in
 * mCurrUser. It runs once the views are looked up in onViewCreated and again on every resume, so
 * the header follows logins and logouts made elsewhere. onClick uses that cached user to decide
 * whether orders, cart, coupon and the profile header open directly or lead to login. The share
 * item builds a OnekeyShare dialog whose image is a logo copied once from assets to external
 * storage.
 */
package cy0j.ce.ceclient.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.network.UrlConstants;
import cy0j.ce.ceclient.common.utils.ActivityUtil;
import cy0j.ce.ceclient.common.utils.FileUtils;
import cy0j.ce.ceclient.common.utils.ImageLoadUtil;
import cy0j.ce.ceclient.ui.LoginActivity;
import cy0j.ce.ceclient.ui.cart.CartActivity;
import cy0j.ce.ceclient.ui.coupon.CouponActivity;
import cy0j.ce.ceclient.ui.order.OrderListActivity;
import cy0j.ce.ceclient.ui.settings.SettingsActivity;
import cy0j.ce.ceclient.ui.settings.UserProfileActivity;
import cy0j.ce.ceclient.user.session.CurrentUserManager;
import cy0j.ce.ceclient.user.session.UserInfo;

import java.io.File;

public class MenuFragment extends Fragment implements View.OnClickListener {

	/**
	 * Root of the inflated layout; the private findViewById searches only inside it, so it is null
	 * until onViewCreated.
	 */
	private View mRootView;
	/**
	 * Snapshot of the user from the last setUserData call; onClick reads this rather than asking
	 * the session again.
	 */
	private UserInfo mCurrUser;
	private ImageView mImgAvator;
	private TextView mTxtPersonName;
	
	private TextView mTxtUserLevel;
	private ImageView mImgUserLevel;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so no container supplies layout params for the layout's root.
		return inflater.inflate(R.layout.main_layout_menu, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// mRootView must be set first because every lookup below goes through the private
		// findViewById.
		mRootView = view;
		mCurrUser = CurrentUserManager.getCurrentUser();
		mImgAvator = (ImageView)findViewById(R.id.img_user_avator);
		mTxtPersonName = (TextView)findViewById(R.id.txt_user_name);
		
		mTxtUserLevel = (TextView)findViewById(R.id.txt_user_level);
		mImgUserLevel = (ImageView)findViewById(R.id.img_level);

		findViewById(R.id.menu_item_orders).setOnClickListener(this);
		findViewById(R.id.menu_item_cart).setOnClickListener(this);
		findViewById(R.id.menu_item_coupon).setOnClickListener(this);
		findViewById(R.id.menu_item_share).setOnClickListener(this);
		findViewById(R.id.menu_item_settings).setOnClickListener(this);
		findViewById(R.id.layout_user_info).setOnClickListener(this);
		// Runs last, after all view fields are assigned, since setUserData dereferences them.
		setUserData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setUserData();
	}
	
	public void setUserData() {
		// Re-read on each call so a user who logged in or out since the last refresh is picked up.
		mCurrUser = CurrentUserManager.getCurrentUser();
		if (mCurrUser != null) {			
			if (TextUtils.isEmpty(mCurrUser.getAvatorId())) {
				mImgAvator.setImageResource(R.drawable.icon_header);
			} else {
				ImageLoadUtil.displayCircleImage(UrlConstants.getImageThumbUrl(mCurrUser.getAvatorId()), mImgAvator);
			}

			mTxtPersonName.setText(TextUtils.isEmpty(mCurrUser.getPersonName()) ? "未设置姓名" : mCurrUser.getPersonName());
			
			findViewById(R.id.layout_user_level).setVisibility(View.VISIBLE);
			mTxtUserLevel.setText(mCurrUser.getUserLevelName());
			// Crown 1 stays for level 1 and for any level below 2, such as 0 or a negative value.
			// Level 2 gives crown 2, and 3 and above give crown 3, so level 7 shows crown 3.
			int userLevelIconId = R.drawable.icon_crown_1;
			if (mCurrUser.getUserLevel() == 1) {
				userLevelIconId = R.drawable.icon_crown_1;
			}
			if (mCurrUser.getUserLevel() == 2) {
				userLevelIconId = R.drawable.icon_crown_2;
			} else if (mCurrUser.getUserLevel() >= 3) {
				userLevelIconId = R.drawable.icon_crown_3;				
			}
			mImgUserLevel.setImageResource(userLevelIconId); 
		}
		else {
			// When logged out, the level row is hidden, the avatar is the default one and the name
			// field becomes the login prompt.
			findViewById(R.id.layout_user_level).setVisibility(View.GONE);
			mImgAvator.setImageResource(R.drawable.icon_header);
			mTxtPersonName.setText("立即登录");
		}
	}
	
	/**
	 * Called before onViewCreated, this throws a NullPointerException because mRootView is still
	 * null.
	 */
	private View findViewById(int id) {
		return mRootView.findViewById(id);
	}
	
	private MainActivity getParentActivity() {
		// Casts the host; any activity other than MainActivity would raise a ClassCastException
		// here.
		return (MainActivity)getActivity();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_user_info:
			// The header sends a logged-out user straight to LoginActivity, while the menu items
			// below go through ActivityUtil.promptLogin instead.
			if (mCurrUser != null) {
				startActivity(new Intent(getParentActivity(), UserProfileActivity.class));
			} else {
				startActivity(new Intent(getParentActivity(), LoginActivity.class));
			}
			break;
		case R.id.menu_item_orders:
			if (mCurrUser != null) {
				startActivity(new Intent(getParentActivity(), OrderListActivity.class));
			} else {
				ActivityUtil.promptLogin(getParentActivity(), false);
			}
			break;
		case R.id.menu_item_cart:
			if (mCurrUser != null) {
				startActivity(new Intent(getParentActivity(), CartActivity.class));
			} else {
				ActivityUtil.promptLogin(getParentActivity(), false);
			}
			break;
		case R.id.menu_item_coupon:
			// Share and settings open without a login check; coupon needs a user, like orders and cart.
			if (mCurrUser != null) {
				startActivity(new Intent(getParentActivity(), CouponActivity.class));
			} else {
				ActivityUtil.promptLogin(getParentActivity(), false);
			}
			break;
		case R.id.menu_item_share:
			showShare();
			break;
		case R.id.menu_item_settings:
			startActivity(new Intent(getParentActivity(), SettingsActivity.class));
			break;
		default:
			break;
		}
	}
	
	private void showShare() {  
		 // The SDK is initialized on every share tap, right before the share dialog is built.
		 ShareSDK.initSDK(getActivity());  
		 OnekeyShare oks = new OnekeyShare();  
		 //关闭sso授权  
		 oks.disableSSOWhenAuthorize();   
		 // 分享时Notification的图标和文字  
		 oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));  
		 // title标题  
		 oks.setTitle(getString(R.string.share_title));  
		 // text是分享文本  
		 oks.setText(getString(R.string.share_text));  
		 // imagePath是图片的本地路径  
		 oks.setImagePath(getShareLogoImgPath());
		 // url是分享链接  
		 oks.setUrl("http://www.shop.example/app/index.html");   
		  
		// 启动分享GUI  
		 oks.show(getActivity()); 
	}
	
	private String getShareLogoImgPath() {
		// Hidden ".CE" folder at the root of external storage; mkdirs also creates any missing
		// parent folders.
		File dstDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + ".CE");
		if (!dstDir.exists()) {
			dstDir.mkdirs();
		}
		File dstFile = new File(dstDir.getAbsolutePath() + File.separator + "share_logo.png");
		// The asset is copied only when the file is missing, so later shares reuse the existing
		// copy; the path is returned either way.
		if (!dstFile.exists()) {
			FileUtils.copyFileFromAssets("share_logo.png", dstFile.getAbsolutePath());
		}
		
		return dstFile.getAbsolutePath();
	}
	
}
