/*
 * Turns media mount broadcasts into ExternalStorageListener calls. A mount becomes an
 * ExternalStorageInfo, typed external with its sizes, for the folder getFirstCanWriteFile picks on
 * the volume. An unmount or a removal passes only the path taken from the intent's URI.
 */
package com.seltatro.utils.externalstorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalStorageReceiver extends BroadcastReceiver {
    private static final String TAG = ExternalStorageReceiver.class.getSimpleName();
    private ExternalStorageListener mExternalStorageListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        ExternalStorageInfo info = null;
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            Uri uri = intent.getData();
            String path = getRealPathFromURI(uri);
            File f = ExternalStorageHelper.getFirstCanWriteFile(new File(path));
            if (f != null) {
                info = new ExternalStorageInfo();
                info.setType(ExternalStorageInfo.TYPE_EXTERNAL);
                info.setPath(f.getAbsolutePath());
                info.setTotalSize(ExternalStorageHelper.getExternalStorageTotalSize(info.getPath()));
                info.setAvaliableSize(ExternalStorageHelper.getExternalStorageAvaliableSize(info.getPath()));
            }
            // No callback is made when getFirstCanWriteFile finds no usable folder on the volume.
            if (mExternalStorageListener != null && info != null)
                mExternalStorageListener.onMounted(info);
        } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || action.equals(Intent.ACTION_MEDIA_REMOVED)) {
            if (mExternalStorageListener != null) {
                Uri uri = intent.getData();
                String path = getRealPathFromURI(uri);
                // This is the volume path from the URI, which can differ from the folder path sent
                // to onMounted.
                mExternalStorageListener.onUnMounted(path);
            }
        }
    }

    public void setExternalStorageListener(ExternalStorageListener externalStorageListener) {
        this.mExternalStorageListener = externalStorageListener;
    }

    public String getRealPathFromURI(Uri uri) {
        String result = uri.getSchemeSpecificPart();
        Matcher matcher = Pattern.compile("(/[^/]+)+").matcher(result);
        if (matcher.find())
            result = matcher.group();

        return result;

    }


}
