/*
 * Shows a paged list of products fetched from the server, filtered by store, by search text or by
 * a two-level category, and sorted by price or sales. The setters only store filter state, and
 * LoadProductsTask reads it on a background thread when a search runs. Page 1 replaces the list
 * and later pages append to it, with mPageNum and mHasMorePage updated only after a successful
 * response. Scrolling onto the footer requests the next page, while the category and sort popups
 * change the filter and restart at page 1. Cart-button clicks go out through EventListener, whose
 * receiver can call addToCart and notifyListChanged back.
 */
package cy0j.ce.ceclient.ui.product;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.application.GlobalVars;
import cy0j.ce.ceclient.cart.CartManager;
import cy0j.ce.ceclient.cart.entites.CartItem;
import cy0j.ce.ceclient.category.CategoryManager;
import cy0j.ce.ceclient.category.entites.CategoryOneEntity;
import cy0j.ce.ceclient.category.entites.CategoryTwoEntity;
import cy0j.ce.ceclient.common.network.RequestHelper;
import cy0j.ce.ceclient.common.network.RequestParam;
import cy0j.ce.ceclient.common.network.ResponseEntity;
import cy0j.ce.ceclient.common.network.UrlConstants;
import cy0j.ce.ceclient.common.utils.ActivityUtil;
import cy0j.ce.ceclient.common.utils.ImageLoadUtil;
import cy0j.ce.ceclient.common.utils.LogUtil;
import cy0j.ce.ceclient.common.utils.ParamBuilder;
import cy0j.ce.ceclient.common.utils.Tools;
import cy0j.ce.ceclient.entites.ProductEntity;
import cy0j.ce.ceclient.entites.StoreEntity;
import cy0j.ce.ceclient.ui.common.dialog.LoadingDialog;
import cy0j.ce.ceclient.user.session.CurrentUserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductSearchFragment extends Fragment implements View.OnClickListener {

	/**
	 * Sent as page_size with every request.
	 */
	private static final int PAGE_SIZE = 20;

	private View mRootView;

	private LoadingDialog mLoading;
	private EventListener mEventListener;
	private ListView mListView;
	private ListAdapter mListAdapter;
	private View mFooterView;
	private List<ProductEntity> mDataList = new ArrayList<ProductEntity>();
	/**
	 * Last page actually received; a failed load leaves it unchanged, so the next scroll asks for
	 * the same page again.
	 */
	private int mPageNum = 1;
	/**
	 * Copied from the server's hasMore flag and false until the first load, so the scroll listener
	 * cannot request a later page before page 1 arrives.
	 */
	private boolean mHasMorePage;

	private StoreEntity mStoreEntity;

	private View mBtnCategory;
	private View mBtnSort;
	private CategoryOneEntity mCategory1;
	private CategoryTwoEntity mCategory2;
	private CategoryWin mCateWin;

	private SortPopwin mSortWin;
	/**
	 * Defaults to 2 in onViewCreated; the sort popup compares against it to skip a reload when the
	 * same option is picked again.
	 */
	private int mSortType;

	/**
	 * While non-null it is sent instead of the category filter; picking a category sets it back to
	 * null.
	 */
	private String mSearchStr;

	/**
	 * Android rebuilds a fragment through this constructor when its activity is recreated. Such a
	 * fragment has no listener; the activity replaces it with one that has.
	 */
	public ProductSearchFragment() {
	}

	/**
	 * Scroll events, cart-button clicks and the view-ready signal all go to this listener.
	 */
	public ProductSearchFragment(EventListener eventListener) {
		mEventListener = eventListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_product_search, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mRootView = view;
		mLoading = new LoadingDialog(getActivity());
		mListView = (ListView) findViewById(R.id.listview);
		mBtnCategory = findViewById(R.id.btn_category);
		mBtnSort = findViewById(R.id.btn_sort);

		mBtnCategory.setOnClickListener(this);
		mBtnSort.setOnClickListener(this);

		mListAdapter = new ListAdapter();
		mFooterView = LayoutInflater.from(getActivity()).inflate(
				R.layout.listview_loading_footer, null);
		// Its layout_loading child doubles as the in-flight flag for next-page requests: VISIBLE
		// while one is pending, GONE otherwise.
		mListView.addFooterView(mFooterView);
		mListView.setAdapter(mListAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires on scroll-state changes only, not on every scrolled frame.
				mEventListener.listScrollChanged(mListView
						.getFirstVisiblePosition());
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Counts the footer as a row. With 20 products plus the footer, totalItemCount is
				// 21; firstVisibleItem 15 and 6 visible rows give lastItem 20, which equals 21 - 1
				// and triggers a load.
				int lastItem = firstVisibleItem + visibleItemCount - 1;
				System.out.println("lastItem:" + lastItem + " ,totalItemCount:"
						+ totalItemCount);
				// lastItem > 0 skips the case where only the footer (index 0) is shown. Making the
				// footer VISIBLE before calling search blocks the repeated onScroll calls until
				// onPostExecute hides it again.
				if (lastItem > 0
						&& lastItem == totalItemCount - 1
						&& mHasMorePage
						&& mFooterView.findViewById(R.id.layout_loading)
								.getVisibility() == View.GONE) {

					mFooterView.findViewById(R.id.layout_loading)
							.setVisibility(View.VISIBLE);
					search(mPageNum + 1);
				}
			}
		});
		
		// This label is used when no second-level category was set before the view was created.
		String cateName = "全部分类";
		if(mCategory2 != null){
			cateName = mCategory2.getName();
		}
		((TextView) findViewById(R.id.txt_category)).setText(cateName);
		// Sort starts on sales; the caption is set here directly rather than read from the popup.
		mSortType = 2;
		((TextView) findViewById(R.id.txt_sort)).setText("销量最高");
		
		// Fired last, after mLoading and the adapter exist, because LoadProductsTask uses both.
		if (mEventListener != null)
			mEventListener.onViewReady();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinds the rows so cart counts changed while the fragment was hidden are shown.
		mListAdapter.notifyDataSetChanged();
	}

	public void notifyListChanged() {
		mListAdapter.notifyDataSetChanged();
	}
	
	public void setStore(StoreEntity entity) {
		mStoreEntity = entity;
	}

	public void setSearchContent(String content) {
		mSearchStr = content;
	}

	/**
	 * Only stores the values, which take effect on the next search; if called before
	 * onViewCreated, cate2 also sets the initial caption.
	 */
	public void setSelectedCategory(CategoryOneEntity cate1,
			CategoryTwoEntity cate2) {
		mCategory1 = cate1;
		mCategory2 = cate2;
	}

	/**
	 * Runs asynchronously. Page 1 shows the dialog and replaces the list, while any other page
	 * appends and relies on the footer indicator.
	 */
	public void search(int pageNum) {
		new LoadProductsTask(pageNum).execute();
	}

	private View findViewById(int id) {
		return mRootView.findViewById(id);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_category:
			// The popup is built on the first click and reused afterwards, so it keeps its own
			// selection state.
			if (mCateWin == null) {
				// Categories are fetched only when CategoryManager has no list yet, with the
				// loading dialog covering the wait.
				if (CategoryManager.getInstance().getList() == null) {
					mLoading.show();
					CategoryManager.getInstance().loadListFromServer(
							getActivity(), new CategoryManager.OnLoadFinishListener() {

								@Override
								public void onLoaded(List<CategoryOneEntity> list) {
									mLoading.dismiss();
									createAndShowCategoryWin(list);
								}
							});
				} else {
					createAndShowCategoryWin(CategoryManager.getInstance()
							.getList());
				}
			} else {
				mBtnCategory
						.setBackgroundResource(R.drawable.search_bar_bg_selected);
				mCateWin.showAsDropDown(findViewById(R.id.layout_toolbar));
			}
			break;
		case R.id.btn_sort:
			// Built once on demand; its dismiss listener restores the button background that is
			// highlighted just before each show.
			if (mSortWin == null) {
				mSortWin = new SortPopwin(getActivity(),
						new SortPopwin.OnItemSelectedListener() {

							@Override
							public void onSelected(int sortType, String text) {
								// A new sort keeps the other filters and restarts at page 1.
								if(sortType != mSortType){
									mSortType = sortType;
									((TextView) findViewById(R.id.txt_sort))
									.setText(text);
									search(1);
								}
							}
						});
				mSortWin.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						mBtnSort
								.setBackgroundResource(R.drawable.search_bar_bg);
					}
				});
			}
			mBtnSort.setBackgroundResource(R.drawable.search_bar_bg_selected);
			mSortWin.showAsDropDown(findViewById(R.id.layout_toolbar));
			break;
		}
	}

	private void createAndShowCategoryWin(List<CategoryOneEntity> cateList) {
		// Popup height is the list height plus 10 density-scaled units, e.g. an 800 px list at
		// density 2.0 gives 820.
		int winHeight = (int) (mListView.getHeight() + GlobalVars.getDensity()
				* 10);
		mCateWin = new CategoryWin(getActivity(), winHeight, cateList,
				mCategory1, mCategory2, new CategoryWin.OnItemSelectedListener() {

					@Override
					public void onSelected(CategoryOneEntity cate1,
							CategoryTwoEntity cate2) {
						ProductSearchFragment.this.mCategory1 = cate1;
						ProductSearchFragment.this.mCategory2 = cate2;
						((TextView) findViewById(R.id.txt_category))
								.setText(cate2.getName());
						// The request only sends category_id when mSearchStr is null, so the
						// search text is dropped here.
						setSearchContent(null);
						search(1);
					}
				});

		mCateWin.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				mBtnCategory.setBackgroundResource(R.drawable.search_bar_bg);
			}
		});
		mBtnCategory.setBackgroundResource(R.drawable.search_bar_bg_selected);
		mCateWin.showAsDropDown(findViewById(R.id.layout_toolbar));
	}

	/**
	 * Without a current user it prompts for login and returns null. Otherwise it adds the product
	 * and, when CartManager returns an item, finds the count badge in the view two levels above
	 * the button and shows the new amount.
	 */
	public CartItem addToCart(ProductEntity product, View buttonView){
		CartItem item = null;
		if (CurrentUserManager.getCurrentUser() == null) {
			ActivityUtil.promptLogin(getActivity(), "亲，登陆以后才可以购物哦",
					true);
		} else {
			item = CartManager.addItem(product);
			if (item != null) {
				View parent = (View) buttonView.getParent().getParent();
				TextView txtCartCount = (TextView) parent
						.findViewById(R.id.txt_cart_count);
				txtCartCount.setVisibility(View.VISIBLE);
				txtCartCount.setText(String.valueOf(item.getAmount()));
			}
		}
		return item;
	}
	
	public interface EventListener {
		void onCartItemButtonClick(ProductEntity product, View buttonView);

		void listScrollChanged(int firstVisiblePosition);
		
		void onViewReady();
	}

	/**
	 * Reads mDataList directly, and that list changes only in onPostExecute, followed by
	 * notifyDataSetChanged.
	 */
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ProductEntity entity = mDataList.get(position);
			ViewHolder vh;
			// Recycled rows keep their ViewHolder in the tag, so every bound value below,
			// including the badge visibility, must be set on each call.
			if (null == convertView) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.product_list_item, null);

				vh = new ViewHolder();
				vh.txtName = (TextView) convertView.findViewById(R.id.txt_name);
				vh.txtDesc = (TextView) convertView.findViewById(R.id.txt_desc);
				vh.txtPrice = (TextView) convertView
						.findViewById(R.id.txt_price);
				vh.txtSales = (TextView) convertView
						.findViewById(R.id.txt_sales);
				vh.imgPic = (ImageView) convertView.findViewById(R.id.img_pic);

				vh.btnAddToCart = (Button) convertView
						.findViewById(R.id.btn_add_to_cart);
				vh.txtCartCount = (TextView) convertView
						.findViewById(R.id.txt_cart_count);

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
	
			CartItem cartItem = CartManager.findExistItem(entity);
			// The badge shows when the product is in the cart and either the cart is in store mode
			// or this list has no store.
			if (cartItem != null
					&& (CartManager.getCartMode() == CartManager.CART_MODE_STORE || mStoreEntity == null)) {
				vh.txtCartCount.setVisibility(View.VISIBLE);
				vh.txtCartCount.setText(String.valueOf(cartItem.getAmount()));
			} else {
				vh.txtCartCount.setVisibility(View.GONE);
			}
			ImageLoadUtil.displayRoundCornerImage(
					UrlConstants.getImageThumbUrl(entity.getPicId()),
					vh.imgPic);

			vh.txtName.setText(entity.getName());
			vh.txtDesc.setText(entity.getDesc());
			vh.txtPrice.setText(String.valueOf(entity.getPrice()));
			vh.txtSales.setText(String.valueOf(entity.getSales()));
			// A new listener on each bind ties the click to this row's product, not the one a
			// recycled view showed before.
			vh.btnAddToCart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// When the store is not open for business, a toast is shown instead of
					// forwarding the click.
					if (mStoreEntity != null && !mStoreEntity.isBusiness()) {
						Tools.showToast(getResources().getString(R.string.store_business_off));
					} else {
						mEventListener.onCartItemButtonClick(entity, v);
					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView txtName;
			TextView txtDesc;
			TextView txtPrice;
			TextView txtSales;
			ImageView imgPic;
			Button btnAddToCart;
			TextView txtCartCount;
		}
	}

	/**
	 * One task per page request; the filter fields are read when doInBackground runs, not when the
	 * task is created.
	 */
	class LoadProductsTask extends AsyncTask<Void, Void, ResponseEntity> {

		private int requestPageNum;

		public LoadProductsTask(int reqPageNum) {
			requestPageNum = reqPageNum;
		}

		@Override
		protected void onPreExecute() {
			// Only page 1 uses the blocking dialog; later pages show the footer that the scroll
			// listener made visible.
			if (requestPageNum == 1) {
				mLoading.show();
			}
		}

		@Override
		protected ResponseEntity doInBackground(Void... params) {
			ResponseEntity entity = null;
			try {
				RequestParam param = ParamBuilder
						.buildParam("page_size",
								String.valueOf(PAGE_SIZE));
				param.append("page_num",
						String.valueOf(requestPageNum));
				// 1: price ascending, 2: sales descending
				if (mSortType == 1) {
					param.append("sort_price", "1");
				} else if (mSortType == 2) {
					param.append("sort_sales", "-1");
				}

				if (mStoreEntity != null) {
					param.append("store_id",
							mStoreEntity.getId());
				}

				// Search text and category are mutually exclusive in the request. Both category
				// ids use the key category_id, with the second-level id appended after the first.
				if (mSearchStr != null) {
					param.append("search_content", mSearchStr);
				} else {
					if (mCategory1 != null && mCategory1.getId() != null) {
						param.append("category_id",
								mCategory1.getId());
						if (mCategory2 != null && mCategory2.getId() != null) {
							param.append("category_id",
									mCategory2.getId());
						}
					}
				}

				// An IOException leaves entity null, and onPostExecute hands it to
				// processNetworkResponse.
				entity = RequestHelper.sendRequest("/QuickService/info/goods/goodsAction.do?method=queryGoods",
						param.toHashMap());
			} catch (IOException e) {
				LogUtil.error("LoadProductsTask", e);
			}
			return entity;
		}

		@Override
		protected void onPostExecute(ResponseEntity result) {

			// Hides whichever indicator was shown, even on failure, so the footer can trigger
			// another load.
			if (requestPageNum == 1) {
				mLoading.dismiss();
			} else {
				mFooterView.findViewById(R.id.layout_loading).setVisibility(
						View.GONE);
			}

			// Only a response accepted here changes the list or the paging state.
			if (Tools.processNetworkResponse(result)) {

				JSONObject dataObject = result.getDataObject();
				// Clearing here, rather than before the request, keeps the old rows visible while
				// page 1 reloads.
				if (requestPageNum == 1) {
					mDataList.clear();
				}

				JSONArray array = Tools
						.getJsonArray(dataObject, "list");
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = Tools.getJsonObject(array, i);
					mDataList.add(ProductEntity.fromJson(object));
				}

				mHasMorePage = Tools.getJsonBoolean(dataObject, "hasMore");
				// Records the page actually received, so a page-1 reload resets paging.
				mPageNum = requestPageNum;
				mListAdapter.notifyDataSetChanged();
			}
		}
	}
}
