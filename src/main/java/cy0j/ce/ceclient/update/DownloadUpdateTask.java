/*
 * Downloads the update package to external storage on a background thread while driving the
 * progress widgets owned by UpdateActivity. DownloadUtil reports through sendProgress: a
 * "fileSize" message sets the bar's maximum, and "progress" messages are published to the UI
 * thread as a byte count and percentage. The update button doubles as the cancel button, tagged 1
 * while downloading and 0 afterwards. The result code is 1 for a finished download, 0 for a
 * cancelled one and -1 for a failure.
 */
package cy0j.ce.ceclient.update;

import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cy0j.ce.ceclient.application.PropertiesUtil;
import cy0j.ce.ceclient.common.network.DownloadUtil;
import cy0j.ce.ceclient.ui.settings.UpdateActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class DownloadUpdateTask extends AsyncTask<Void, Integer, Integer>
		implements DownloadUtil.DownloadListener {
	private UpdateActivity activity;
	private ProgressBar progress;
	private TextView txtPercent;
	private View progressView;
	private Button btnUpdate;
	private String fileSavePath;
	/**
	 * Shared with DownloadUtil so that cancelUpdate can tell the running download to stop.
	 */
	private DownloadUtil.CancelLock cancelLock = new DownloadUtil.CancelLock();

	public DownloadUpdateTask(UpdateActivity act, ProgressBar progress,
			TextView txtPercent, View progressView, Button btnUpdate) {
		this.activity = act;
		this.progress = progress;
		this.txtPercent = txtPercent;
		this.progressView = progressView;
		this.btnUpdate = btnUpdate;
	}

	@Override
	protected void onPreExecute() {
		progressView.setVisibility(View.VISIBLE);
		btnUpdate.setText("取消");
		btnUpdate.setTag(1);
		progress.setProgress(0);
		txtPercent.setText("0%");
	}

	@Override
	protected Integer doInBackground(Void... params) {
		String fileSavePathDir = Environment.getExternalStorageDirectory()
				+ "/paopaotui/update";
		File saveFileDir = new File(fileSavePathDir);
		if (!saveFileDir.exists()) {
			saveFileDir.mkdirs();
		}
		// Assigned on the worker thread, so getDownloadedFilePath returns null until
		// doInBackground reaches this point.
		fileSavePath = fileSavePathDir + "/CEClient.apk";

		String urlPath = PropertiesUtil.getAppServerUrl()
				+ "/QuickService/platform/client/version.do?"
				+ "method=downloadNew" + "&clientType=customer";
		DownloadUtil download = new DownloadUtil(this, cancelLock);
		// Remains -1 when either exception is caught, which onPostExecute reports with a network
		// toast.
		int fileSaveStatus = -1;
		try {
			download.downloadFile(urlPath, fileSavePathDir,
					"CEClient.apk", null);
			if (!download.isCanceled()) {
				fileSaveStatus = 1;
			} else {
				fileSaveStatus = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DownloadUtil.DownloadException e) {
			e.printStackTrace();
		}
		return fileSaveStatus;
	}

	public String getDownloadedFilePath() {
		return this.fileSavePath;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		int downloadedSize = values[0];
		progress.setProgress(downloadedSize);
		// Example: 512 bytes received against a maximum of 2048 gives 25.0, shown as "25%".
		float percent = downloadedSize * 100.0F / progress.getMax();
		DecimalFormat df = new DecimalFormat("#0");
		txtPercent.setText(df.format(percent) + "%");
	}

	@Override
	protected void onPostExecute(Integer result) {
		progressView.setVisibility(View.GONE);
		btnUpdate.setText("开始更新");
		btnUpdate.setTag(0);
		// Only a result of 1 counts as success; a cancel (0) ends quietly, without a toast.
		activity.onDownloadFinished(result == 1);

		if (result == -1) {
			Toast.makeText(activity, "下载安装文件失败，请检查您的网络连接",
					Toast.LENGTH_SHORT).show();
		}
	}

	public void cancelUpdate() {
		cancelLock.setCancelFlag(true);
		// The shared flag is set first so the download loop can stop, then the task is cancelled
		// with an interrupt.
		this.cancel(true);
	}

	@Override
	public void sendProgress(Object... values) {
		// values[0] is the message key and values[1] an Integer; any other key is ignored.
		String key = (String) values[0];
		int value = (Integer) values[1];
		if ("fileSize".equals(key)) {
			this.progress.setMax(value);
		} else if ("progress".equals(key)) {
			this.publishProgress(value);
		}
	}

}
