/*
 * Shows the version name and description taken from a JSON string in the "version_info" extra. The
 * update button starts a DownloadUpdateTask, which is handed the progress views and the button.
 * updateTask is non-null from the start of a download until onDownloadFinished or a confirmed exit
 * clears it. The back key, the back button and a tagged update button all go through
 * closeActivity, which asks for confirmation only while that reference is set. A successful
 * download is opened with the package installer intent.
 */
package cy0j.ce.ceclient.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cy0j.ce.ceclient.R;
import cy0j.ce.ceclient.ui.common.BaseActivity;
import cy0j.ce.ceclient.ui.common.dialog.ConfirmDialog;
import cy0j.ce.ceclient.update.DownloadUpdateTask;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载更新
 */
public class UpdateActivity extends BaseActivity {

	private ProgressBar progressBar;
	private TextView txtPercent;
	private TextView txtVersionName;
	private TextView txtContent;
	private View layoutProgressInfo;
	private Button btnUpdate;

	/**
	 * Null when no download is tracked; closeActivity relies on this to decide whether leaving
	 * needs confirmation.
	 */
	private DownloadUpdateTask updateTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		// 初始化组件
		initComponent();
	}

	protected void initComponent() {
		btnUpdate = (Button) findViewById(R.id.btn_update);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		txtPercent = (TextView) findViewById(R.id.txtPercent);
		txtContent = (TextView) findViewById(R.id.txtContent);
		txtVersionName = (TextView) findViewById(R.id.txtVersionName);
		layoutProgressInfo = findViewById(R.id.layout_progress);

		String versionInfoStr = getIntent().getStringExtra("version_info");
		// If the string is not valid JSON or lacks a key, the JSONException is printed and any
		// field not yet set keeps its layout text.
		try {
			JSONObject versionInfo = new JSONObject(versionInfoStr);
			txtVersionName.setText(versionInfo.getString("versionName"));
			txtContent.setText(versionInfo.getString("versionDesc"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});
		
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An Integer tag of 1 makes the button close the screen instead of downloading;
				// this class never sets that tag, but the button is passed to DownloadUpdateTask.
				if (btnUpdate.getTag() != null && (Integer) btnUpdate.getTag() == 1) {
					closeActivity();
				} else {
					// Each tap without the tag builds a fresh task and replaces the stored
					// reference.
					updateTask = new DownloadUpdateTask(UpdateActivity.this, progressBar, txtPercent,
							layoutProgressInfo, btnUpdate);
					updateTask.execute();
				}
			}
		});
	}

	/**
	 * On success it opens the downloaded file with the APK MIME type so the installer handles it.
	 * Clearing updateTask either way lets a later close skip the confirmation.
	 */
	public void onDownloadFinished(boolean isSuccess) {
		if (isSuccess) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(new File(updateTask.getDownloadedFilePath())),
					"application/vnd.android.package-archive");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
		updateTask = null;
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	private void closeActivity() {
		if (updateTask != null) {
			ConfirmDialog confirmInfoDialog = new ConfirmDialog(this, "你是否要退出更新", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 取消更新（下载可能在确认前已结束）
					if (updateTask != null)
						updateTask.cancelUpdate();
					updateTask = null;
					finish();
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
			confirmInfoDialog.show();
		} else {
			finish();
		}
	}
}
