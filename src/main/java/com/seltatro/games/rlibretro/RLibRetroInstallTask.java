/*
 * Installs a libretro-based game. The "core" value parsed from the extra string selects a
 * CoreInfo. The task then downloads that core's native library for the device ABI and the game
 * archive (uuid plus the core's archive extension), each only when absent. The archive path is
 * kept in a field so onDownloadCompletion can unzip it in place for cores that use subfolders and
 * then delete it. An unknown or missing core ends the install with a notice and
 * RESULT_DOWNLOAD_FAILED.
 */
package com.seltatro.games.rlibretro;

import android.content.Context;
import android.util.Log;

import com.seltatro.rlibretro.CoreInfo;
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
import java.util.Map;

public class RLibRetroInstallTask extends ManagerTask {

	private static final String logTag = RLibRetroInstallTask.class
			.getSimpleName();

	MultipleDownloadTask downloadTask;

	/**
	 * Absolute archive path; set in onPendingInstalling and read in onDownloadCompletion.
	 */
	String archivePath;

	/**
	 * Stays null when the extra lacks "core" or names an unknown core; onDownloadCompletion checks
	 * for this.
	 */
	CoreInfo core = null;

	public RLibRetroInstallTask(Context context) {
		super(context);
	}

	@Override
	public int onPendingInstalling() {

		Log.i(logTag, "onInstalling:" + getUuid());

		List downloads = new ArrayList<>();
		Map<String, String> extras = Util.parseGetStrings(getExtra());
		String coreName;
		if ((coreName = extras.get("core")) != null) {
			core = CoreInfo.cores.get(coreName);
		}

		if (core != null) {
			File libraryPath = new File(getPath() + File.separator
					+ RLibRetroLoadService.LIBRARY_PATH + File.separator
					+ Constant.getCPU_ABI(), core.getLibraryName());

			// The library is also re-downloaded when a directory occupies its path.
			if (!libraryPath.exists() || !libraryPath.isFile()) {
				String url = "http://roms.example/rlibretro/" + 
						RLibRetroLoadService.LIBRARY_PATH + File.separator
						+ Constant.getCPU_ABI() + File.separator
						+ core.getLibraryName();
				downloads.add(DownloadFactory.create(url, libraryPath.getParent(),
						this.getUuid()));
			}

			File folder = new File(getPath() + File.separator + getUuid());
			String archiveExtension = core.getArchiveExtension();
			// Example: uuid "abc" with extension ".zip" gives <path>/abc/abc.zip.
			File archive = new File(folder, getUuid() + archiveExtension);
			archivePath = archive.getAbsolutePath();

			if (!archive.exists() || !archive.isFile()) {
				// The core's directory is concatenated directly before the uuid, so it must end
				// with its own separator.
				String url = "http://roms.example/" + core.getDirectory() + getUuid() + archiveExtension;
				downloads.add(DownloadFactory.create(url, archive.getParent(),
						this.getUuid()));
			}

			downloadTask = DownloadFactory.create(downloads, getUuid());
			downloadTask.setIconUrl("http://games.example/v1/" + getUuid() + "/splash.jpg");
			downloadTask.setOnDownloadListener(this);
			setTask(downloadTask);
			DownloadManager.getInstance().start(downloadTask);

			// Returns the inherited resultCode rather than calling super, unlike the HTML5 task.
			return downloadTask.isCancel() ? RESULT_DOWNLOAD_FAILED
					: resultCode;
		} else {
			// This branch sets resultCode and falls through to the final return.
			popNotice("安装失败", null, null);
			resultCode = RESULT_DOWNLOAD_FAILED;
		}
		return RESULT_DOWNLOAD_FAILED;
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

		// Unzips into the archive's own folder. An IOException sets RESULT_UNZIP_FAILED, and the
		// archive is deleted either way. For cores without subfolders the archive is left as
		// downloaded.
		if (core != null && core.usesSubfolders()) {
			Log.v("RetroArch arcade", archivePath);
			File archive = new File(archivePath);
			try {
				Util.unzip(archive, archive.getParent());
			} catch (IOException e) {
				Log.d(logTag, "解压失败");
				resultCode = RESULT_UNZIP_FAILED;
			} finally {
				Util.deleteFile(archive);
			}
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
