/*
 * Prepares and launches the HTML5 runtime. onReady copies each downloaded native library from the
 * module's jniLibs/<ABI> folder into the app-private xwalkcore directory under its loaded name.
 * onLaunch starts RHtml5Activity with the incoming data, "extra" and "path".
 */
package com.seltatro.games.rhtml;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.seltatro.android.service.BaseLoadService;
import org.apache.commons.io.FileUtils;
import com.seltatro.rhtml5.RHtml5Activity;
import com.seltatro.utils.Constant;

import java.io.File;

public class RHtml5LoadService extends BaseLoadService {

	private static final String logTag = RHtml5LoadService.class
			.getSimpleName();

	public static final String LIBRARY_PATH = "jniLibs";
	/**
	 * LIBRARY_NAMES[i] is copied as LOADED_LIBRARY_NAMES[i], so both arrays must keep the same
	 * length and order; RHtml5InstallTask indexes them the same way.
	 */
	public static final String[] LIBRARY_NAMES = { "libxwalkcore-19.49.514.4.so" };
	public static final String[] LOADED_LIBRARY_NAMES = { "libxwalkcore.so" };

	@Override
	protected boolean onReady(Intent intent) {
		Log.d(tag(), "onReady");
		boolean result = false;
		String path = intent.getStringExtra("modulePath");
		try {
			for (int i = 0; i < LIBRARY_NAMES.length; i++) {
				File stubLibraryPath = new File(path + File.separator
						+ LIBRARY_PATH + File.separator + Constant.getCPU_ABI(),
						LIBRARY_NAMES[i]);
				final File dir = getDir("xwalkcore", Context.MODE_PRIVATE);
				File dynamicLibraryPath = new File(dir,
						LOADED_LIBRARY_NAMES[i]);// 需要装载的so
				// A missing downloaded library throws, which is caught below and makes onReady
				// return false.
				if (!stubLibraryPath.exists())
					throw new IllegalStateException("can't find library:"
							+ stubLibraryPath.getAbsolutePath());
				// An existing copy is kept as it is, even if the downloaded file has changed; the
				// install task deletes that copy when it re-downloads.
				if (!dynamicLibraryPath.exists()) {
					FileUtils.copyFile(stubLibraryPath, dynamicLibraryPath);
				}
			}

			// Reached only when every library exists and every needed copy succeeded.
			result = true;
		} catch (Exception e) {
			Log.e(tag(), "load library failed!", e);
		}
		return result;
	}

	@Override
	protected void onLaunch(Intent intent) {
		Log.d(tag(), "onLaunch");
		Intent i = new Intent(this, RHtml5Activity.class);
		i.setData(intent.getData());
		i.putExtra("extra", intent.getStringExtra("extra"));
		i.putExtra("path", intent.getStringExtra("path"));
		// NEW_TASK is required because the activity is started from a Service context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(i);
	}

}
