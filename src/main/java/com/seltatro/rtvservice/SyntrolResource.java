package com.seltatro.rtvservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;

/**
 * Resources looked up by name, bitmaps from assets and resources at a given size, and view sizing.
 * A width and height of -1 (any non-positive size) keep a bitmap's natural size.
 */
public final class SyntrolResource {

    private static final String TAG = SyntrolResource.class.getSimpleName();

    private SyntrolResource() {
    }

    /**
     * 0 when this package has no layout of that name; likewise for ids below.
     */
    public static int getLayoutResIDByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getIdResIDByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /** The asset at path, or null when it cannot be read. */
    public static Bitmap getBitmapFromAssets(Context context, String path, int width, int height) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            // decodeStream gives null for bytes that are not an image, and resizeBitmap passes the
            // null through.
            return resizeBitmap(BitmapFactory.decodeStream(in), width, height);
        } catch (IOException e) {
            Log.e(TAG, "asset " + path, e);
            return null;
        } finally {
            // The stream is closed on every path, including a failed decode and an IOException.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static Bitmap getBitmapFromResource(Context context, int resId, int width, int height) {
        // Non-positive width or height keep the decoded size.
        return resizeBitmap(BitmapFactory.decodeResource(context.getResources(), resId), width, height);
    }

    /** The bitmap scaled to width x height; unchanged when null or a size is not positive. */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        // An equal size gives back the same bitmap object. Otherwise the result is a new filtered
        // copy, such as 200x100 scaled to 100x50.
        if (bitmap == null || width <= 0 || height <= 0
                || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Sets the view's layout size. */
    public static void resize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view not yet added to a parent has no params, so plain ViewGroup params are made.
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        view.setLayoutParams(params);
    }
}
