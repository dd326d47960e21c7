/*
 * Installs an ONScripter game. It first passes the game folder to Util.backupFolder with ".back",
 * then queues downloads of each missing ONScripter native library for the device ABI plus the
 * game's zip, all in one multi-download task. When the downloads complete, the zip is unzipped
 * into the game folder and the ".back" set-aside is cleared. The zip is deleted whether or not
 * unzipping succeeded. Cancelling stops the download, and uninstalling deletes the game folder.
 */
package com.seltatro.games.ronscripter;

import android.content.Context;
import android.util.Log;

import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;
import com.seltatro.utils.downloadmanager.DownloadFactory;
import com.seltatro.utils.downloadmanager.DownloadManager;
import com.seltatro.utils.downloadmanager.MultipleDownloadTask;
import com.seltatro.utils.task.ManagerTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RONSInstallTask extends ManagerTask {

	private static final String logTag = RONSInstallTask.class
			.getSimpleName();

	MultipleDownloadTask downloadTask;

	public RONSInstallTask(Context context) {
		super(context);
	}

	@Override
	public int onPendingInstalling() {
		
		Log.d(logTag, "正在下载..." + getUuid());
		Log.d(logTag, "extraStr " + getExtra() + " | rootPath = " + getPath());
		
		String gamePath = getPath() + File.separator + getUuid();
		
		Util.backupFolder(new File(gamePath), ".back");
		
		Log.d(logTag, "游戏存储路径 :" + gamePath);

		List downloads = new ArrayList<>();
		// Library names come from RONSLoadService, which loads these files from the same
		// jniLibs/<ABI> folder.
		for (String library : RONSLoadService.LIBRARY_NAMES) {
			File libraryPath = new File(getPath() + File.separator
					+ RONSLoadService.LIBRARY_PATH + File.separator
					+ Constant.getCPU_ABI(), library);

			if (!libraryPath.exists()) {
				String url = "http://roms.example/ronscripter/" +
						RONSLoadService.LIBRARY_PATH + File.separator
						+ Constant.getCPU_ABI() + File.separator + library;
				downloads.add(DownloadFactory.create(url, libraryPath.getParent(),
						getUuid()));
			}
		}

		// The game zip is always queued, even if already present. Example: uuid "abc" downloads
		// abc.zip into <path>/abc.
		downloads.add(DownloadFactory.create("http://roms.example/ronscripter/" + getUuid()
				+ ".zip", gamePath, getUuid()));
		downloadTask = DownloadFactory.create(downloads, getUuid());
		downloadTask.setOnDownloadListener(this);
		downloadTask.setIconUrl("http://games.example/v1/" + getUuid() + "/splash.jpg");
		setTask(downloadTask);
		DownloadManager.getInstance().start(downloadTask);

		// Returns the inherited resultCode unless the task is already cancelled.
		return downloadTask.isCancel() ? RESULT_DOWNLOAD_FAILED
				: resultCode;
	}

	@Override
	public void onCancelInstalling() {
		super.onCancelInstalling();
		if (downloadTask != null)
			downloadTask.cancel();
	}

	@Override
	public void onDownloadCompletion(String url) {
		super.onDownloadCompletion(url);
		Log.d(logTag, "正在安装...");
		String gamePath = getPath() + File.separator
				+ getUuid();
		Log.d(logTag, "解压游戏文件路径： " + gamePath
				+ File.separator + getUuid() + ".zip");
		File file = new File(gamePath
				+ File.separator + getUuid() + ".zip");
		try {
			// The ".back" set-aside is cleared only after a successful unzip; on IOException it
			// stays and resultCode becomes RESULT_UNZIP_FAILED.
			Util.unzip(file, gamePath);
			Util.deleteFile(new File(gamePath), ".back");
		} catch (IOException e) {
			Log.d(logTag, "解压失败");
			resultCode = RESULT_UNZIP_FAILED;
		} finally {
			// The zip is removed in every case, so a failed archive is not left behind.
			if (file.exists() && file.isFile())
				file.delete();
		}
	}

	@Override
	public int onUnInstalling() {

		File f = new File(getPath() + File.separator + getUuid());
		if (f.exists())
			Util.deleteFile(f);

		return super.onUnInstalling();
	}

}
