// Stands in for Crosswalk's XWalkView, over the framework's android.webkit.WebView.
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Wraps a framework WebView; the Activity argument is ignored, unlike Crosswalk's view.
 */
public class XWalkView extends FrameLayout {

    private static final String TAG = XWalkView.class.getSimpleName();

    private final WebView webView;
    private final XWalkSettings settings;

    public XWalkView(Context context, Activity activity) {
        super(context);
        webView = new WebView(context);
        addView(webView);
        settings = new XWalkSettings(webView.getSettings());
    }

    /** Loads url, or content with url as its base when content is given. */
    public void load(String url, String content) {
        if (content == null) {
            webView.loadUrl(url);
        } else {
            webView.loadDataWithBaseURL(url, content, "text/html", "utf-8", null);
        }
    }

    /**
     * The client is dropped, so the WebView's default dialogs and titles apply instead of its
     * callbacks.
     */
    public void setUIClient(XWalkUIClient client) {
    }

    public void setResourceClient(final XWalkResourceClient client) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return client.shouldOverrideUrlLoading(XWalkView.this, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                client.onLoadFinished(XWalkView.this, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
            }
        });
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        webView.evaluateJavascript(script, callback);
    }

    /** Crosswalk reads its own intents here; the WebView has none. */
    public boolean onNewIntent(Intent intent) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void pauseTimers() {
        webView.pauseTimers();
    }

    public void resumeTimers() {
        webView.resumeTimers();
    }

    public void onHide() {
        webView.onPause();
    }

    public void onShow() {
        webView.onResume();
    }

    public void onDestroy() {
        webView.destroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i(TAG, "touch " + MotionEvent.actionToString(event.getAction()) + " " + event.getX() + "," + event.getY());
        return webView.onTouchEvent(event);
    }

    /** The page as drawn now; null with response -1 when the view has no size yet. */
    public void captureBitmapAsync(XWalkGetBitmapCallback callback) {
        // Runs synchronously, so the callback fires before this method returns, unlike Crosswalk's
        // asynchronous capture.
        if (webView.getWidth() <= 0 || webView.getHeight() <= 0) {
            callback.onFinishGetBitmap(null, -1);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
        webView.draw(new Canvas(bitmap));
        callback.onFinishGetBitmap(bitmap, 0);
    }
}
