/*
 * Carries a pointer's press flag and its x and y across processes as a Parcelable, with all three
 * values written and read back as ints in the same order: press, x, y.
 */
package com.seltatro.rtvservice.ui.cursor.state;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A pointer state: whether it is pressed and where it is.
 */
public class CursorState implements Parcelable {
    public int press;
    public int x;
    public int y;

    public CursorState() {
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them, so changing either order
     * swaps press, x and y.
     */
    protected CursorState(Parcel in) {
        press = in.readInt();
        x = in.readInt();
        y = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(press);
        dest.writeInt(x);
        dest.writeInt(y);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CursorState> CREATOR = new Creator<CursorState>() {
        @Override
        public CursorState createFromParcel(Parcel in) {
            return new CursorState(in);
        }

        @Override
        public CursorState[] newArray(int size) {
            return new CursorState[size];
        }
    };
}
