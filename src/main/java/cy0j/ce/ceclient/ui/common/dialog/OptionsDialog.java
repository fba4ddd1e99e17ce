package cy0j.ce.ceclient.ui.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cy0j.ce.ceclient.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选项列表框，显示在anchor下方（anchor在屏幕下半部时显示在其上方）。title为null时不显示标题。
 * 选中一项后先关闭，再把选项文字（及其值）交给监听。
 */
public class OptionsDialog extends Dialog {

	private View mAnchor;
	private String mTitle;
	private List<NameValuePair> mItems = new ArrayList<NameValuePair>();
	private OnSelectedListener mOnSelected;
	private OnSelectWithValueListener mOnSelectWithValue;

	public OptionsDialog(Context context, View anchor, String title, int arrayResId, OnSelectedListener listener) {
		this(context, anchor, title, context.getResources().getStringArray(arrayResId), listener);
	}

	public OptionsDialog(Context context, View anchor, String title, String[] items, OnSelectedListener listener) {
		this(context, anchor, title);
		for (String item : items) {
			mItems.add(new NameValuePair(item, item));
		}
		mOnSelected = listener;
	}

	public OptionsDialog(Context context, View anchor, String title, List<NameValuePair> items,
			OnSelectWithValueListener listener) {
		this(context, anchor, title);
		if (items != null) {
			mItems.addAll(items);
		}
		mOnSelectWithValue = listener;
	}

	private OptionsDialog(Context context, View anchor, String title) {
		super(context, R.style.CommonDialog);
		mAnchor = anchor;
		mTitle = title;
		setCanceledOnTouchOutside(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pub_dialog_options);
		if (mTitle == null) {
			findViewById(R.id.textDialogTitle).setVisibility(View.GONE);
			findViewById(R.id.view1).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.textDialogTitle)).setText(mTitle);
		}
		List<String> names = new ArrayList<String>();
		for (NameValuePair p : mItems) {
			names.add(p.getName());
		}
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.pub_dialog_options_item, R.id.text, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NameValuePair p = mItems.get(position);
				dismiss();
				if (mOnSelected != null) {
					mOnSelected.onSelected(p.getName());
				}
				if (mOnSelectWithValue != null) {
					mOnSelectWithValue.onSelected(p.getName(), p.getValue());
				}
			}
		});
		placeNearAnchor();
	}

	private void placeNearAnchor() {
		Window window = getWindow();
		int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = screenWidth * 4 / 5;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (mAnchor != null && mAnchor.getWindowToken() != null) {
			int[] loc = new int[2];
			mAnchor.getLocationOnScreen(loc);
			int anchorBottom = loc[1] + mAnchor.getHeight();
			if (anchorBottom <= screenHeight / 2) {
				lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				lp.y = anchorBottom;
			} else {
				lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				lp.y = Math.max(0, screenHeight - loc[1]);
			}
		}
		window.setAttributes(lp);
	}

	/**
	 * 选项：显示的名称和对应的值
	 */
	public static class NameValuePair {
		private String name;
		private String value;

		public NameValuePair(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}

	public interface OnSelectedListener {
		void onSelected(String text);
	}

	public interface OnSelectWithValueListener {
		void onSelected(String text, String value);
	}
}
