/*
 * Holds a library's name, URL and parent string so they can be passed through Android Parcels;
 * writeToParcel and the private Parcel constructor must keep the same order (name, URL, parent) or
 * values land in the wrong fields.
 */
package com.seltatro.android.service;

import android.os.Parcel;
import android.os.Parcelable;

public class LibraryHolder implements Parcelable {
	private String mParent;
	private String mLibraryName;
	private String mLibraryUrl;

	/**
	 * Reads in the order writeToParcel writes, not in the order the fields are declared.
	 */
	private LibraryHolder(Parcel parcel) {
		this.mLibraryName = parcel.readString();
		this.mLibraryUrl = parcel.readString();
		this.mParent = parcel.readString();
	}

	/**
	 * Android looks up this public static field named CREATOR to rebuild instances and arrays.
	 */
	public static final Parcelable.Creator<LibraryHolder> CREATOR = new Parcelable.Creator<LibraryHolder>() {
		@Override
		public LibraryHolder createFromParcel(Parcel source) {
			return new LibraryHolder(source);
		}

		@Override
		public LibraryHolder[] newArray(int size) {
			return new LibraryHolder[size];
		}
	};

	public LibraryHolder(String libraryName, String libraryUrl, String parent) {
		super();
		this.mLibraryName = libraryName;
		this.mLibraryUrl = libraryUrl;
		this.mParent = parent;
	}
	
	public String getParent() {
		return mParent;
	}

	public void setParent(String parent) {
		this.mParent = parent;
	}

	public String getLibraryName() {
		return mLibraryName;
	}

	public void setLibraryName(String libraryName) {
		this.mLibraryName = libraryName;
	}

	public String getLibraryUrl() {
		return mLibraryUrl;
	}

	public void setLibraryUrl(String libraryUrl) {
		this.mLibraryUrl = libraryUrl;
	}

	@Override
	public int describeContents() {
		// Zero because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mLibraryName);
		dest.writeString(mLibraryUrl);
		dest.writeString(mParent);
	}
}
