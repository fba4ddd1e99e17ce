/*
 * Shows a checkout screen for the cart items the caller selected, lets the user pick a delivery
 * address and a payment method, and posts the order to the server. The order data arrives as a
 * serialized extra and is filtered into mDataList by fillForm. That list feeds the price total,
 * the ListView adapter and the products JSON sent on submit. Submitting runs SubmitOrderTask,
 * which on success removes the ordered items from the cart and then starts GetOrderDetailTask to
 * load the new order before opening its detail screen. Both tasks share one loading dialog, which
 * stays visible across that chain and is dismissed by whichever step ends it.
 */
package cy0j.ce.ceclient.ui.order;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.cart.CartManager;
import cy0j.ce.ceclient.cart.entites.CartItem;
import cy0j.ce.ceclient.cart.entites.PostOrderEntity;
import cy0j.ce.ceclient.common.network.RequestHelper;
import cy0j.ce.ceclient.common.network.RequestParam;
import cy0j.ce.ceclient.common.network.ResponseEntity;
import cy0j.ce.ceclient.common.network.UrlConstants;
import cy0j.ce.ceclient.common.utils.ImageLoadUtil;
import cy0j.ce.ceclient.common.utils.LogUtil;
import cy0j.ce.ceclient.common.utils.ParamBuilder;
import cy0j.ce.ceclient.common.utils.Tools;
import cy0j.ce.ceclient.db.AddressDB;
import cy0j.ce.ceclient.entites.AddressEntity;
import cy0j.ce.ceclient.entites.OrderDetailEntity;
import cy0j.ce.ceclient.entites.PayMethod;
import cy0j.ce.ceclient.ui.cart.CartActivity;
import cy0j.ce.ceclient.ui.common.ActivityManager;
import cy0j.ce.ceclient.ui.common.BaseActivity;
import cy0j.ce.ceclient.ui.common.dialog.AlertDialog;
import cy0j.ce.ceclient.ui.common.dialog.LoadingDialog;
import cy0j.ce.ceclient.ui.settings.CommonUseAddressActivity;
import cy0j.ce.ceclient.ui.settings.PayMethodActivity;
import cy0j.ce.ceclient.user.session.CurrentUserManager;
import cy0j.ce.ceclient.user.session.UserInfo;
import cy0j.ce.ceclient.userprofiles.UserProfileManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks for the back, submit, address and pay-method views registered in
 * onCreate.
 */
public class OrderSubmitActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Server error codes matched against result.getErrorCode() in SubmitOrderTask.onPostExecute to
	 * choose which dialog to show; any other code falls through to a toast.
	 */
	private static final String ERROR_CODE_LOW_ORDER_PRICE="order_price_error";
	private static final String ERROR_CODE_STORE_OUT_OF_AREA="store_outof_area";
	private static final String ERROR_CODE_NO_MERCHANT="no_merchant";
    private static final String ERROR_CODE_NO_EXPRESS = "no_express";
    /**
     * Request codes that tell the two selection screens apart in onActivityResult, so they only
     * need to differ from each other.
     */
    private static final int REQ_CODE_SELECT_ADDRESS = 200;

	private static final int REQ_CODE_SELECT_PAY_METHOD=100;
	/**
	 * Extra key under which the caller puts a PostOrderEntity; onCreate reads it and fillForm uses
	 * it directly.
	 */
	public static final String INTENT_KEY_ORDER_INFO = "order_info";
	
	private PostOrderEntity mPostOrderInfo;
	
	private LoadingDialog mLoading;
	private UserInfo mCurrUser;
	
	private TextView mTxtAddress;
	private TextView mTxtPhone;
	private TextView mTxtPayMethod;
	private ListView mListView;
	private TextView mTxtTotalPrice;
	
	private AddressEntity mAddress;
	private PayMethod mPayMethod;
	/**
	 * Items actually being ordered, the subset of the cart chosen in fillForm; the adapter,
	 * calcTotalPrice and getProductsJson all read this list, so it must be filled before any of
	 * them runs.
	 */
	private List<CartItem> mDataList=new ArrayList<CartItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_submit);
		
		mPostOrderInfo=(PostOrderEntity) getIntent().getSerializableExtra(INTENT_KEY_ORDER_INFO);
		
		mLoading=new LoadingDialog(this);
		mCurrUser=CurrentUserManager.getCurrentUser();
		
		mTxtAddress=(TextView) findViewById(R.id.txt_address);
		mTxtPhone=(TextView) findViewById(R.id.txt_phone);
		mTxtPayMethod=(TextView) findViewById(R.id.txt_pay_method);
		mListView=(ListView) findViewById(R.id.listview);
		mTxtTotalPrice=(TextView) findViewById(R.id.txt_total_price);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.layout_pay_method).setOnClickListener(this);
		findViewById(R.id.layout_address).setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);
		
		// Runs last because it writes into the views looked up above.
		fillForm();
	}

	private void fillForm(){
		mPayMethod=UserProfileManager.getDefaultPayMethod(mCurrUser.getUserId());
		// Keeps a cart item only if its product id is among the selected ids, in cart order; e.g.
		// cart A, B, C with selected ids {C, A} gives A, C.
		for(CartItem item:mPostOrderInfo.getCartItems()){
			if(mPostOrderInfo.getSelectedProductIds().contains(item.getProductId())){
				mDataList.add(item);
			}
		}
		mTxtPayMethod.setText(mPayMethod.getName());
		// The total is computed after the list is filled, and the adapter is set afterwards, so
		// both show the same items.
		mTxtTotalPrice.setText(calcTotalPrice());
		mListView.setAdapter(new ListAdapter());
		
		// Starts with the stored default address; a null result clears the address fields and
		// leaves mAddress null, so checkForm blocks submit until one is picked.
		setAddress(AddressDB.selectDefaultAddress());	
		
		// The store row is shown only when the order targets a specific store, the same condition
		// under which doInBackground sends specified_store_id.
		if(mPostOrderInfo.getSpecifiedStore()!=null){
		    findViewById(R.id.layout_store_info).setVisibility(View.VISIBLE);
		    ((TextView)findViewById(R.id.txt_store_name)).setText(mPostOrderInfo.getSpecifiedStore().getName());
		}
	}
	
	/**
	 * Sums price times amount over mDataList with BigDecimal values built from each number's
	 * string form, so decimal prices add without binary rounding; e.g. price 2.5 with amount 3 and
	 * price 1.2 with amount 2 give 7.5 + 2.4 = "9.9". An empty list returns "0.0".
	 */
	private String calcTotalPrice(){
		BigDecimal totalPrice=new BigDecimal("0.0");
		for(CartItem item:mDataList){
			BigDecimal unitPrice=new BigDecimal(String.valueOf(item.getProduct().getPrice()));
			BigDecimal amount=new BigDecimal(String.valueOf(item.getAmount()));
			BigDecimal subtotal=unitPrice.multiply(amount);
			
			totalPrice=totalPrice.add(subtotal);
		}
		
		return totalPrice.toString();
	}
	
	/**
	 * Keeps mAddress and the two address text views in step; passing null clears all three.
	 */
	private void setAddress(AddressEntity address){
		if(address!=null){
			mAddress=address;
			mTxtAddress.setText(address.getFullAddress());
			mTxtPhone.setText(address.getPhone());
		}
		else{
			mAddress=null;
			mTxtAddress.setText("");
			mTxtPhone.setText("");
		}
	}
	
	/**
	 * Returns false and shows a toast when no address is chosen, which is the only condition
	 * checked.
	 */
	private boolean checkForm(){
		boolean result=true;
		
		if(mAddress==null){
			Tools.showToast("请选择收货地址");
			result=false;
		}
		
		return result;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_submit:
			// A failed check leaves the screen as is, so nothing is sent until an address exists.
			if (checkForm()){
				new SubmitOrderTask().execute();
			}
			break;
			
		case R.id.layout_address:
		    Intent addressIntent=new Intent(this, CommonUseAddressActivity.class);
		    // Passes the current address, possibly null, so the picker can mark it; its result
		    // comes back under REQ_CODE_SELECT_ADDRESS.
		    addressIntent.putExtra("selected_address", mAddress);
		    startActivityForResult(addressIntent, REQ_CODE_SELECT_ADDRESS);
		    break;
		case R.id.layout_pay_method:
			Intent intent=new Intent(this, PayMethodActivity.class);
			// Opens the pay method list in selection mode with the current choice; the result is
			// read from the "pay_method" extra.
			intent.putExtra("is_selection_mode", true);
			intent.putExtra("selected_paymethod", mPayMethod);
			startActivityForResult(intent, REQ_CODE_SELECT_PAY_METHOD);
			
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK results change state; a cancelled picker leaves the current pay method
		// and address untouched.
		if(requestCode==REQ_CODE_SELECT_PAY_METHOD && resultCode==RESULT_OK){
			mPayMethod=(PayMethod) data.getSerializableExtra("pay_method");
			mTxtPayMethod.setText(mPayMethod.getName());
		}
		
		if(requestCode == REQ_CODE_SELECT_ADDRESS && resultCode == RESULT_OK){
		    // The address picker returns its choice in the "entity" extra; routing it through
		    // setAddress keeps the text views in sync.
		    setAddress((AddressEntity) data.getSerializableExtra("entity"));
		}
		
		
	}
	
	/**
	 * Read-only adapter over mDataList; item ids are simply positions, and the list is only added
	 * to in fillForm.
	 */
	class ListAdapter extends BaseAdapter{
		class ViewHolder{
			ImageView imgPic;
			TextView txtName;
			TextView txtDesc;
			TextView txtPrice;
			TextView txtAmount;
		}
		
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
			CartItem entity=mDataList.get(position);
			ViewHolder holder=null;
			
			// Inflates and caches the child views only for a new row; recycled rows reuse the
			// ViewHolder stored in the tag, so every field below is set on each call to overwrite
			// the previous item's values.
			if(convertView==null){
				convertView=LayoutInflater.from(getApplicationContext()).inflate(R.layout.order_submit_list_item, null);
			
				holder=new ViewHolder();
				holder.imgPic=(ImageView) convertView.findViewById(R.id.img_pic);
				holder.txtName=(TextView) convertView.findViewById(R.id.txt_name);
				holder.txtDesc=(TextView) convertView.findViewById(R.id.txt_desc);
				holder.txtPrice=(TextView) convertView.findViewById(R.id.txt_price);
				holder.txtAmount=(TextView) convertView.findViewById(R.id.txt_amount);
				
				convertView.setTag(holder);
			}
			else{
				holder=(ViewHolder) convertView.getTag();
			}
			
			holder.txtName.setText(entity.getProduct().getName());
			holder.txtDesc.setText(entity.getProduct().getDesc());
			holder.txtPrice.setText(String.valueOf(entity.getProduct().getPrice()));
			ImageLoadUtil.displayRoundCornerImage(UrlConstants.getImageThumbUrl(entity.getProduct().getPicId()), holder.imgPic);
			holder.txtAmount.setText(String.valueOf(entity.getAmount()));
			
			return convertView;
		}
	}
	

	/**
	 * Posts the order in the background; the loading dialog shown in onPreExecute is dismissed
	 * here only on failure, and on success stays up until GetOrderDetailTask finishes.
	 */
	class SubmitOrderTask extends AsyncTask<Void, Void, ResponseEntity> {
		@Override
		protected void onPreExecute() {
			mLoading.show();
		}

		@Override
		protected ResponseEntity doInBackground(Void... params) {
			// Any exception while building or sending the request is logged and leaves resp null,
			// which onPostExecute reports as a network error.
			ResponseEntity resp = null;

			try {
			    RequestParam param=ParamBuilder.buildParam();
			    if(mPostOrderInfo.getSpecifiedStore()!=null){
			        param.append("specified_store_id", mPostOrderInfo.getSpecifiedStore().getId());
			    }
			    // Products go as one JSON array string built from mDataList, not from every cart
			    // item.
			    param.append("products", getProductsJson().toString());
			    param.append("address_id", mAddress.getId());
			    param.append("pay_method", String.valueOf(mPayMethod.getId()));
			    
				resp = RequestHelper.sendRequest("/QuickService/rest/order/orderAction.do?method=order",
				        param.toHashMap());
			} catch (Exception e) {
				LogUtil.error("SubmitOrderTask", e);
			}

			return resp;
		}
		
		@Override
		protected void onPostExecute(ResponseEntity result) {
			if (result == null) {
				Tools.showNetworkError();
				mLoading.dismiss();
			}else{
				if(result.isSuccess()){
					// Ordered products leave the cart before the response data is read, so they
					// are removed even if the detail lookup later fails.
					for (String proId : mPostOrderInfo.getSelectedProductIds()) {
						CartManager.removeItem(proId);
					}

					JSONObject data=result.getDataObject();
					final String orderId=Tools.getJsonString(data, "orderId");
					boolean isOfflineOrder=Tools.getJsonBoolean(data, "isOfflineOrder");
					
					// Ordinary orders go straight to the detail lookup. Offline orders first show
					// an explanatory dialog and fetch details only when the user taps its button,
					// with the loading dialog still shown.
					if(!isOfflineOrder){
					    Tools.showToast("订单提交成功");
						new GetOrderDetailTask().execute(orderId);
					}
					else {
					    AlertDialog dialog=new AlertDialog(OrderSubmitActivity.this,
                                "订单提交成功。您选择的商品需要从多个商家采购，送货时间可能稍长，我们的客服会很快与您电话联系。",
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        new GetOrderDetailTask().execute(orderId);
                                    }
                                });
					    dialog.show();
					}
				}
				else{
				    // Every failure path dismisses the loading dialog before showing its message.
				    mLoading.dismiss();
					String errorCode=result.getErrorCode();
					if(errorCode!=null && ERROR_CODE_STORE_OUT_OF_AREA.equals(errorCode)){
					    new AlertDialog(OrderSubmitActivity.this, "您的收货地址不在该商家派送范围内", null).show();
					}
					else if(errorCode!=null && ERROR_CODE_LOW_ORDER_PRICE.equals(errorCode)){
					    new AlertDialog(OrderSubmitActivity.this, result.getErrorMessage(), null).show();
					}
					else if(errorCode!=null && ERROR_CODE_NO_MERCHANT.equals(errorCode)){
					    // No merchant or no courier for the address closes this screen once the
					    // dialog is acknowledged. The out-of-area and low-price dialogs pass no
					    // listener and leave the user on the screen.
					    new AlertDialog(OrderSubmitActivity.this, "非常抱歉，您指定的收货地址暂无提供服务的商家。", new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        }).show();
					}
					else if(errorCode!=null && ERROR_CODE_NO_EXPRESS.equals(errorCode)){
					    new AlertDialog(OrderSubmitActivity.this, "非常抱歉，您指定的收货地址暂无提供服务的快递员。", new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                finish();

                            }
                        }).show();
					}else{
						// Unrecognised or null codes fall back to the generic error message, shown
						// as a toast.
						Tools.showToast(Tools.getErrorMessage(result));
					}
				}
			}
		}
		
		/**
		 * One object per item with keys id and amount, in mDataList order; declared to throw
		 * JSONException, which doInBackground catches like any other failure.
		 */
		private JSONArray getProductsJson() throws JSONException{
			JSONArray json = new JSONArray();

			for (CartItem item : mDataList) {
				JSONObject productObj = new JSONObject();
				productObj.put("id", item.getProduct().getId());
				productObj.put("amount", item.getAmount());

				json.put(productObj);
			}
			
			return json;
		}
	}
	
	/**
	 * Loads the detail of the order just placed, whose id is params[0]; this is the final step of
	 * the submit chain.
	 */
	class GetOrderDetailTask extends AsyncTask<String, Void, ResponseEntity> {
		
		@Override
		protected ResponseEntity doInBackground(String... params) {
			ResponseEntity resp = null;

			try {
				resp = RequestHelper.sendRequest("/QuickService/rest/order/orderAction.do?method=queryOrderDetail",
						ParamBuilder.buildParam("id", params[0]).toHashMap());

			} catch (Exception e) {
				LogUtil.error("GetOrderDetailTask", e);
			}

			return resp;
		}

		@Override
		protected void onPostExecute(ResponseEntity result) {
			// Dismissed before the result is checked, so the dialog closes on both success and
			// failure.
			mLoading.dismiss();
			
			if(Tools.processNetworkResponse(result)){
				OrderDetailEntity entity = OrderDetailEntity.fromDetailJson(result.getDataObject());

				Intent intent = new Intent(OrderSubmitActivity.this, UnfinishedOrderDetailActivity.class);
				intent.putExtra("order_detail", entity);
				startActivity(intent);

				// Closes the cart screen tracked by ActivityManager, then this screen, leaving the
				// detail screen opened above.
				ActivityManager.getInstance().closeActivity(CartActivity.class);
				finish();
			}
		}
	}
}
