/*
 * A product search screen that reads an optional store, search text and two category levels from
 * its Intent, hosts a ProductSearchFragment in R.id.layout_list, and shows a cart-count badge. The
 * fragment runs the first search through its onViewReady callback, but only when at least one
 * criterion was supplied. The search button passes the edited text to the fragment and searches
 * again with search(1). The cart button opens CartActivity for this store unless the shared cart
 * is empty.
 */
package cy0j.ce.ceclient.ui.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.cart.CartManager;
import cy0j.ce.ceclient.category.entites.CategoryOneEntity;
import cy0j.ce.ceclient.category.entites.CategoryTwoEntity;
import cy0j.ce.ceclient.common.utils.Tools;
import cy0j.ce.ceclient.entites.ProductEntity;
import cy0j.ce.ceclient.entites.StoreEntity;
import cy0j.ce.ceclient.ui.cart.CartActivity;
import cy0j.ce.ceclient.ui.common.BaseFragmentActivity;

public class ProductSearchActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	/**
	 * Extra keys that callers must use when starting this activity.
	 */
	public static final String INTENT_KEY_STORE = "store";
	public static final String INTENT_KEY_SEARCH_STR = "search_str";
	public static final String INTENT_KEY_CATEGORY1 = "category1";
	public static final String INTENT_KEY_CATEGORY2 = "category2";

	private StoreEntity mStore;
	private String mSearchStr;
	private CategoryOneEntity mCategory1;
	private CategoryTwoEntity mCategory2;

	private ProductSearchFragment mSearchFragment;
	
	private EditText mTxtSearch;
	private Button mBtnSearch;
	private View mBtnCart;
	private TextView mTxtCartCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_search);

		// Any of these extras may be absent, which leaves the field null.
		mStore = (StoreEntity) getIntent().getSerializableExtra(INTENT_KEY_STORE);
		mSearchStr = getIntent().getStringExtra(INTENT_KEY_SEARCH_STR);
		mCategory1 = (CategoryOneEntity) getIntent().getSerializableExtra(INTENT_KEY_CATEGORY1);
		mCategory2 = (CategoryTwoEntity) getIntent().getSerializableExtra(INTENT_KEY_CATEGORY2);
		
		mTxtSearch = (EditText) findViewById(R.id.txt_search);
		mBtnSearch = (Button) findViewById(R.id.btn_search);
		mBtnCart = findViewById(R.id.btn_cart);
		mTxtCartCount = (TextView) findViewById(R.id.txt_cart_count);

		findViewById(R.id.btn_back).setOnClickListener(this);
		mBtnSearch.setOnClickListener(this);
		mBtnCart.setOnClickListener(this);
		
		mTxtSearch.setText(mSearchStr);
		
		// The callbacks below use mSearchFragment, which this same statement assigns.
		mSearchFragment = new ProductSearchFragment(new ProductSearchFragment.EventListener(){

			@Override
			public void onViewReady() {
				// With no text and no categories, no search runs until the user presses the search
				// button.
				if(mSearchStr!=null||mCategory1!=null||mCategory2!=null){
					mSearchFragment.search(1);
				}
			}

			@Override
			public void listScrollChanged(int firstVisiblePosition) {
				
			}

			@Override
			public void onCartItemButtonClick(ProductEntity product,	View buttonView) {
				// After an item is added, the cart mode is set to CART_MODE_FREE and the badge is
				// updated.
				mSearchFragment.addToCart(product, buttonView);
				
				CartManager.setCartMode(CartManager.CART_MODE_FREE);
				
				setCartCountView();
			}
			
		});
		// Criteria are set before the commit so the fragment already has them when its view
		// becomes ready.
		mSearchFragment.setStore(mStore);
		mSearchFragment.setSearchContent(mSearchStr);
		mSearchFragment.setSelectedCategory(mCategory1, mCategory2);
		getSupportFragmentManager().beginTransaction().replace(R.id.layout_list, mSearchFragment).commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The cart lives in CartManager's shared state and may have changed while another screen
		// was in front.
		setCartCountView();
	}

	@Override
	public void onClick(View view) {
		Intent intent = null;
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_search:
			mSearchStr = mTxtSearch.getText().toString();
			// Empty text becomes null, so an empty box searches with no text condition; text made
			// only of spaces is passed unchanged.
			mSearchFragment.setSearchContent(mSearchStr.equals("")?null:mSearchStr);
			mSearchFragment.search(1);
			
			break;
		case R.id.btn_cart:
			// With an empty cart, a toast is shown and the method returns without navigating.
			if(CartManager.getCartItems().isEmpty()){
				Tools.showToast("购物车中还没有商品");
				return;
			}

			intent = new Intent(ProductSearchActivity.this, CartActivity.class);
			// mStore may be null if the Intent carried no store.
			intent.putExtra("specified_store", mStore);
			startActivity(intent);
			break;
		}
	}
	
	private void setCartCountView(){
		// The badge is hidden when the cart is empty; otherwise it shows the item count, for
		// example "3" for three entries.
		if(CartManager.getCartItems().isEmpty()){
			mTxtCartCount.setText("");
			mTxtCartCount.setVisibility(View.GONE);
			return;
		}

		mTxtCartCount.setText(String.valueOf(CartManager.getCartItems()
				.size()));
		mTxtCartCount.setVisibility(View.VISIBLE);
	}

}
