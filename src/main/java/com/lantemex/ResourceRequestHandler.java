/*
 * Builds a bitmap for a request from an Android resource: load resolves the Resources and resource
 * id through ResourceUtils, then decodeResource decodes it using options built from the request,
 * and every result is reported as coming from DISK.
 */
package com.lantemex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

class ResourceRequestHandler extends BitmapRequestHandler {

    private final Context context;

    ResourceRequestHandler(Context context, ImageLoader imageLoader, ImageCache imageCache, Downloader downloader,
                           Stats statsSnapshot, Listener listener) {
        super(imageLoader, imageCache, downloader, statsSnapshot, listener);
        this.context = context;
    }

    @Override
    Bitmap load(RequestData request) throws IOException {
        Resources res = ResourceUtils.getResources(context, request);
        int id = ResourceUtils.getResourceId(res, request);
        return decodeResource(res, id, request);
    }

    @Override
    ImageLoader.DiskPolicy getLoadedFrom() {
        // Each bitmap this handler returns is labelled with the DISK policy.
        return ImageLoader.DiskPolicy.DISK;
    }

    private Bitmap decodeResource(Resources resources, int id, RequestData data) {
        BitmapFactory.Options options = createOptions(data);
        if (needsInSampleSize(options)) {
            // First pass only reads the bounds so the sample size can be computed.
            BitmapFactory.decodeResource(resources, id, options);
            calculateInSampleSize(data.targetWidth, data.targetHeight, options);
        }
        // Decodes again with the same options object, so any sample size set above is applied;
        // when no sample size is needed this is the only decode.
        return BitmapFactory.decodeResource(resources, id, options);
    }
}
