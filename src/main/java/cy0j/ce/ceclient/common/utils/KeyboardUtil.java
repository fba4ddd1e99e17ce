/*
 * Asks the input method to show the soft keyboard for a view; SHOW_IMPLICIT makes it a non-forced
 * request, and nothing happens if the service is missing.
 */
package cy0j.ce.ceclient.common.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

	/**
	 * 为 view 弹出软键盘
	 */
	public static void showKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

}
