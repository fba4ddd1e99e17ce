/*
 * Shows the products of one order, with its order number and total price above them, in a
 * scrolling or non-scrolling layout chosen at construction. The product list is taken from the
 * order when the fragment is built and is read directly by the inner ListAdapter. A fragment made
 * with the no-argument constructor has no order, so onViewCreated stops before binding anything.
 */
package cy0j.ce.ceclient.ui.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.network.UrlConstants;
import cy0j.ce.ceclient.common.utils.ImageLoadUtil;
import cy0j.ce.ceclient.entites.OrderDetailEntity;
import cy0j.ce.ceclient.entites.OrderItemEntity.OrderProduct;

import java.util.List;

public class OrderProductListFragment extends Fragment {
	private OrderDetailEntity mOrderDetailEntity;
	private ListView mListView;
	private List<OrderProduct> mProductList;
	/**
	 * Chooses between the scrolling and the no-scroll layout in onCreateView.
	 */
	private boolean mListScroll;

	/**
	 * Android rebuilds a fragment through this constructor when its activity is recreated. Such a
	 * fragment has no order and shows nothing; the activity replaces it with one that has.
	 */
	public OrderProductListFragment() {
	}

	/**
	 * The product list is read right away, so orderDetail must not be null.
	 */
	public OrderProductListFragment(OrderDetailEntity orderDetail, boolean listScroll) {
		mOrderDetailEntity = orderDetail;
		mProductList = mOrderDetailEntity.getProductList();
		mListScroll = listScroll;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(mListScroll?R.layout.order_products_fragment:R.layout.order_products_fragment_noscroll, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Leaves the inflated layout unfilled and without an adapter when no order was supplied.
		if (mOrderDetailEntity == null)
			return;
		((TextView) view.findViewById(R.id.txt_order_no)).setText(mOrderDetailEntity.getOrderNo());
		((TextView) view.findViewById(R.id.txt_total_price)).setText(mOrderDetailEntity.getOrderPrice());
		mListView = (ListView) view.findViewById(R.id.listview);
		// The adapter has no copy of its own; it reads mProductList for each count and row.
		mListView.setAdapter(new ListAdapter());
	}
	
	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mProductList.size();
		}

		@Override
		public Object getItem(int position) {
			return mProductList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final OrderProduct product = mProductList.get(position);

			ViewHolder vh = null;
			// The first inflation stores the looked-up views in a holder, and recycled views reuse
			// it.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.order_detail_product_listitem, null);
				vh = new ViewHolder();
				vh.imgPic = (ImageView) convertView.findViewById(R.id.img_pic);
				vh.txtTotalPrice = (TextView) convertView.findViewById(R.id.txt_price);
				vh.txtUnitPrice = (TextView) convertView.findViewById(R.id.txt_unit_price);
				vh.txtAmount = (TextView) convertView.findViewById(R.id.txt_amount);
				vh.txtProductName = (TextView) convertView.findViewById(R.id.txt_name);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// Every field is set on each bind so a recycled row shows none of the previous
			// product's data.
			ImageLoadUtil.displayRoundCornerImage(
					UrlConstants.getImageThumbUrl(product.getPicId()), vh.imgPic);
			vh.txtAmount.setText(String.valueOf(product.getAmount()));
			vh.txtProductName.setText(product.getProductName());
			vh.txtTotalPrice.setText(product.getTotalPrice());
			vh.txtUnitPrice.setText(product.getUnitPrice());
			return convertView;
		}

		class ViewHolder {
			TextView txtProductName;
			TextView txtAmount;
			TextView txtUnitPrice;
			TextView txtTotalPrice;
			ImageView imgPic;
		}
	}
}
