/*
 * Full-screen popup offering two sort choices, price and sales. A tap highlights the chosen item
 * and its underline in orange and greys the other. It then passes a sort code (1 for price, 2 for
 * sales) and the item's label to the listener, and dismisses itself. The highlight lives in the
 * views, so a reused popup still shows the last pick.
 */
package cy0j.ce.ceclient.ui.product;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import cy0j.ce.ceclient.R;

public class SortPopwin extends PopupWindow implements View.OnClickListener {
    
      /**
       * Called on every selection before dismiss.
       */
      private OnItemSelectedListener mOnSelectedListener;  
      private Context context;  //上下文  
      private View mRootView; 
      private TextView mItemPrice;
      private View mLinePrice;
      
      private TextView mItemSales;
      private View mLineSales;
      
      
      public SortPopwin(Context context,OnItemSelectedListener onSelectedListener) {  
            super(context);  
            this.context = context;  
            this.mOnSelectedListener = onSelectedListener;  
              
            LayoutInflater inflater =  
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
              
            mRootView  = inflater.inflate(R.layout.popwin_sort, null);  
  
            this.setContentView(mRootView);  
            // The popup covers the screen. The 0x55 alpha on black dims the content behind the
            // options.
            this.setWidth(LayoutParams.MATCH_PARENT);  
            this.setHeight(LayoutParams.MATCH_PARENT);  
            // Focusable so the popup takes key input, including back to close it.
            this.setFocusable(true);  
            this.setBackgroundDrawable(new ColorDrawable(0x55000000));  
              
            mItemPrice = (TextView)mRootView.findViewById(R.id.item_price);  
            mLinePrice = mRootView.findViewById(R.id.line_price);
            
            mItemSales = (TextView)mRootView.findViewById(R.id.item_sales);  
            mLineSales = mRootView.findViewById(R.id.line_sales);
            
            
            
            mItemPrice.setOnClickListener(this);  
            mItemSales.setOnClickListener(this); 
            
      }  
      
      public interface OnItemSelectedListener {  
            public void onSelected(int sortType,String text); 
      }  
    
      @Override  
      public void onClick(View v) {  
    	  
          switch (v.getId()) {  
          // The price and sales branches mirror each other and differ only in which item is
          // highlighted and which code is sent.
          case R.id.item_price:  
            mItemPrice.setTextColor(context.getResources().getColor(R.color.orange));
            mLinePrice.setBackgroundColor(context.getResources().getColor(R.color.orange));
            
            mItemSales.setTextColor(context.getResources().getColor(R.color.text_gray));
            mLineSales.setBackgroundColor(context.getResources().getColor(R.color.gray_line));
            
            // The label is passed along so the caller can show it as the sort caption.
            mOnSelectedListener.onSelected(1, mItemPrice.getText().toString());  
            this.dismiss();  
            break;  
          case R.id.item_sales:  
        	mItemPrice.setTextColor(context.getResources().getColor(R.color.text_gray));
            mLinePrice.setBackgroundColor(context.getResources().getColor(R.color.gray_line));
            
            mItemSales.setTextColor(context.getResources().getColor(R.color.orange));
            mLineSales.setBackgroundColor(context.getResources().getColor(R.color.orange));
              
            // Code 2 is also the fragment's default, so picking sales before any other choice
            // causes no reload.
            mOnSelectedListener.onSelected(2, mItemSales.getText().toString());
            this.dismiss();  
            break;  

          default:  
            break;  
          }  
      }  
 }
