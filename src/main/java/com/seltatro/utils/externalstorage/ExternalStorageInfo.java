/*
 * Describes one storage location: its path, an id derived from the path, a type with a matching
 * title, a mount state and byte sizes. It can be passed in a Parcel. ExternalStorageHelper and
 * ExternalStorageReceiver fill it through the setters, and update refreshes the sizes from the
 * file system.
 */
package com.seltatro.utils.externalstorage;

import android.os.Parcel;
import android.os.Parcelable;

import com.seltatro.utils.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalStorageInfo implements Parcelable {
    public final static int TYPE_EXTERNAL = 1;
    public final static int TYPE_LOCAL = 0;
    String id;
    String title;
    String path;
    String state;
    int type;
    long totalSize;
    long avaliableSize;

    public static final Creator<ExternalStorageInfo> CREATOR = new Creator<ExternalStorageInfo>() {
        @Override
        public ExternalStorageInfo createFromParcel(Parcel source) {
            return new ExternalStorageInfo(source);
        }

        @Override
        public ExternalStorageInfo[] newArray(int size) {
            return new ExternalStorageInfo[size];
        }
    };

    public ExternalStorageInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the two must change together or
     * values land in the wrong fields.
     */
    private ExternalStorageInfo(Parcel in) {
        id = in.readString();
        title = in.readString();
        path = in.readString();
        state = in.readString();
        type = in.readInt();
        totalSize = in.readLong();
        avaliableSize = in.readLong();
    }

    public ExternalStorageInfo(String path) {
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        Matcher matcher = Pattern.compile("(/(\\w+.?)+)+").matcher(path);
        if (matcher.find()) {
            this.path = matcher.group();
        } else {
            this.path = path;
        }
        // The id is computed from the argument as passed, before shortening.
        id = Util.EncodeMD5(path);
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
        // Only the two known types set a title; any other value leaves the previous title.
        switch (this.type) {
            case TYPE_EXTERNAL:
                setTitle("移动存储");
                break;
            case TYPE_LOCAL:
                setTitle("本地");
        }
    }

    public long getAvaliableSize() {
        return avaliableSize;
    }

    public void setAvaliableSize(long avaliableSize) {
        this.avaliableSize = avaliableSize;
    }

    public boolean isMounted() {
        // A null state, or any string other than "mounted", counts as not mounted.
        return "mounted".equals(state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(path);
        dest.writeString(state);
        dest.writeInt(type);
        dest.writeLong(totalSize);
        dest.writeLong(avaliableSize);
    }

    /**
     * Re-reads both sizes through StatFs, which throws if path no longer exists.
     */
    public void update() {
        avaliableSize = ExternalStorageHelper.getExternalStorageAvaliableSize(path);
        totalSize = ExternalStorageHelper.getExternalStorageTotalSize(path);
    }
}
