/*
 * Works on a single bitmap, mBitmap: onCreate decodes it, each rotation replaces it, and save
 * reads its current size, so the saved crop includes every rotation made. If decoding fails the
 * activity finishes before any click listener is attached, so onClick and save only ever run with
 * a non-null mBitmap. The source file is overwritten in place, and the same path is handed back to
 * the caller.
 */
package cy0j.ce.ceclient.common.imgcrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.common.utils.LogUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片裁剪。Intent参数：image-path（图片文件路径）、aspectX/aspectY（裁剪宽高比，缺省时不限）、
 * scale（为true时把结果缩小到不超过MAX_OUTPUT_SIZE像素见方）。可左右旋转90度；保存时按宽高比截取
 * 图片中央部分，以JPEG写回image-path，返回RESULT_OK并在结果Intent中带回image-path；放弃返回RESULT_CANCELED。
 */
public class CropImage extends Activity implements View.OnClickListener {

	private static final String IMAGE_PATH = "image-path";
	/** 读入图片时的最大边长，避免内存不足 */
	private static final int MAX_DECODE_SIZE = 1024;
	/**
	 * Longest side of the saved image when scale is true; crops already smaller than this keep
	 * their size.
	 */
	private static final int MAX_OUTPUT_SIZE = 480;

	private String mImagePath;
	private int mAspectX;
	private int mAspectY;
	private boolean mScale;
	private Bitmap mBitmap;
	private ImageView mImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);
		Intent intent = getIntent();
		mImagePath = intent.getStringExtra(IMAGE_PATH);
		// 0 means no ratio was given; save then keeps the whole image.
		mAspectX = intent.getIntExtra("aspectX", 0);
		mAspectY = intent.getIntExtra("aspectY", 0);
		mScale = intent.getBooleanExtra("scale", false);

		// A missing path and an unreadable file are handled the same way.
		mBitmap = mImagePath == null ? null : decode(mImagePath);
		if (mBitmap == null) {
			Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mImageView = (ImageView) findViewById(R.id.image);
		mImageView.setImageBitmap(mBitmap);
		findViewById(R.id.rotateLeft).setOnClickListener(this);
		findViewById(R.id.rotateRight).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.discard).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rotateLeft:
			rotate(-90);
			break;
		case R.id.rotateRight:
			rotate(90);
			break;
		case R.id.save:
			save();
			break;
		case R.id.discard:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	private static Bitmap decode(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the sample until both sides fit within MAX_DECODE_SIZE; e.g. a 4000x3000 image
		// gives 4000/2=2000, then 4000/4=1000, which fits, so the sample is 4 and the decoded
		// image is about 1000x750.
		while (opts.outWidth / sample > MAX_DECODE_SIZE || opts.outHeight / sample > MAX_DECODE_SIZE) {
			sample *= 2;
		}
		// A fresh Options clears inJustDecodeBounds, so this second pass returns pixels.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	private void rotate(int degrees) {
		Matrix m = new Matrix();
		m.postRotate(degrees);
		// A turn of plus or minus 90 degrees swaps width and height, so a later save computes the
		// crop from the rotated size.
		mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);
		mImageView.setImageBitmap(mBitmap);
	}

	private void save() {
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		int cropW = w;
		int cropH = h;
		// Example: a 1000x750 image with ratio 1:1 gives 1000*1 > 750*1, so cropW becomes 750*1/1
		// = 750 and the crop is 750x750 starting at x=125. The long products keep the comparison
		// from overflowing int.
		if (mAspectX > 0 && mAspectY > 0) {
			// The largest centred rectangle of the asked ratio.
			if ((long) w * mAspectY > (long) h * mAspectX) {
				// Integer division rounds down, so the crop never comes out larger than the image.
				cropW = h * mAspectX / mAspectY;
			} else {
				cropH = w * mAspectY / mAspectX;
			}
		}
		Matrix m = new Matrix();
		int longest = Math.max(cropW, cropH);
		// e.g. a 750x750 crop with scale on gives f = 480/750 = 0.64, so about 480x480 is written.
		if (mScale && longest > MAX_OUTPUT_SIZE) {
			float f = (float) MAX_OUTPUT_SIZE / longest;
			m.postScale(f, f);
		}
		// The offsets centre the crop, and the scale matrix is applied while cutting, so no second
		// bitmap pass is needed.
		Bitmap cropped = Bitmap.createBitmap(mBitmap, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH, m, true);
		OutputStream out = null;
		try {
			out = new FileOutputStream(mImagePath);
			// Writes over the source file, so the uncropped image is no longer on disk after a
			// successful save.
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			LogUtil.error("CropImage", e);
			Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
			// On a write failure the activity stays open, so the user can try again or discard.
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LogUtil.error("CropImage", e);
				}
			}
		}
		Intent data = new Intent();
		data.putExtra(IMAGE_PATH, mImagePath);
		setResult(RESULT_OK, data);
		finish();
	}
}
