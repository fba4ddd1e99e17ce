/*
 * Hosts the content fragment and the side-menu fragment in two frames. The menu frame's visibility
 * is the only state: showMenu makes it visible with a slide-in, and a touch-down to its right or
 * the back key hides it at once. Touches and back presses pass through to the normal handling only
 * while the menu is hidden.
 */
package cy0j.ce.ceclient.ui.main;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.ui.common.BaseFragmentActivity;

/**
 * 主页面：内容（ContentFragment：附近商家的地图和列表）和左侧菜单（MenuFragment）。菜单平时隐藏，
 * showMenu时从左侧滑出；返回键或点击菜单以外的区域收起菜单。
 */
public class MainActivity extends BaseFragmentActivity {

	private View mMenuFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mMenuFrame = findViewById(R.id.menu_frame);
		// Fragments are added only on first creation; after recreation the fragment manager
		// restores them itself with their state.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, new ContentFragment())
					.replace(R.id.menu_frame, new MenuFragment())
					.commit();
		}
	}

	/**
	 * 显示侧边菜单
	 */
	public void showMenu() {
		// Already open: return early so a second call doesn't restart the slide.
		if (mMenuFrame.getVisibility() == View.VISIBLE) {
			return;
		}
		mMenuFrame.setVisibility(View.VISIBLE);
		// Starts one full frame width to the left (-1 of its own width) and ends at its resting
		// place, with no vertical movement.
		TranslateAnimation slideIn = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f);
		slideIn.setDuration(250);
		mMenuFrame.startAnimation(slideIn);
	}

	private void hideMenu() {
		// Stops a slide-in that may still be running so it doesn't keep drawing the frame after it
		// is set to GONE.
		mMenuFrame.clearAnimation();
		mMenuFrame.setVisibility(View.GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A touch that starts to the right of the open menu only closes it.
		if (mMenuFrame.getVisibility() == View.VISIBLE && ev.getAction() == MotionEvent.ACTION_DOWN
				&& ev.getX() > mMenuFrame.getRight()) {
			hideMenu();
			// Returning true consumes the down, so no view under the touch receives it.
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open menu and only leaves the activity when the menu is already
		// hidden.
		if (mMenuFrame.getVisibility() == View.VISIBLE) {
			hideMenu();
		} else {
			super.onBackPressed();
		}
	}
}
