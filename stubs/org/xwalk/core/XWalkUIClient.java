// Stands in for Crosswalk's XWalkUIClient (dialogs and titles of the page); the WebView's own defaults serve.
package org.xwalk.core;

public class XWalkUIClient {

    public XWalkUIClient(XWalkView view) {
    }
}
