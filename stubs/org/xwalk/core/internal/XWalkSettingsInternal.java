// Stands in for Crosswalk's internal XWalkSettingsInternal, over the WebView's WebSettings.
package org.xwalk.core.internal;

import android.webkit.WebSettings;

public class XWalkSettingsInternal {

    private final WebSettings settings;

    public XWalkSettingsInternal(WebSettings settings) {
        this.settings = settings;
    }

    public void setAllowFileAccess(boolean allow) {
        settings.setAllowFileAccess(allow);
    }

    public void setJavaScriptEnabled(boolean flag) {
        settings.setJavaScriptEnabled(flag);
    }

    public void setDomStorageEnabled(boolean flag) {
        settings.setDomStorageEnabled(flag);
    }

    public void setDatabaseEnabled(boolean flag) {
        settings.setDatabaseEnabled(flag);
    }

    /** The framework WebView has had no application cache since API 33: nothing to set. */
    public void setAppCacheEnabled(boolean flag) {
    }

    public void setAppCachePath(String path) {
    }

    public void setCacheMode(int mode) {
        settings.setCacheMode(mode);
    }
}
