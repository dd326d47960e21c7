// Stands in for Crosswalk's XWalkSettings; its settings live in the internal classes, as in Crosswalk.
package org.xwalk.core;

import android.webkit.WebSettings;

import org.xwalk.core.internal.XWalkSettingsBridge;
import org.xwalk.core.internal.XWalkSettingsInternal;

public class XWalkSettings {

    private final XWalkSettingsBridge bridge;

    XWalkSettings(WebSettings settings) {
        bridge = new XWalkSettingsBridge(new XWalkSettingsInternal(settings));
    }

    private XWalkSettingsBridge getBridge() {
        return bridge;
    }
}
