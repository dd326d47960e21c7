package com.seltatro.utils.downloadmanager.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * LRU cache for icon bitmaps, measured in KiB, which also serves as the ImageLoader's cache.
 */
class IconBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    private static final String TAG = IconBitmapCache.class.getSimpleName();

    /**
     * Size budget in KiB: one eighth of the heap limit, so a 256 MiB limit gives 262144 / 8 =
     * 32768.
     */
    private static int getDefaultLruCacheSize() {
        int maxmem = (int) (Runtime.getRuntime().maxMemory() / 1024);
        return maxmem / 8;
    }

    protected IconBitmapCache() {
        this(getDefaultLruCacheSize());
    }

    /**
     * @param maxSize for caches that do not override {@link #sizeOf}, this is
     *                the maximum number of entries in the cache. For all other caches,
     *                this is the maximum sum of the sizes of the entries in this cache.
     */
    private IconBitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Cost in KiB to match the budget: a 100x100 ARGB_8888 bitmap is 400 * 100 / 1024 = 39.
        // Bitmaps under 1 KiB cost 0.
        return (value.getRowBytes() * value.getHeight()) / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    public void clearCache() {
        if (size() > 0) {
            evictAll();
        }
    }
}
