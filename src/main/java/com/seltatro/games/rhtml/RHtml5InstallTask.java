/*
 * Installs an HTML5 game module. It passes the game folder to Util.backupFolder with the ".back"
 * suffix, deletes stale native library files, and queues a download for each missing native
 * library for the device ABI, all in one multi-download task. The task registers itself as the
 * download listener, so onDownloadCompletion later calls Util.deleteFile on the game folder with
 * the same suffix. Cancelling stops the shared downloadTask, and uninstalling deletes the game
 * folder. Library names and the jniLibs folder are shared with RHtml5LoadService, which copies the
 * downloaded library into the private xwalkcore directory.
 */
package com.seltatro.games.rhtml;

import android.content.Context;
import android.util.Log;

import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;
import com.seltatro.utils.downloadmanager.DownloadFactory;
import com.seltatro.utils.downloadmanager.DownloadManager;
import com.seltatro.utils.downloadmanager.MultipleDownloadTask;
import com.seltatro.utils.task.ManagerTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RHtml5InstallTask extends ManagerTask {

	private static final String logTag = RHtml5InstallTask.class
			.getSimpleName();

	/**
	 * The first entry reuses the loaded-library name, so a file with that name sitting in the
	 * download folder is removed before each install. The second entry is a fixed archive name
	 * that is also removed from that folder.
	 */
	public static final String[] staleLibraryNames = {
			RHtml5LoadService.LOADED_LIBRARY_NAMES[0],
			"xwalkcore-lite-17.46.457.1-.7z" };

	/**
	 * Set by onPendingInstalling and null until then, which is why onCancelInstalling checks it.
	 */
	MultipleDownloadTask downloadTask;

	public RHtml5InstallTask(Context context) {
		super(context);
	}

	@Override
	public int onPendingInstalling() {
		
		String gamePath =  getPath() + File.separator + getUuid();
		Log.d(logTag, "正在下载..." + getUuid());
		Log.d(logTag, "extraStr " + getExtra() + " | rootPath = " + getPath());
		
		Util.backupFolder(new File(gamePath), ".back");
		
		Log.d(logTag, "游戏存储路径 :" + gamePath);

		// Deletion happens in the ABI-specific jniLibs folder under getPath(), the same folder the
		// load service reads from.
		for (String name : staleLibraryNames) {
			File stale = new File(getPath() + File.separator
					+ RHtml5LoadService.LIBRARY_PATH + File.separator
					+ Constant.getCPU_ABI(), name);
			if (stale.exists())
				stale.getAbsoluteFile().delete();
		}

		List downloads = new ArrayList<>();

		for (int i = 0; i < RHtml5LoadService.LIBRARY_NAMES.length; i++) {
			File libraryPath = new File(getPath() + File.separator
					+ RHtml5LoadService.LIBRARY_PATH + File.separator
					+ Constant.getCPU_ABI(),
					RHtml5LoadService.LIBRARY_NAMES[i]);
			// getDir returns the app-private directory and creates it if needed.
			final File dir = this.getContext().getDir("xwalkcore",
					Context.MODE_PRIVATE);
			File loadedLibrary = new File(dir, RHtml5LoadService.LOADED_LIBRARY_NAMES[i]);// 需要装载的so

			// When the downloaded library is missing, the private copy is deleted too.
			// RHtml5LoadService.onReady only copies when that copy is absent, so it will then copy
			// the fresh download instead of keeping the old file.
			if (!libraryPath.exists()) {
				if (loadedLibrary.exists())
					loadedLibrary.getAbsoluteFile().delete();

				String url = "http://roms.example/rhtml5" + File.separator
						+ RHtml5LoadService.LIBRARY_PATH + File.separator
						+ Constant.getCPU_ABI() + File.separator
						+ RHtml5LoadService.LIBRARY_NAMES[i];
				downloads.add(DownloadFactory.create(url, libraryPath.getParent(),
						getUuid()));
			}
		}

		// If every library already exists, downloads is empty, but the multi-task is still created
		// and started.
		downloadTask = DownloadFactory.create(downloads, getUuid());
		downloadTask.setOnDownloadListener(this);
		downloadTask.setIconUrl("http://games.example/v1/" + getUuid() + "/splash.jpg");
		setTask(downloadTask);
		DownloadManager.getInstance().start(downloadTask);

		// Returns RESULT_DOWNLOAD_FAILED if the task is already cancelled right after starting;
		// otherwise the result comes from ManagerTask.
		return downloadTask.isCancel() ? RESULT_DOWNLOAD_FAILED
				: super.onPendingInstalling();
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
		// Runs after the downloads finish and clears what was set aside under the ".back" suffix.
		Util.deleteFile(new File(gamePath), ".back");
	}

	@Override
	public int onUnInstalling() {

		File f = new File(getPath() + File.separator + getUuid());
		if (f.exists())
			Util.deleteFile(f);

		return super.onUnInstalling();
	}

}
