/*
 * Shows one store's page: the store's name and phone, a product search list held in a
 * ProductSearchFragment, and a pay bar for the cart. The store comes from the launching intent,
 * and the fragment reports back through an EventListener. Those callbacks start the first search,
 * add products to the shared CartManager cart, and collapse or expand the store-info header as the
 * list scrolls. Each cart change, and each onResume, ends in setCartCount, which keeps the pay bar
 * in step with the cart. Leaving the page with store items in the cart asks for confirmation and
 * then clears the cart.
 */
package cy0j.ce.ceclient.ui.product;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.cart.CartManager;
import cy0j.ce.ceclient.entites.ProductEntity;
import cy0j.ce.ceclient.entites.StoreEntity;
import cy0j.ce.ceclient.ui.cart.CartActivity;
import cy0j.ce.ceclient.ui.common.BaseFragmentActivity;
import cy0j.ce.ceclient.ui.common.dialog.ConfirmDialog;

public class StoreHomepageActivity extends BaseFragmentActivity implements View.OnClickListener{
    public static final String INTENT_KEY_STORE_INFO = "store_info";
    private TextView mTxtStoreName;
    private TextView mTxtStorePhone;
    private Button mBtnSearch;
    private EditText mTxtSearch;
    private Button mBtnPay;
    private View mLayoutPay;
    private StoreEntity mStoreEntity;
    private ProductSearchFragment mSearchFragment;
    private View mLayoutStoreInfo;
    /**
     * Full height of the store-info header, read on the first scroll callback; 0 means it has not
     * been measured yet.
     */
    private int mLayoutStoreHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_homepage);
        mTxtStoreName = (TextView) findViewById(R.id.txt_name);
        mTxtStorePhone = (TextView) findViewById(R.id.txt_phone);
        mLayoutPay = findViewById(R.id.layout_pay);
        mBtnPay = (Button) findViewById(R.id.btn_pay);
        mLayoutStoreInfo = findViewById(R.id.layout_info);
        findViewById(R.id.btn_back).setOnClickListener(this);
        mTxtSearch = (EditText) findViewById(R.id.txt_search);
        mBtnSearch = (Button) findViewById(R.id.btn_search);
        mBtnSearch.setOnClickListener(this);
        // The intent must carry a StoreEntity under INTENT_KEY_STORE_INFO, because the next lines
        // read its name and phone without a null check.
        mStoreEntity = (StoreEntity) getIntent().getSerializableExtra(INTENT_KEY_STORE_INFO);
        mTxtStoreName.setText(mStoreEntity.getName());
        mTxtStorePhone.setText(mStoreEntity.getTel());
        mTxtStorePhone.setOnClickListener(this);
        mBtnPay.setOnClickListener(this);
        mSearchFragment = new ProductSearchFragment(new ProductSearchFragment.EventListener() {
            @Override
            public void onViewReady() {
                // The first page is requested only once the fragment reports its view ready, not
                // directly from onCreate.
                mSearchFragment.search(1);
            }

            @Override
            public void onCartItemButtonClick(final ProductEntity product, final View buttonView) {
                // The cart holds either store-mode or free-mode items. If it already has free-mode
                // items, the user must confirm before the cart is emptied and switched to store
                // mode. Only then is the product added; cancelling adds nothing.
                if (!CartManager.getCartItems().isEmpty() && CartManager.getCartMode() == CartManager.CART_MODE_FREE) {
                    new ConfirmDialog(StoreHomepageActivity.this, "您的购物车中存在本商店外添加的商品，在本商店选购后将清空购物车原有商品，是否继续？",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CartManager.clearCart();
                                    CartManager.setCartMode(CartManager.CART_MODE_STORE);
                                    mSearchFragment.addToCart(product, buttonView);
                                    mSearchFragment.notifyListChanged();
                                    setCartCount();
                                }
                            },null).show();
                } else {
                    // With an empty cart or one already in store mode, the mode is set and the
                    // item is added at once.
                    CartManager.setCartMode(CartManager.CART_MODE_STORE);
                    mSearchFragment.addToCart(product, buttonView);
                    setCartCount();
                }
            }

            @Override
            public void listScrollChanged(int firstVisiblePosition) {
                System.out.println("firstVisiblePosition:" + firstVisiblePosition);
                // The height is read on the first scroll so that the later checks compare against
                // the fully laid-out size.
                if (mLayoutStoreHeight == 0) {
                    mLayoutStoreHeight = mLayoutStoreInfo.getHeight();
                }

                ValueAnimator animator = null;
                // With a 200 px header, scrolling so item 4 is first shrinks it from 200 to 0 over
                // 500 ms, and scrolling back to item 3 or above grows it from 0 to 200. Both
                // branches need the height at one end, so a scroll while the header is
                // mid-animation starts no new animator.
                if (firstVisiblePosition > 3 && mLayoutStoreInfo.getHeight() == mLayoutStoreHeight) {
                    animator = ValueAnimator.ofInt(mLayoutStoreHeight,0);
                } else if (firstVisiblePosition <= 3 && mLayoutStoreInfo.getHeight() == 0) {
                    animator = ValueAnimator.ofInt(0,mLayoutStoreHeight);
                }

                if (animator != null) {
                    animator.setDuration(500);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Integer value = (Integer) animation.getAnimatedValue();
                            // Writing into the layout params and setting them again makes the
                            // header lay out at each animated height.
                            mLayoutStoreInfo.getLayoutParams().height = value.intValue();
                            mLayoutStoreInfo.setLayoutParams(mLayoutStoreInfo.getLayoutParams());
                        }
                    });
                    animator.start();
                }
            }
        });
        mSearchFragment.setStore(mStoreEntity);
        // setStore runs before the fragment is attached, so the store is already set when the
        // fragment builds its view and calls back.
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_list,mSearchFragment).commit();
    }

    private void setCartCount(){
        // The pay bar shows only for a store-mode cart with items, with the count in the label;
        // three items give a label ending in "(3)".
        if (!CartManager.getCartItems().isEmpty() && CartManager.getCartMode() == CartManager.CART_MODE_STORE) {
            mBtnPay.setText("购物车结算(" + CartManager.getCartItems().size() +")");
            mLayoutPay.setVisibility(View.VISIBLE);
        } else {
            mBtnPay.setText("购物车结算");
            mLayoutPay.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cart may have changed on another screen such as CartActivity, so the bar is
        // recounted each time the page returns.
        setCartCount();
    }

    @Override
    public void onBackPressed() {
        // A store-mode cart with items needs confirmation before leaving; on confirm the page
        // closes and the cart is emptied, and cancelling keeps both.
        if (needClearCart()) {
            new ConfirmDialog(this, "您的购物车中还有商品，是否取消在该商家的购物？",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                            CartManager.clearCart();
                        }
                    },null).show();
        } else {
            finish();
        }
    }

    private boolean needClearCart(){
        return !CartManager.getCartItems().isEmpty() && CartManager.getCartMode() == CartManager.CART_MODE_STORE;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_search:
                String searchStr = mTxtSearch.getText().toString();
                // An empty box is passed as null rather than "", and each search restarts at page
                // 1.
                mSearchFragment.setSearchContent(searchStr.equals("")?null:searchStr);
                mSearchFragment.search(1);
                break;
            case R.id.txt_phone:
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mStoreEntity.getTel()));
                startActivity(intent);
                break;
            case R.id.btn_pay:
                intent = new Intent(this, CartActivity.class);
                // The store goes along under "specified_store" so the cart screen knows which
                // store the checkout is for.
                intent.putExtra("specified_store", mStoreEntity);
                startActivity(intent);
                break;
        }
    }
}
