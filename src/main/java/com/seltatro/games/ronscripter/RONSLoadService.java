/*
 * Prepares and launches ONScripter. onReady hands each library in LIBRARY_NAMES, taken from the
 * module's jniLibs/<ABI> folder, to Util.dynamicLoad under the "ons" label. onLaunch starts the
 * ONScripter activity with the incoming data, "extra" and "path".
 */
package com.seltatro.games.ronscripter;

import android.content.Intent;
import android.util.Log;

import com.seltatro.android.service.BaseLoadService;
import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;

import java.io.File;

import jp.dorvavia.onscripter.ONScripter;

public class RONSLoadService extends BaseLoadService {

	public static final String LIBRARY_PATH = "jniLibs";
	/**
	 * Handed to dynamicLoad in this array's order; RONSInstallTask downloads the same names.
	 */
	public static final String[] LIBRARY_NAMES = { "libmad.so", "libbz2.so",
			"libtremor.so", "liblua.so", "libsdl.so", "libsdl_mixer.so",
			"libsdl_image.so", "libsdl_ttf.so", "libapplication.so",
			"libsdl_main.so" };

	@Override
	protected boolean onReady(Intent intent) {
		Log.d(tag(), "onReady");
		boolean result = false;
		String path = intent.getStringExtra("modulePath");
		try {
			for (String s : LIBRARY_NAMES) {
				File libraryPath = new File(path + File.separator
						+ LIBRARY_PATH + File.separator + Constant.getCPU_ABI(),
						s);
				// The first exception stops the loop, leaving later libraries unprocessed and
				// making onReady return false.
				Util.dynamicLoad(this, "ons", libraryPath);
			}

			// Reached only when every dynamicLoad call returned without throwing.
			result = true;
		} catch (Exception e) {
			Log.e(tag(), "load library failed!", e);
		}
		return result;
	}

	@Override
	protected void onLaunch(Intent intent) {
		Log.d(tag(), "onLaunch");
		Intent i = new Intent(this, ONScripter.class);
		i.setData(intent.getData());
		i.putExtra("extra", intent.getStringExtra("extra"));
		i.putExtra("path", intent.getStringExtra("path"));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(i);
	}

}
