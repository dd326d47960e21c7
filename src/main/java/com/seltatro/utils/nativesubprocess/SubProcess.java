/*
 * Abstract base whose subclasses supply runOnSubProcess; the static native create receives a
 * Context and a subclass type, and the getters expose fields that no Java code assigns.
 */
package com.seltatro.utils.nativesubprocess;

import android.content.Context;
import android.util.Log;

public abstract class SubProcess {
	private int mParentPid;
	private Context mContext;

	static {
		// Runs when the class initializes, so the library is loaded before create or any subclass
		// constructor can run.
		System.loadLibrary("rtvutils");
	}

	public abstract void runOnSubProcess();

	public SubProcess() {
		Log.d(getClass().getSimpleName(), "mParentPid=" + mParentPid
				+ ", mContext=" + (mContext == null));
	}

	public final int getParentPid() {
		return mParentPid;
	}

	public final Context getContext() {
		return mContext;
	}

	public static native void create(final Context context,
			final Class<? extends SubProcess> subProcessClazz);
}
