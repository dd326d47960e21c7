/*
 * Puts icons into ImageViews through a process-wide singleton whose one LRU bitmap cache is shared
 * by two paths. cacheIcon fetches a URL synchronously and stores the decoded bitmap under that
 * URL. setImageView reads the same cache; on a miss it hands the URL to a Volley ImageLoader, and
 * it takes strings it does not match as URLs to be drawable resource ids. The request queue and
 * loader are built on the first miss and reused after that.
 */
package com.seltatro.utils.downloadmanager.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.seltatro.utils.Util;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.net.HttpURLConnection;
import java.net.URL;

public class IconBitmapHelper {
    private static final String TAG = IconBitmapHelper.class.getSimpleName();
    private IconBitmapCache mCache = new IconBitmapCache();
    private ImageLoader mImageLoader;
    private RequestQueue mRequestQueue;

    static class IconBitmapHelperHolder {
        /**
         * Holder idiom: the instance is created when getInstance first touches this class, and
         * class initialization makes that happen once.
         */
        static IconBitmapHelper INSTANCE = new IconBitmapHelper();
    }

    public static IconBitmapHelper getInstance() {
        return IconBitmapHelperHolder.INSTANCE;
    }


    /**
     * Blocks on network I/O, so it must run off the main thread, where Android rejects network
     * calls. Only an HTTP 200 response is decoded and cached, and any exception is only logged.
     */
    public void cacheIcon(String url) {
        if (TextUtils.isEmpty(url)) return;
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setRequestProperty("Referer", url);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                mCache.putBitmap(url, bitmap);
            }
        } catch (Exception e) {
            Log.e(TAG, "icon cache failed with:" + e.getMessage(), e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public void setImageView(Context context, final String url, final ImageView icon,final Bitmap defaultBitmap) {
        Log.d(TAG, url);
        if (TextUtils.isEmpty(url)) return;
        // Anything not matched as a URL falls through to the resource-id branch below.
        boolean isUrl = Util.containsMatch("^((https|http|ftp|rtsp|mms)?://)", url);
        if (isUrl) {
            Bitmap bitmap = mCache.getBitmap(url);
            if (bitmap != null) {
                Log.d(TAG, "get cache bitmap");
                icon.setImageBitmap(bitmap);
            } else {
                ImageLoader imageLoader = getImageLoader(context);
                // The loader was built over mCache, so bitmaps Volley fetches are cached there
                // too.
                imageLoader.get(url, new ImageLoader.ImageListener() {

                    @Override
                    public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                        // Volley's ImageLoader first calls onResponse immediately, with a null
                        // bitmap when nothing is cached, so this check skips that call and the
                        // image comes in a later one.
                        if (container != null && container.getBitmap() != null) {
                            if (icon != null) icon.setImageBitmap(container.getBitmap());
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "get icon error!");
                        icon.setImageBitmap(defaultBitmap);
                    }
                });
            }

        } else {
            try {
                // A string such as "123" is set as resource id 123; text that is not an integer
                // only logs.
                icon.setImageResource(Integer.parseInt(url));
            } catch (NumberFormatException e) {
                Log.e(TAG, "not a useful resource id");
            }
        }
    }

    private ImageLoader getImageLoader(Context context) {
        getRequestQueue(context);
        if (mImageLoader == null) {
            if (mCache == null) {
                mCache = new IconBitmapCache();
            } else {
                // Runs only when the loader is first built, so bitmaps that cacheIcon put in
                // before the first miss are evicted at that point.
                mCache.clearCache();
            }
            mImageLoader = new ImageLoader(mRequestQueue, mCache);
        }
        return mImageLoader;
    }

    private RequestQueue getRequestQueue(Context context) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context);
        }
        return mRequestQueue;
    }
}
