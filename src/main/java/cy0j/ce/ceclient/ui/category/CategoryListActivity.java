package cy0j.ce.ceclient.ui.category;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.category.CategoryManager;
import cy0j.ce.ceclient.category.entites.CategoryOneEntity;
import cy0j.ce.ceclient.category.entites.CategoryTwoEntity;
import cy0j.ce.ceclient.ui.common.BaseActivity;
import cy0j.ce.ceclient.ui.common.dialog.LoadingDialog;
import cy0j.ce.ceclient.ui.product.ProductSearchActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品分类：左边一级分类，右边所选一级分类下的二级分类（首行为"全部xx"）。选中二级分类后打开商品搜索。
 */
public class CategoryListActivity extends BaseActivity implements View.OnClickListener {

	private List<CategoryOneEntity> mCateOneList = new ArrayList<CategoryOneEntity>();
	private CategoryOneEntity mSelectedCate1;
	private CateOneAdapter mCateOneAdapter = new CateOneAdapter();
	private CateTwoAdapter mCateTwoAdapter = new CateTwoAdapter();
	private LoadingDialog mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		mLoading = new LoadingDialog(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);

		ListView listOne = (ListView) findViewById(R.id.listview_cate_one);
		ListView listTwo = (ListView) findViewById(R.id.listview_cate_two);
		listOne.setAdapter(mCateOneAdapter);
		listTwo.setAdapter(mCateTwoAdapter);
		listOne.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSelectedCate1 = mCateOneList.get(position);
				mCateOneAdapter.notifyDataSetChanged();
				mCateTwoAdapter.notifyDataSetChanged();
			}
		});
		listTwo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(CategoryListActivity.this, ProductSearchActivity.class);
				intent.putExtra(ProductSearchActivity.INTENT_KEY_CATEGORY1, mSelectedCate1);
				intent.putExtra(ProductSearchActivity.INTENT_KEY_CATEGORY2, mCateTwoAdapter.getItem(position));
				startActivity(intent);
			}
		});

		List<CategoryOneEntity> cached = CategoryManager.getInstance().getList();
		if (cached != null) {
			setCateOneList(cached);
		} else {
			mLoading.show();
			CategoryManager.getInstance().loadListFromServer(this, new CategoryManager.OnLoadFinishListener() {
				@Override
				public void onLoaded(List<CategoryOneEntity> list) {
					if (isFinishing()) {
						return;
					}
					mLoading.dismiss();
					setCateOneList(list);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		if (mLoading.isShowing()) {
			mLoading.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_search:
			startActivity(new Intent(this, ProductSearchActivity.class));
			break;
		}
	}

	private void setCateOneList(List<CategoryOneEntity> list) {
		mCateOneList = list;
		mSelectedCate1 = list.isEmpty() ? null : list.get(0);
		mCateOneAdapter.notifyDataSetChanged();
		mCateTwoAdapter.notifyDataSetChanged();
	}

	class CateOneAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mCateOneList.size();
		}

		@Override
		public CategoryOneEntity getItem(int position) {
			return mCateOneList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(CategoryListActivity.this).inflate(R.layout.cate_one_list_item, parent, false);
			}
			CategoryOneEntity entity = getItem(position);
			boolean selected = entity == mSelectedCate1;
			((TextView) convertView.findViewById(R.id.txt_name)).setText(entity.getName());
			convertView.findViewById(R.id.left_orange).setBackgroundColor(
					getResources().getColor(selected ? R.color.orange : R.color.cate_item_bg_gray));
			convertView.findViewById(R.id.right_border).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}

	class CateTwoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (mSelectedCate1 == null) {
				return 0;
			}
			List<CategoryTwoEntity> subList = mSelectedCate1.getSubList();
			return (subList == null ? 0 : subList.size()) + 1;
		}

		@Override
		public CategoryTwoEntity getItem(int position) {
			if (position == 0) { // 全部（该一级分类），id为null
				CategoryTwoEntity all = new CategoryTwoEntity();
				all.setName("全部" + mSelectedCate1.getName());
				return all;
			}
			return mSelectedCate1.getSubList().get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(CategoryListActivity.this).inflate(R.layout.cate_two_list_item, parent, false);
			}
			((TextView) convertView.findViewById(R.id.txt_name)).setText(getItem(position).getName());
			return convertView;
		}
	}
}
