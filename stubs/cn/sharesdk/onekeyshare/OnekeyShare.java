// Stand-in for ShareSDK's OnekeyShare: collects a share and hands it to Android's own share sheet.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.sharesdk.framework.ShareSDK;

import java.io.File;

public class OnekeyShare {

	private String mTitle;
	private String mText;
	private String mImagePath;
	private String mUrl;
	private int mNotificationIcon;
	/** Also the share sheet's title. */
	private String mNotificationTitle;
	/** The share sheet never signs in to a platform, so this changes nothing in show(). */
	private boolean mSsoDisabled;

	public void disableSSOWhenAuthorize() {
		mSsoDisabled = true;
	}

	public void setNotification(int icon, String title) {
		mNotificationIcon = icon;
		mNotificationTitle = title;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setText(String text) {
		mText = text;
	}

	/** Local image file to attach. */
	public void setImagePath(String imagePath) {
		mImagePath = imagePath;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	/**
	 * Starts an ACTION_SEND chooser: subject = title, text = text and url separated by a space,
	 * the image as a file stream when set.
	 */
	public void show(Context context) {
		if (!ShareSDK.isInitialized()) {
			Log.w("OnekeyShare", "ShareSDK.initSDK was not called before show");
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		if (mTitle != null) {
			send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
		}
		String text = mText == null ? "" : mText;
		if (!TextUtils.isEmpty(mUrl)) {
			text = text.length() == 0 ? mUrl : text + " " + mUrl;
		}
		send.putExtra(Intent.EXTRA_TEXT, text);
		if (!TextUtils.isEmpty(mImagePath)) {
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mImagePath)));
			send.setType("image/*");
		} else {
			send.setType("text/plain");
		}
		Intent chooser = Intent.createChooser(send, mNotificationTitle);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
