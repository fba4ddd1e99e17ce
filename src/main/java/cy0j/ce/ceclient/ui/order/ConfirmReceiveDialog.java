/*
 * Renders the text given at construction as a QR code when the dialog is created and shows it in
 * the layout's image view. The side is 240 dp, converted to pixels for the screen density. If
 * encoding fails the error is logged and a null bitmap is set, leaving the image empty.
 */
package cy0j.ce.ceclient.ui.order;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 确认收货：把（已加密的）订单确认文字显示为二维码，供快递员扫描。
 */
public class ConfirmReceiveDialog extends Dialog {

	/** 二维码边长（dp） */
	private static final int QR_SIZE_DP = 240;

	/**
	 * Set once in the constructor and read in onCreate to build the code.
	 */
	private String mText;

	public ConfirmReceiveDialog(Context context, String text) {
		super(context, R.style.CommonDialog);
		mText = text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_confirm_receive);
		// Converts dp to pixels: at density 1.5, 240 dp gives 360 px; the cast drops any fraction.
		int size = (int) (QR_SIZE_DP * getContext().getResources().getDisplayMetrics().density);
		((ImageView) findViewById(R.id.img)).setImageBitmap(createQrCode(mText, size));
	}

	private static Bitmap createQrCode(String text, int size) {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		// Encodes the text as UTF-8 bytes so non-Latin characters survive scanning.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// A quiet zone of one module instead of the library's wider default, so the code fills
		// more of the bitmap.
		hints.put(EncodeHintType.MARGIN, 1);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
			// The matrix size is read back rather than reusing size, because the writer can return
			// a larger matrix when size is below the code's own width.
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Row-major layout: with width 360, the module at (2, 1) goes to index 1 * 360
					// + 2 = 362.
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (WriterException e) {
			LogUtil.error("ConfirmReceiveDialog", e);
			// A null bitmap leaves the image view empty instead of failing the dialog.
			return null;
		} catch (IllegalArgumentException e) {
			// e.g. empty text
			LogUtil.error("ConfirmReceiveDialog", e);
			return null;
		}
	}
}
