/*
 * Shows the shopping cart. On creation it reads the stored cart items from CartManager and fetches
 * their product details in a background task, which drops any item the server did not return
 * before the list is shown. The screen has two modes sharing one list. Pay mode fills
 * mPaySelectedItems and keeps the total price in step; edit mode fills mEditSelectedItems for
 * removal. The adapter reads mEditMode on every bind to choose which set drives the row
 * checkboxes. Submitting passes the whole list plus the selected product ids to
 * OrderSubmitActivity, and this screen closes when that activity returns RESULT_OK.
 */
package cy0j.ce.ceclient.ui.cart;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.cart.CartManager;
import cy0j.ce.ceclient.cart.entites.CartItem;
import cy0j.ce.ceclient.cart.entites.PostOrderEntity;
import cy0j.ce.ceclient.common.network.RequestHelper;
import cy0j.ce.ceclient.common.network.ResponseEntity;
import cy0j.ce.ceclient.common.network.UrlConstants;
import cy0j.ce.ceclient.common.utils.ImageLoadUtil;
import cy0j.ce.ceclient.common.utils.LogUtil;
import cy0j.ce.ceclient.common.utils.ParamBuilder;
import cy0j.ce.ceclient.common.utils.Tools;
import cy0j.ce.ceclient.entites.ProductEntity;
import cy0j.ce.ceclient.entites.StoreEntity;
import cy0j.ce.ceclient.ui.common.BaseActivity;
import cy0j.ce.ceclient.ui.common.dialog.LoadingDialog;
import cy0j.ce.ceclient.ui.order.OrderSubmitActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class CartActivity extends BaseActivity implements View.OnClickListener
{
    // 当前操作的门店
    public static final String INTENT_KEY_SPECIFIED_STORE = "specified_store";

    /**
     * Adapter and row state are rebuilt from the fields below whenever notifyDataSetChanged is
     * called, so any change to them must be followed by that call.
     */
    private ListView mListView;
    private ListAdapter mAdapter;
    /**
     * Decides which selection set the row checkboxes show and which set a row click changes;
     * switched only by the edit or finish-edit button.
     */
    private boolean mEditMode;

    private CheckBox mCheckboxAllPay;
    private CheckBox mCheckboxAllEdit;
    private Button mBtnRemove;
    private Button mBtnSubmit;

    private View mLayoutEdit;
    private View mLayoutPay;
    private TextView mTxtEdit;
    private TextView mTxtFinishEdit;
    private TextView mTxtTotalPrice;
    private View mBtnEditOrFinishEdit;

    /**
     * Items counted by calcTotalPrice and sent on submit; it is kept while edit mode is on, so the
     * pay choice survives a round trip through editing.
     */
    private Set<CartItem> mPaySelectedItems;
    /**
     * Cleared whenever edit mode is left, so each edit session starts with nothing marked for
     * removal.
     */
    private Set<CartItem> mEditSelectedItems;

    // 指定的门店
    private StoreEntity mSpecifiedStore;

    /**
     * Starts empty so the list shows no rows until LoadCartProductsInfoTask replaces it with the
     * loaded items.
     */
    private List<CartItem> mCartItemList = new ArrayList<CartItem>();

    private LoadingDialog mLoading;

    /**
     * Matched in onActivityResult to tell the order-submit result apart from other results.
     */
    private static final int REQ_CODE_SUBMIT_ORDER = 100;

    /**
     * Both sets exist before onCreate, so the click handlers and the adapter never see them null.
     */
    public CartActivity()
    {
        mPaySelectedItems = new HashSet<CartItem>();
        mEditSelectedItems = new HashSet<CartItem>();
    }

    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        mLoading = new LoadingDialog(this);

        // Null when the caller passes no store; then the store header keeps its layout default and
        // the order carries a null store.
        mSpecifiedStore = (StoreEntity) getIntent().getSerializableExtra(INTENT_KEY_SPECIFIED_STORE);

        mBtnEditOrFinishEdit = findViewById(R.id.btn_edit_or_finish_edit);
        mTxtEdit = (TextView) findViewById(R.id.btn_edit);
        mTxtFinishEdit = (TextView) findViewById(R.id.btn_finish_edit);
        mLayoutPay = findViewById(R.id.layout_pay);
        mLayoutEdit = findViewById(R.id.layout_edit);
        mCheckboxAllPay = (CheckBox) findViewById(R.id.checkbox_all_pay);
        mCheckboxAllEdit = (CheckBox) findViewById(R.id.checkbox_all_edit);
        mBtnSubmit = (Button) findViewById(R.id.btn_submit);
        mTxtTotalPrice = (TextView) findViewById(R.id.txt_total_price);
        mBtnRemove = (Button) findViewById(R.id.btn_remove);

        mListView = (ListView) findViewById(R.id.listview);
        // The adapter reads the mCartItemList field on each call rather than holding its own copy,
        // so replacing the field in the task shows up after the next notify.
        mAdapter = new ListAdapter();
        mListView.setAdapter(mAdapter);

        // 按钮事件
        findViewById(R.id.btn_back).setOnClickListener(this);
        mBtnEditOrFinishEdit.setOnClickListener(this);
        mBtnSubmit.setOnClickListener(this);
        mBtnRemove.setOnClickListener(this);
        findViewById(R.id.layout_checkall_pay).setOnClickListener(this);
        findViewById(R.id.layout_checkall_edit).setOnClickListener(this);

        if (mSpecifiedStore != null)
        {
            findViewById(R.id.layout_store_info).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txt_store_name)).setText(mSpecifiedStore.getName());
        }

        // 加载商品详细信息
        List<CartItem> items = CartManager.getCartItems();
        // The guard matters because doInBackground trims the last character of the id string, and
        // an empty string would make that substring call throw.
        if (!items.isEmpty())
        {
            new LoadCartProductsInfoTask(items).execute();
        }
    }

    @Override public void onClick (View v)
    {
        switch (v.getId())
        {
            // 返回
            case R.id.btn_back:
                finish();
                break;

            // 编辑或完成编辑
            case R.id.btn_edit_or_finish_edit:
            {
                // 进入编辑模式
                if (mTxtEdit.getVisibility() == View.VISIBLE)
                {
                    // Visibility of mTxtEdit acts as the mode flag for this toggle; the redraw
                    // makes every checkbox show the edit set instead of the pay set.
                    mEditMode = true;
                    mAdapter.notifyDataSetChanged();

                    mTxtEdit.setVisibility(View.GONE);
                    mTxtFinishEdit.setVisibility(View.VISIBLE);
                    mLayoutEdit.setVisibility(View.VISIBLE);
                    mLayoutPay.setVisibility(View.GONE);
                }
                // 完成编辑
                else
                {
                    // Leaving edit mode resets the edit selection and then recomputes the total,
                    // because removals may have taken items out of the pay selection.
                    mEditMode = false;
                    // 清空编辑模式选中的商品
                    mEditSelectedItems.clear();
                    mCheckboxAllEdit.setChecked(false);

                    mAdapter.notifyDataSetChanged();

                    mTxtEdit.setVisibility(View.VISIBLE);
                    mTxtFinishEdit.setVisibility(View.GONE);
                    mLayoutEdit.setVisibility(View.GONE);
                    mLayoutPay.setVisibility(View.VISIBLE);
                    calcTotalPrice();
                }
                break;
            }

            // 结算模式全选
            case R.id.layout_checkall_pay:
            {
                // The all-pay checkbox's own state decides the direction: unchecked selects every
                // listed item, checked clears them all, and the box is flipped by hand since the
                // click lands on its surrounding layout.
                if (!mCheckboxAllPay.isChecked())
                {
                    mPaySelectedItems.addAll(mCartItemList);
                    mCheckboxAllPay.setChecked(true);
                }
                else
                {
                    mPaySelectedItems.clear();
                    mCheckboxAllPay.setChecked(false);
                }
                mAdapter.notifyDataSetChanged();
                calcTotalPrice();
            }
            break;

            case R.id.btn_submit:
            {
                // 至少选择一项
                if (mPaySelectedItems.isEmpty())
                {
                    Tools.showToast("请选择要结算的商品");
                }
                // 提交表单
                else
                {
                    // Ids come from the pay set, so their order follows HashSet iteration and not
                    // the list order.
                    ArrayList<String> productIds = new ArrayList<String>();
                    for (CartItem item : mPaySelectedItems)
                    {
                        productIds.add(item.getProduct().getId());
                    }

                    Intent intent = new Intent(this, OrderSubmitActivity.class);
                    PostOrderEntity postOrder = new PostOrderEntity();
                    // The full list goes with the order; the selected ids tell the next screen
                    // which of those items are being bought.
                    postOrder.setCartItems(mCartItemList);
                    postOrder.setSelectedProductIds(productIds);
                    postOrder.setSpecifiedStore(mSpecifiedStore);
                    intent.putExtra("order_info", postOrder);

                    startActivityForResult(intent, REQ_CODE_SUBMIT_ORDER);
                }
                break;
            }

            // 编辑模式全选
            case R.id.layout_checkall_edit:
            {
                // Same toggle as the pay case, but on the edit set; the total is not recomputed
                // because edit selection does not affect it.
                if (!mCheckboxAllEdit.isChecked())
                {
                    mEditSelectedItems.addAll(mCartItemList);
                    mCheckboxAllEdit.setChecked(true);
                }
                else
                {
                    mEditSelectedItems.clear();
                    mCheckboxAllEdit.setChecked(false);
                }
                mAdapter.notifyDataSetChanged();
            }
            break;

            case R.id.btn_remove:
            {
                for (CartItem item : mEditSelectedItems)
                {
                    // Removes the item from the persistent cart by product id, from the local
                    // list and from the pay selection, so all stay in step.
                    CartManager.removeItem(item.getProductId());
                    mCartItemList.remove(item);
                    mPaySelectedItems.remove(item);
                }
                // Cleared after the loop, since removing from the set while iterating over it
                // would throw ConcurrentModificationException.
                mEditSelectedItems.clear();
                mAdapter.notifyDataSetChanged();
            }
            break;

            default:
                break;
        }
    }

    @Override protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 提交订单
        if (requestCode == REQ_CODE_SUBMIT_ORDER)
        {
            // Any other result leaves the cart screen open with its current selections.
            if (resultCode == RESULT_OK)
            {
                finish();
            }
        }
    }

    // 计算已选择商品的总价格
    private void calcTotalPrice ()
    {
        // Prices and amounts go through their decimal strings into BigDecimal, avoiding binary
        // rounding; for example price 19.9 times amount 2 gives 39.8, and 0.0 plus 39.8 prints as
        // "39.8".
        BigDecimal totalPrice = new BigDecimal("0.0");
        for (CartItem item : mCartItemList)
        {
            // Walking the list rather than the set means only items still shown are counted.
            if (mPaySelectedItems.contains(item))
            {
                totalPrice = totalPrice.add(
                        (new BigDecimal(String.valueOf(item.getProduct().getPrice())).multiply(new BigDecimal(String.valueOf(item.getAmount())))));
            }
        }
        mTxtTotalPrice.setText(totalPrice.toString());
    }

    /**
     * 检查是否可以选择全选按钮
     */
    private void checkboxChanged ()
    {
        // The active all-select box is checked exactly when the selection size equals the list
        // size; with 3 items, 3 selected gives checked, 2 gives unchecked.
        if (mEditMode)
            mCheckboxAllEdit.setChecked(!(mCartItemList.size() != mEditSelectedItems.size()));
        else
            mCheckboxAllPay.setChecked(!(mCartItemList.size() != mPaySelectedItems.size()));
    }

    /**
     * Binds one row per cart item and attaches the quantity and selection handlers for that row.
     */
    class ListAdapter extends BaseAdapter
    {
        @Override public int getCount ()
        {
            return mCartItemList.size();
        }

        @Override public Object getItem (int position)
        {
            return mCartItemList.get(position);
        }

        @Override public long getItemId (int position)
        {
            // The position doubles as the id; rows have no stable id of their own.
            return position;
        }

        @Override public View getView (int position, View convertView, ViewGroup parent)
        {
            final CartItem entity = mCartItemList.get(position);

            ViewHolder holder = null;
            // Rows are recycled through the ViewHolder in the tag, so every bind below must reset
            // all row state and re-tag the handlers with the current position.
            if (convertView == null)
            {
                // Inflated without a parent, so the row's root layout params from the XML are not
                // applied against the list.
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.cart_list_item, null);
                holder = new ViewHolder();
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox_select);
                holder.imgPic = (ImageView) convertView.findViewById(R.id.img_pic);
                holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
                holder.txtDesc = (TextView) convertView.findViewById(R.id.txt_desc);
                holder.txtPrice = (TextView) convertView.findViewById(R.id.txt_price);
                holder.txtAmount = (EditText) convertView.findViewById(R.id.txt_amount);
                holder.btnAdd = (Button) convertView.findViewById(R.id.btn_add);
                holder.btnMinus = (Button) convertView.findViewById(R.id.btn_minus);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // 变更已选择的商品列表
            if (mEditMode)
                holder.checkbox.setChecked(mEditSelectedItems.contains(entity));
            else
                holder.checkbox.setChecked(mPaySelectedItems.contains(entity));

            holder.txtName.setText(entity.getProduct().getName());
            holder.txtDesc.setText(entity.getProduct().getDesc());
            // The price text uses the raw value's string form, with no currency formatting.
            holder.txtPrice.setText(String.valueOf(entity.getProduct().getPrice()));

            // The picture id is turned into a thumbnail URL and loaded with rounded corners into
            // the reused image view.
            ImageLoadUtil.displayRoundCornerImage(UrlConstants.getImageThumbUrl(entity.getProduct().getPicId()), holder.imgPic);
            holder.txtAmount.setText(String.valueOf(entity.getAmount()));

            // tag存储位置
            holder.btnAdd.setTag(position);
            holder.btnAdd.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick (View v)
                {
                    // The position comes from the tag set at bind time, so a recycled row acts on
                    // the item it currently shows.
                    int position = (Integer) v.getTag();
                    CartItem item = mCartItemList.get(position);
                    int amount = item.getAmount() + 1;
                    item.setAmount(amount);
                    // 同步更新购物车中的值
                    CartManager.modifyItemAmount(item.getProduct(), amount);
                    // Only the amount field in this button's parent is updated, avoiding a redraw
                    // of the whole list.
                    EditText editText = (EditText) ((View) v.getParent()).findViewById(R.id.txt_amount);
                    editText.setText(String.valueOf(amount));

                    // The total is recomputed even when the item is not selected; it then stays
                    // the same.
                    calcTotalPrice();
                }
            });
            // tag存储位置
            holder.btnMinus.setTag(position);
            holder.btnMinus.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick (View v)
                {
                    int position = (Integer) v.getTag();
                    CartItem item = mCartItemList.get(position);
                    // Amount never drops below 1: at 1 the minus button does nothing, and an item
                    // leaves the cart only through edit-mode removal.
                    if (item.getAmount() > 1)
                    {
                        int amount = item.getAmount() - 1;
                        item.setAmount(amount);
                        // 同步更新购物车中的值
                        CartManager.modifyItemAmount(item.getProduct(), amount);
                        EditText editText = (EditText) ((View) v.getParent()).findViewById(R.id.txt_amount);
                        editText.setText(String.valueOf(amount));

                        calcTotalPrice();
                    }
                }
            });
            // 绑定checkbox事件处理
            holder.checkbox.setTag(position);
            holder.checkbox.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick (View v)
                {
                    int position = (Integer) v.getTag();
                    final CartItem item = mCartItemList.get(position);
                    CheckBox checkBox = (CheckBox) v;
                    // By the time the click listener runs the checkbox has already toggled, so
                    // isChecked is the new state.
                    if (checkBox.isChecked())
                    {
                        if (mEditMode)
                        {
                            mEditSelectedItems.add(item);
                        }
                        else
                        {
                            mPaySelectedItems.add(item);
                        }
                    }
                    else
                    {
                        if (mEditMode)
                        {
                            mEditSelectedItems.remove(item);
                        }
                        else
                        {
                            mPaySelectedItems.remove(item);
                        }
                    }

                    // Runs in edit mode too, where it leaves the total as before since only the
                    // pay set counts.
                    calcTotalPrice();
                    // 改变全选情况
                    checkboxChanged();
                }
            });

            return convertView;
        }

        class ViewHolder
        {
            CheckBox checkbox;
            ImageView imgPic;
            TextView txtName;
            TextView txtDesc;
            TextView txtPrice;
            EditText txtAmount;
            Button btnAdd;
            Button btnMinus;
        }
    }

    /**
     * Fetches product details for the cart items in one request, then fills each item's product on
     * the main thread.
     */
    class LoadCartProductsInfoTask extends AsyncTask<Void, Void, ResponseEntity>
    {
        /**
         * This same list becomes mCartItemList after a successful load, so later removals in the
         * activity act on it.
         */
        List<CartItem> items;

        public LoadCartProductsInfoTask(List<CartItem> items)
        {
            this.items = items;
        }

        @Override protected void onPreExecute ()
        {
            // The loading dialog stays up until onPostExecute, which dismisses it before any other
            // step.
            mLoading.show();
        }

        @Override protected void onPostExecute (ResponseEntity result)
        {
            mLoading.dismiss();
            // Only when the response is accepted is the list replaced; otherwise the list stays
            // empty.
            if (Tools.processNetworkResponse(result))
            {
                // The data object is keyed by product id, one entry per product the server found.
                JSONObject data = result.getDataObject();

                // 使用购物车中的列表作为本地列表
                mCartItemList = items;
                // 没有查询到的商品的项
                List<CartItem> waitForRemoveList = new ArrayList<CartItem>();

                for (CartItem item : mCartItemList)
                {
                    if (data.has(item.getProductId()))
                    {
                        // 填充商品的详细信息
                        ProductEntity entity = ProductEntity.fromJson(Tools.getJsonObject(data, item.getProductId()));
                        // The id is set from the cart item's key so the product always carries the
                        // id used for the lookup.
                        entity.setId(item.getProductId());
                        item.setProduct(entity);
                    }
                    // 删除没有查询到的商品
                    else
                    {
                        // Missing products are collected and removed after the loop, because
                        // removing during the for-each would throw
                        // ConcurrentModificationException; CartManager is not called for them
                        // here.
                        waitForRemoveList.add(item);
                    }
                }

                if (!waitForRemoveList.isEmpty())
                    mCartItemList.removeAll(waitForRemoveList);
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override protected ResponseEntity doInBackground (Void... params)
        {
            // Builds a comma-separated id list; ids "a" and "b" give "a,b," before trimming.
            String goodsIds = "";
            for (CartItem item : items)
            {
                goodsIds += (item.getProductId() + ",");
            }
            // Drops the trailing comma, turning "a,b," into "a,b"; needs at least one item, which
            // onCreate checks.
            goodsIds = goodsIds.substring(0, goodsIds.length() - 1);
            ResponseEntity entity = null;
            try
            {
                entity =
                        RequestHelper
                                .sendRequest("/QuickService/info/goods/goodsAction.do?method=queryGoodsByIds", ParamBuilder.buildParam("ids", goodsIds).toHashMap());
            } catch (Exception e)
            {
                // On any exception the error is logged and null is returned to onPostExecute.
                LogUtil.error("GET_PRODUCTS_INFO_BY_IDS", e);
            }
            return entity;
        }
    }
}
