/*
 * Re-encodes an image file as JPEG and returns the path that holds the usable image, so callers
 * can go on with the original when compression fails.
 */
package cy0j.ce.ceclient.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtil {

	/**
	 * 把图片以 JPEG 格式压缩保存到 destPath。
	 * 
	 * @param quality 0-100
	 * @return 压缩后的文件路径；图片无法读取或写入失败时返回原文件路径
	 */
	public static String compressImage(String srcPath, String destPath, int quality) {
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
		if (bitmap == null) {
			LogUtil.error("ImageUtil", "cannot decode " + srcPath);
			return srcPath;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(destPath);
			// compress returns false when encoding fails; the partly written destPath file is left
			// in place.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
				return srcPath;
			}
			return destPath;
		} catch (IOException e) {
			LogUtil.error("ImageUtil", e);
			return srcPath;
		} finally {
			// Recycled in finally, so once decoding has succeeded the full-size bitmap's pixels
			// are freed on every path.
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LogUtil.error("ImageUtil", e);
				}
			}
		}
	}

}
