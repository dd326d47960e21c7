// Stands in for Crosswalk's internal XWalkSettingsBridge, which holds the settings as the field "internal".
package org.xwalk.core.internal;

public class XWalkSettingsBridge {

    private final XWalkSettingsInternal internal;

    public XWalkSettingsBridge(XWalkSettingsInternal internal) {
        this.internal = internal;
    }
}
