package cy0j.ce.ceclient.ui.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cy0j.ce.ceclient.R;

/**
 * 确认框：消息加确定、取消两个按钮。按下任一按钮先关闭，再调用对应的监听（可为null）。
 */
public class ConfirmDialog extends Dialog {

	private String mMessage;
	private View.OnClickListener mOnOk;
	private View.OnClickListener mOnCancel;

	public ConfirmDialog(Context context, String msg, View.OnClickListener ok, View.OnClickListener cancel) {
		super(context, R.style.CommonDialog);
		mMessage = msg;
		mOnOk = ok;
		mOnCancel = cancel;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pub_dialog_confirm);
		((TextView) findViewById(R.id.txt_msg)).setText(mMessage);
		findViewById(R.id.btn_confirm).setOnClickListener(new CloseThen(mOnOk));
		findViewById(R.id.btn_cancel).setOnClickListener(new CloseThen(mOnCancel));
	}

	private class CloseThen implements View.OnClickListener {
		private View.OnClickListener mListener;

		CloseThen(View.OnClickListener listener) {
			mListener = listener;
		}

		@Override
		public void onClick(View v) {
			dismiss();
			if (mListener != null) {
				mListener.onClick(v);
			}
		}
	}
}
