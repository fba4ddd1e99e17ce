/*
 * A full-screen popup that lets the user pick a category in two levels: the left list shows
 * first-level categories, and the right list shows the children of the currently selected
 * first-level entry. Both adapters read and write the outer window's fields (the two selections
 * and the two data lists), so a change made by one adapter shows up in the other on its next
 * refresh. Tapping a left row swaps the right list's data and refreshes both lists. Tapping a
 * right row records it, reports both selections to the listener and dismisses the window. Each
 * list starts with a synthetic row whose id is null and which stands for "all", so every real item
 * sits one position lower.
 */
package cy0j.ce.ceclient.ui.product;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.category.entites.CategoryOneEntity;
import cy0j.ce.ceclient.category.entites.CategoryTwoEntity;

import java.util.ArrayList;
import java.util.List;

public class CategoryWin extends PopupWindow {
	/**
	 * Null, or an entity with a null id, means the left "all" row counts as selected.
	 */
	private CategoryOneEntity mSelectedCate1;
	private CategoryTwoEntity mSelectedCate2;
	/**
	 * The constructor replaces this with the caller's list by reference, and the left adapter
	 * reads it on every call.
	 */
	private List<CategoryOneEntity> mDatalistCateOne = new ArrayList<CategoryOneEntity>();
	/**
	 * Stays empty unless the selected first-level entity has a non-null sub list.
	 */
	private List<CategoryTwoEntity> mDatalistCateTwo = new ArrayList<CategoryTwoEntity>();

	private ListView mListviewCateOne;
	private ListView mListviewCateTwo;
	private CateOneAdapter mCateOneAdapter;
	private CateTwoAdapter mCateTwoAdapter;
	private Context context;
	private View mRootView;
	private OnItemSelectedListener mOnSelectedListener;

	/**
	 * The popup fills its parent, but the inner root view is resized to winHeight, so the
	 * translucent background shows below it.
	 */
	public CategoryWin(Context context, int winHeight,
			List<CategoryOneEntity> cateOneList, CategoryOneEntity selectedCate1,
			CategoryTwoEntity selectedCate2, OnItemSelectedListener onSelectedListener) {
		super(context);
		this.context = context;
		mOnSelectedListener = onSelectedListener;
		mDatalistCateOne = cateOneList;
		mSelectedCate1 = selectedCate1;
		mSelectedCate2 = selectedCate2;
		if (mSelectedCate1 != null && mSelectedCate1.getSubList() != null)
			mDatalistCateTwo = mSelectedCate1.getSubList();

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRootView = inflater.inflate(R.layout.popwin_category, null);
		
		setContentView(mRootView);
		setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		setFocusable(true);
		// Translucent black (alpha 0x55) backdrop for the area outside the root view.
		setBackgroundDrawable(new ColorDrawable(0x55000000));

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, winHeight);
		mRootView.findViewById(R.id.root).setLayoutParams(lp);
		
		mListviewCateOne = (ListView) mRootView.findViewById(R.id.listview_cate_one);
		mListviewCateTwo = (ListView) mRootView.findViewById(R.id.listview_cate_two);
		mCateOneAdapter = new CateOneAdapter();
		mCateTwoAdapter = new CateTwoAdapter();
		mListviewCateOne.setAdapter(mCateOneAdapter);
		mListviewCateTwo.setAdapter(mCateTwoAdapter);
	}

	class CateOneAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// One extra row for the synthetic header, so an empty list still shows one row.
			return mDatalistCateOne.size() + 1;
		}

		@Override
		public Object getItem(final int position) {
			// Built fresh on each call with no id; setView and setSelectedCate treat a null id as
			// "all categories".
			if (position == 0) {// 全部分类
				CategoryOneEntity catOne = new CategoryOneEntity();
				catOne.setName("全部分类");
				return catOne;
			}
			// Shifts past the header row: position 3 reads list index 2.
			return mDatalistCateOne.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final CategoryOneEntity entity = (CategoryOneEntity) getItem(position);
			CateOneHolder holder = null;
			// Recycled rows reuse the holder stored in their tag instead of looking the views up
			// again.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.cate_one_list_item, null);
				holder = new CateOneHolder();
				holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
				holder.leftOrange = convertView.findViewById(R.id.left_orange);
				holder.rightBorder = convertView.findViewById(R.id.right_border);
				convertView.setTag(holder);
			} else {
				holder = (CateOneHolder) convertView.getTag();
			}

			setView(entity, holder);

			// The listener is set again on every bind because a recycled row may now show a
			// different entity.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setSelectedCate(entity);
				}
			});
			return convertView;
		}

		private void setView(CategoryOneEntity entity, CateOneHolder holder) {
			holder.txtName.setText(entity.getName());
			// The header row is highlighted when no specific first-level category is selected.
			if (entity.getId() == null) {
				holder.leftOrange.setBackgroundColor(mSelectedCate1 == null||mSelectedCate1.getId()==null ? context
						.getResources().getColor(R.color.orange) : context
						.getResources().getColor(R.color.cate_item_bg_gray));
				holder.rightBorder.setVisibility(mSelectedCate1 == null||mSelectedCate1.getId()==null ? View.VISIBLE
						: View.INVISIBLE);
			} else {
				// A real row is highlighted only when its id equals the selected entity's id; the
				// highlight shows an orange left bar and a visible right border.
				holder.leftOrange.setBackgroundColor(mSelectedCate1 == null
						|| !entity.getId().equals(mSelectedCate1.getId()) ? context
						.getResources().getColor(R.color.cate_item_bg_gray) : context
						.getResources().getColor(R.color.orange));
				holder.rightBorder.setVisibility(mSelectedCate1 != null
						&& entity.getId().equals(mSelectedCate1.getId()) ? View.VISIBLE
						: View.INVISIBLE);
			}
		}

		/**
		 * Picking the header clears the right list; picking a real entry shows its sub list.
		 * mSelectedCate2 is left unchanged here.
		 */
		private void setSelectedCate(CategoryOneEntity entity) {
			mSelectedCate1 = entity;
			if (mSelectedCate1 == null||mSelectedCate1.getId()==null) {
				mDatalistCateTwo =  new ArrayList<CategoryTwoEntity>();
			} else {
				mDatalistCateTwo = entity.getSubList();
			}
			// Both lists are refreshed: the right list's contents changed, and the left list must
			// move its highlight.
			mCateTwoAdapter.notifyDataSetChanged();
			notifyDataSetChanged();
		}

		class CateOneHolder {
			TextView txtName;
			View leftOrange;
			View rightBorder;
		}
	}

	class CateTwoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Header plus children: for a parent with 4 children the right list shows 5 rows.
			return mDatalistCateTwo.size() + 1;
		}

		@Override
		public Object getItem(final int position) {
			if (position == 0) {// 全部分类
				CategoryTwoEntity catTwo = new CategoryTwoEntity();
				// The header label is built from the selected parent's name, or from a fixed word
				// when no specific parent is selected.
				catTwo.setName("全部"+(mSelectedCate1 == null||mSelectedCate1.getId()==null  ? "分类" : mSelectedCate1.getName()));
				return catTwo;
			}
			return mDatalistCateTwo.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CategoryTwoEntity entity = (CategoryTwoEntity) getItem(position);
			CateTwoHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.cate_two_list_item, null);
				holder = new CateTwoHolder();
				holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
				holder.imgPic = (ImageView) convertView.findViewById(R.id.pic);
				holder.bottomLine = convertView.findViewById(R.id.bottom_line);
				convertView.setTag(holder);
			} else {
				holder = (CateTwoHolder) convertView.getTag();
			}

			holder.txtName.setText(entity.getName());

			// The image view is hidden on every row.
			holder.imgPic.setVisibility(View.GONE);

			boolean isSelected = false;

			// Uses the same rule as the left list: the header matches when no specific child is
			// selected, and a real row matches only by equal id.
			if (entity.getId() == null) {
				isSelected = mSelectedCate2 == null||mSelectedCate2.getId()==null;
			} else {
				isSelected = mSelectedCate2 != null
						&& entity.getId().equals(mSelectedCate2.getId());
			}

			holder.txtName.setTextColor(context.getResources().getColor(
					isSelected ? R.color.orange : R.color.text_black));

			holder.bottomLine.setBackgroundColor(context.getResources()
					.getColor(isSelected ? R.color.orange : R.color.gray_line));

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSelectedCate2 = entity;
					// Either argument may be a synthetic header entity with a null id, or
					// mSelectedCate1 may be null if nothing was passed in and nothing was tapped.
					mOnSelectedListener.onSelected(mSelectedCate1, entity);

					CategoryWin.this.dismiss();
				}
			});
			return convertView;
		}

		class CateTwoHolder {
			TextView txtName;
			ImageView imgPic;
			View bottomLine;
		}
	}

	/**
	 * Receives the final pair of selections once a right-hand row is tapped.
	 */
	public static interface OnItemSelectedListener {
		public void onSelected(CategoryOneEntity catOne, CategoryTwoEntity catTwo);
	}
}
