package cy0j.ce.ceclient.ui.common.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向滚动的列表：把adapter的各项从左到右排在一行里，数据变化时重新填充（复用已有的项视图）。
 * 滚动由本视图处理；轻点（未滚动）交给最近的可点击的上层视图，如所在列表行。
 */
public class HorizontalListView extends HorizontalScrollView {

	private LinearLayout mContainer;
	private ListAdapter mAdapter;
	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};
	private GestureDetector mTapDetector;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				ViewParent p = getParent();
				while (p instanceof View && !((View) p).isClickable()) {
					p = p.getParent();
				}
				return p instanceof View && ((View) p).performClick();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mTapDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		fill();
	}

	private void fill() {
		List<View> old = new ArrayList<View>();
		for (int i = 0; i < mContainer.getChildCount(); i++) {
			old.add(mContainer.getChildAt(i));
		}
		mContainer.removeAllViews();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View convertView = i < old.size() ? old.get(i) : null;
			mContainer.addView(mAdapter.getView(i, convertView, mContainer));
		}
		scrollTo(0, 0);
	}
}
