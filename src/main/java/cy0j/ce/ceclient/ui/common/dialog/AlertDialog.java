package cy0j.ce.ceclient.ui.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cy0j.ce.ceclient.R;

/**
 * 提示框：一条消息和一个确定按钮。确定时先关闭，再调用onConfirm（可为null）。
 */
public class AlertDialog extends Dialog {

	private String mMessage;
	private View.OnClickListener mOnConfirm;

	public AlertDialog(Context context, String msg, View.OnClickListener onConfirm) {
		super(context, R.style.CommonDialog);
		mMessage = msg;
		mOnConfirm = onConfirm;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pub_dialog_alert);
		((TextView) findViewById(R.id.txt_msg)).setText(mMessage);
		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mOnConfirm != null) {
					mOnConfirm.onClick(v);
				}
			}
		});
	}
}
