/*
 * Prepares and launches a libretro core. onReady picks the core from the "core" value in the
 * intent's extra string. It then copies that core's library from the module's jniLibs/<ABI> folder
 * into the rlibretro/cores folder under the app data directory, unless a file is already there.
 * onLaunch starts RLibRetroActivity, passing the scheme-specific part of the intent data as "uuid"
 * together with "extra" and "path".
 */
package com.seltatro.games.rlibretro;

import android.content.Intent;
import android.util.Log;

import com.seltatro.android.service.BaseLoadService;
import org.apache.commons.io.FileUtils;
import com.seltatro.rlibretro.CoreInfo;
import com.seltatro.rlibretro.RLibRetroActivity;
import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;

import java.io.File;
import java.util.Map;

public class RLibRetroLoadService extends BaseLoadService {

	private static final String logTag = RLibRetroLoadService.class
			.getSimpleName();

	public static final String LIBRARY_PATH = "jniLibs";

	@Override
	protected boolean onReady(Intent intent) {
		Log.d(logTag, "onReady");
		String path = intent.getStringExtra("modulePath");

		File appLib = new File(getApplicationInfo().dataDir, "/rlibretro/cores");
		boolean ret = false;
		try {
			Map extras = Util.parseGetStrings(intent.getStringExtra("extra"));
			CoreInfo coreInfo = CoreInfo.cores.get(extras.get("core"));

			// An unknown or absent core throws, is caught below, and onReady returns false.
			if (coreInfo == null)
				throw new IllegalStateException("core type is unsatisfied!");
			
			File stubLibraryPath = new File(path + File.separator + LIBRARY_PATH
					+ File.separator + Constant.getCPU_ABI(),
					coreInfo.getLibraryName());
			
			if (stubLibraryPath.exists() && stubLibraryPath.isFile()) {
				
				File dynamicLibraryPath = new File(appLib, coreInfo.getLibraryName());

				// An existing file is kept, so a newer download with the same library name is not
				// copied over it.
				if (!dynamicLibraryPath.exists() || !dynamicLibraryPath.isFile())
					FileUtils.copyFileToDirectory(stubLibraryPath,
							appLib);
				else Log.i(logTag, "core already loaded...");
				
				// Set only when the downloaded library exists; a missing library is just logged
				// and onReady returns false.
				ret = true;
			} else Log.e(logTag, "core library not found!");

		} catch (Exception e) {
			Log.e(logTag, "error when load library", e);
		}
		return ret;
	}

	@Override
	protected void onLaunch(Intent intent) {
		Log.d(logTag, "onLaunch");
		Intent i = new Intent(this, RLibRetroActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		// The intent must carry data. For a URI such as "game:abc", the uuid passed on is "abc".
		i.putExtra("uuid", intent.getData()
				.getSchemeSpecificPart());
		i.putExtra("extra", intent.getStringExtra("extra"));
		i.putExtra("path", intent.getStringExtra("path"));
		startActivity(i);
	}

}
