/*
 * Sets up the shared Universal Image Loader once and keeps two display presets, rounded corners
 * and circle, that share the same placeholder and caching settings. initialize must run before
 * either display method, because the presets are null until then and the loader singleton must be
 * initialized before use.
 */
package cy0j.ce.ceclient.common.utils;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.application.GlobalVars;

/**
 * 网络图片加载（Universal Image Loader），图片缓存在内存和磁盘中。
 */
public class ImageLoadUtil {

	private static DisplayImageOptions sRoundCornerOptions;

	private static DisplayImageOptions sCircleOptions;

	/**
	 * 在 GlobalVars.init 之后调用一次
	 */
	public static void initialize() {
		// Three loader threads, one in-memory copy per image URL, and a disk cache of 20*1024*1024
		// bytes.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(GlobalVars.getContext())
				.threadPoolSize(3)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheSize(20 * 1024 * 1024)
				.build();
		ImageLoader.getInstance().init(config);

		// 5 dp in pixels, e.g. density 3.0 gives a 15 px radius; the cast drops any fraction.
		int radius = (int) (GlobalVars.getDensity() * 5);
		sRoundCornerOptions = baseOptions().displayer(new RoundedBitmapDisplayer(radius)).build();
		sCircleOptions = baseOptions().displayer(new CircleBitmapDisplayer()).build();
	}

	/**
	 * Returns a new Builder on each call, so the two presets do not share a displayer.
	 */
	private static DisplayImageOptions.Builder baseOptions() {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_img)
				.showImageForEmptyUri(R.drawable.default_img)
				.showImageOnFail(R.drawable.default_img)
				.cacheInMemory(true)
				.cacheOnDisk(true);
	}

	/**
	 * 圆角显示
	 */
	public static void displayRoundCornerImage(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView, sRoundCornerOptions);
	}

	/**
	 * 圆形显示（头像）
	 */
	public static void displayCircleImage(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView, sCircleOptions);
	}

}
