/*
 * Receives ExternalStorageReceiver's events: full info on mount, only a path on unmount.
 */
package com.seltatro.utils.externalstorage;

public interface ExternalStorageListener {
    void onMounted(ExternalStorageInfo info);

    void onUnMounted(String path);
}
