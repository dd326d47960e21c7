/*
 * Manager task for updating the service itself. showUpdateDialog parses the task's extra with
 * Util.parseGetStrings into an info text and a download url, then asks the user through a
 * system-alert dialog. On confirm, startUpdateDownload downloads the url into the task's path
 * directory through the inherited notification helpers. When the download completes, it makes the
 * file world-readable and launches the package installer. The info, url and notificationTag fields
 * carry state from the dialog into the download callbacks.
 */
package com.seltatro.rtvservice.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.seltatro.utils.Util;
import com.seltatro.utils.downloadmanager.BaseDownloadTask;
import com.seltatro.utils.downloadmanager.DownloadFactory;
import com.seltatro.utils.downloadmanager.DownloadManager;
import com.seltatro.utils.downloadmanager.DownloadTask;
import com.seltatro.utils.task.ManagerTask;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class UpdateTask extends ManagerTask {

	private static final String TAG = UpdateTask.class.getSimpleName();

	public UpdateTask(Context context) {
		super(context);
	}

	String info;

	/**
	 * Set by showUpdateDialog and read only when the positive button starts the download, so it is
	 * never read before that method has checked it.
	 */
	String url;

	/**
	 * Assigned in onDownloadStart; the progress and completion callbacks do nothing until it is
	 * set.
	 */
	String notificationTag;

	public void showUpdateDialog() {
		Map<String, String> map = Util.parseGetStrings(getExtra());
		info = map.get("info");
		url = map.get("url");
		// A missing or empty url throws before any dialog is shown.
		if (TextUtils.isEmpty(url)) {
			throw new NullPointerException(
					"download url can not set to be null");
		}
		Dialog dialog = new AlertDialog.Builder(getContext())
				.setTitle("更新").setMessage(info)
				.setPositiveButton("去尝鲜", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int i) {
						startUpdateDownload();
					}
				})
				.setNegativeButton("残忍拒绝",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.d(TAG, "not update");
							}
						}).create();
		// shown from a service, so it needs a system alert window
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	private void startUpdateDownload() {
		// mkdir creates only the final directory level, not any missing parents.
		File dir = new File(getPath());
		if (!dir.exists()) {
			dir.mkdir();
		}
		// The MD5 of the url is passed as the third argument, so the same url always yields the
		// same value.
		final DownloadTask downloadTask = DownloadFactory.create(url,
				dir.getAbsolutePath(), Util.EncodeMD5(url));
		downloadTask
				.setOnDownloadListener(new BaseDownloadTask.OnDownloadListener() {
					@Override
					public void onDownloadStart() {
						String url = "http://static.example/v1/396ddf7c-553e-11e5-907f-ac162d8ab570/splash.jpg";
						notificationTag = startDownload("开始下载更新包程序", url);
					}

					@Override
					public void onDownloadUpdate(BaseDownloadTask task) {
						if (notificationTag == null || task == null) {
							return;
						}
						// Progress uses this task's uuid for the image URL, while start,
						// completion and cancel use a fixed splash image.
						String url = "http://static.example/v1/"
								+ getUuid() + "/splash.jpg";
						updateDownloadProgress(notificationTag,
								(int) task.getProgress(),
								"正在下载更新包程序", url);
					}

					@Override
					public void onDownloadCompletion(String filename) {
						if (notificationTag == null || downloadTask == null) {
							return;
						}
						String url = "http://static.example/v1/396ddf7c-553e-11e5-907f-ac162d8ab570/splash.jpg";
						finishDownload(notificationTag);
						popNotice("安装更新程序", "开始更新", url);
						// the package installer must be able to read the downloaded file
						try {
							// waitFor makes the chmod finish before the installer is launched. A
							// failure is only printed, and the installer is still started.
							String cmd = "chmod 644 " + downloadTask.getFilename();
							Runtime.getRuntime().exec(cmd).waitFor();
						} catch (IOException | InterruptedException e) {
							e.printStackTrace();
						}
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(
								Uri.fromFile(new File(downloadTask.getFilename())),
								"application/vnd.android.package-archive");
						// NEW_TASK is required because the activity is started from a non-activity
						// context.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getContext().startActivity(intent);
					}

					@Override
					public void onDownloadCancel(String filename) {
						if (notificationTag != null)
							finishDownload(notificationTag);
						String url = "http://static.example/v1/396ddf7c-553e-11e5-907f-ac162d8ab570/splash.jpg";
						popNotice("安装更新程序", "下载失败", url);
					}
				});
		downloadTask
				.setIconUrl("http://static.example/v1/396ddf7c-553e-11e5-907f-ac162d8ab570/splash.jpg");
		// Unlike library downloads, this one is started directly through asyncStart from the
		// dialog's click handler rather than through the service's handler thread.
		DownloadManager.getInstance().asyncStart(downloadTask);
	}

}
