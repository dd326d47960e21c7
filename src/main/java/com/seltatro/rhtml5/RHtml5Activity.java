/*
 * Hosts an HTML5 game page in a Crosswalk XWalkView and connects it to remote players through
 * RTVGame and RTVPlayers. Intents supply a uuid, a path and an "extra" query string whose "url"
 * entry picks the page. onXWalkReady builds the view, adjusts its internal settings through
 * reflection and loads the page, while onStart and onStop bind and unbind the game session. Player
 * keys arrive in onRTVPlayerKey and are either replayed as synthetic touches at a stored position
 * or forwarded to the page's rtvgame.onKey. The page calls back through processJSMessage to choose
 * controllers, update players, authorize, buy, reinstall or inject touches, and screenshots are
 * captured asynchronously and returned as PNG bytes.
 */
package com.seltatro.rhtml5;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import org.apache.commons.io.output.ByteArrayOutputStream;
import com.seltatro.logger.Logger;
import com.seltatro.rtvgame.RTVAuth;
import com.seltatro.rtvgame.RTVGame;
import com.seltatro.rtvgame.RTVGameListener;
import com.seltatro.rtvgame.RTVPlayers;
import com.seltatro.rtvgame.players.RTVPlayersMulti;
import com.seltatro.rtvgame.screenshot.IScreenshot;
import com.seltatro.rtvgame.screenshot.ImageType;
import com.seltatro.rtvgame.screenshot.OnScreenshotListener;
import com.seltatro.utils.Util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkActivity;
import org.xwalk.core.XWalkGetBitmapCallback;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.internal.XWalkSettingsBridge;
import org.xwalk.core.internal.XWalkSettingsInternal;

public class RHtml5Activity extends XWalkActivity implements RTVGameListener, RTVPlayers.RTVPlayerHandler, OnScreenshotListener {
    private static final String TAG = RHtml5Activity.class.getSimpleName();

    /**
     * Taken from the scheme-specific part of the intent's data URI and kept across intents unless
     * a new non-empty value arrives; each onStart passes it to a new RTVGame.
     */
    protected String uuid = null;
    private XWalkView webView = null;
    private RTVGame game = null;
    private RTVPlayers players = null;
    /**
     * Measured in onStart and used to turn the page's fractional px/py coordinates into pixels for
     * processJSClick and processJSTouch.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Last pointer position set by the touch controller's "screen" key; click and drag keys replay
     * their touches at this position, read when the posted runnable runs rather than when the key
     * arrived.
     */
    private int touchX = 0;
    private int touchY = 0;
    /**
     * dragDownTime is shared by drag start, move and end so the three MotionEvents form one
     * gesture; touchDownTime plays the same role for the page's down/move/up touches.
     */
    private long dragDownTime = 0;
    private long touchDownTime = 0;
    /**
     * Loaded whenever the extra string yields no "url" entry.
     */
    private static final String DEFAULT_URL = "http://games.example/";
    private String loadUrl;
    /**
     * Controller id last requested by the page; it decides how onRTVPlayerKey reads keys. It stays
     * empty until the page sends "ctrler", so until then every key takes the forwarding branch.
     */
    private String ctrler = "";
    private String params;
    /**
     * Static name of the last key seen by dispatchKeyEvent, such as "UP" or "STOP"; it is only
     * written in this class.
     */
    public static String key = "";
    /**
     * Last non-empty "path" and "extra" intent extras; path is used as the prefix of the app cache
     * directory and extra is reparsed on every intent.
     */
    String path, extra;
    Map<String, String> extraMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the web view exists, so only fields are filled here; the page is loaded
        // later from onXWalkReady.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);

        // If the view is not ready yet, the new intent only updates fields and onXWalkReady will
        // load the resulting URL.
        if (webView != null) {
            webView.onNewIntent(intent);
            loadPage();
        }
    }

    /**
     * Empty or missing values never overwrite earlier ones, so a relaunch that carries only some
     * extras keeps the rest. loadUrl is the parsed map's "url" entry and is null when that entry
     * is absent, which makes loadPage fall back to DEFAULT_URL.
     */
    private void handleIntent(Intent intent) {
        String uuid = null;
        Uri data = intent.getData();
        if (data != null) {
            uuid = data.getSchemeSpecificPart();
        }
        String path = intent.getStringExtra("path");
        String extra = intent.getStringExtra("extra");

        if (!TextUtils.isEmpty(uuid)) {
            this.uuid = uuid;
        }
        if (!TextUtils.isEmpty(path)) {
            this.path = path;
        }
        if (!TextUtils.isEmpty(extra)) {
            this.extra = extra;
        }

        extraMap = Util.parseGetStrings(this.extra);
        loadUrl = extraMap.get("url");
    }

    /**
     * Does nothing until onXWalkReady has created the view; an empty loadUrl selects DEFAULT_URL.
     */
    private void loadPage() {
        if (webView != null) {
            if (TextUtils.isEmpty(loadUrl)) {
                webView.load(DEFAULT_URL, null);
            } else {
                webView.load(loadUrl, null);
            }
        }
    }

    @Override
    protected void onXWalkReady() {
        // Called by XWalkActivity once the Crosswalk runtime is ready, so all view setup and the
        // first page load happen here rather than in onCreate.
        webView = new XWalkView(this, this);
        webView.setUIClient(new XWalkUIClient(webView));
        webView.setResourceClient(new XWalkResourceClient(webView) {
            @Override
            public boolean shouldOverrideUrlLoading(XWalkView xWalkView, String url) {
                return super.shouldOverrideUrlLoading(xWalkView, url);
            }

            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                Logger.d("load done url");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After every finished load, the page's global ruulaiReady() function is
                        // invoked on the UI thread.
                        webView.evaluateJavascript("ruulaiReady()", new ValueCallback() {
                            @Override
                            public void onReceiveValue(Object o) {
                                String result = (String) o;
                                handleResult(result);
                            }

                            public void handleResult(String result) {
                            }
                        });
                    }
                });

            }

            @Override
            public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
                super.onReceivedLoadError(view, errorCode, description, failingUrl);
                Logger.d("load failed url");
                // A load error only offers the exit dialog; choosing cancel leaves the failed page
                // showing.
                onFailedRequest();
            }
        });

        try {
            // 暴力获取bridge包内的类操作
            Method method = XWalkSettings.class.getDeclaredMethod("getBridge");
            method.setAccessible(true);
            XWalkSettingsBridge bridge = (XWalkSettingsBridge) method.invoke(webView.getSettings());

            Field field = XWalkSettingsBridge.class.getDeclaredField("internal");
            field.setAccessible(true);
            XWalkSettingsInternal internal = (XWalkSettingsInternal) field.get(bridge);

            internal.setAllowFileAccess(true);
            internal.setJavaScriptEnabled(true);
            internal.setDomStorageEnabled(true);
            internal.setDatabaseEnabled(true);
            // 设置Application Caches缓存目录
            internal.setAppCacheEnabled(true);
            // The cache directory is the intent's path with "cache/" appended directly, so
            // "/data/game/" gives "/data/game/cache/".
            internal.setAppCachePath(path + "cache/");
            internal.setCacheMode(WebSettings.LOAD_DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "onXWalkReady: ", e);
        }

        // Exposes this activity to page scripts under the name "android"; the @JavascriptInterface
        // method processJSMessage is the entry point the page uses.
        webView.addJavascriptInterface(this, "android");
        setContentView(webView);
        // Uses the loadUrl that handleIntent computed in onCreate or a later onNewIntent.
        loadPage();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Keeps the display awake while the game is in the foreground.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Re-measured on every start, so scaled page touches follow the current display size.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        // A fresh players object and game are created on each start, and onStop unbinds and drops
        // the game, so a bound game exists only between onStart and onStop.
        players = new RTVPlayersMulti(this, 2);
        game = new RTVGame(uuid, players, this);

        // The listener is set before binding so screenshot requests made after binding reach
        // onScreenshot.
        game.setOnScreenshotListener(this);
        game.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // resumeTimers and onShow mirror the pauseTimers and onHide calls in onPause.
            webView.resumeTimers();
            webView.onShow();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (webView != null) {
            webView.pauseTimers();
            webView.onHide();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Nulling the game makes onRTVGameClose and processJSReinstall skip it once the activity
        // is stopped.
        if (game != null) {
            game.unbind(this);
            game = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nulled after destroy so the callbacks that check webView do nothing from then on.
        if (webView != null) {
            webView.onDestroy();
            webView = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (webView != null) {
            // Forwards results of activities started from the page to the view.
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    // OnScreenshotListener

    boolean screenshotPending = false;

    @Override
    public void onScreenshot(final IScreenshot screenshot) {
        // Only one capture runs at a time: the flag is set before posting and cleared in the
        // bitmap callback. A request arriving meanwhile, or while the view is null, is logged or
        // dropped and gets no reply.
        if (screenshotPending) {
            Log.w(TAG, "screenshoting!");
        } else if (webView != null) {
            screenshotPending = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.captureBitmapAsync(new XWalkGetBitmapCallback() {
                        @Override
                        public void onFinishGetBitmap(Bitmap bitmap, int response) {
                            // When the capture yields no bitmap, the reply carries width 0, height
                            // 0 and null bytes.
                            byte[] bytes = null;
                            int width = 0;
                            int height = 0;
                            if (bitmap != null) {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // The whole bitmap is encoded as PNG into memory, and width and
                                // height are taken from the same bitmap so they match the bytes.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                bytes = baos.toByteArray();
                                width = bitmap.getWidth();
                                height = bitmap.getHeight();
                                try {
                                    baos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                screenshot.onScreenshot(ImageType.PNG, width, height, bytes);
                            } catch (RemoteException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                            // Cleared even after a RemoteException, so a failed reply does not
                            // block later screenshots.
                            screenshotPending = false;
                        }
                    });
                }
            });
        }
    }

    // RTVGameListener

    @Override
    public void onRTVGameConnected() {
    }

    @Override
    public void onRTVGameDisconnected() {
        // Only drops the reference; no unbind is done, and later calls that check game skip it.
        game = null;
    }

    @Override
    public boolean onRTVGameClose() {
        // Shared by the game, both dialogs and reinstall: it unbinds if still bound, then finishes
        // the activity and returns true.
        if (game != null) {
            game.unbind(this);
            game = null;
        }
        finish();
        return true;
    }

    @Override
    public void onRTVPlayerJoin(int player) {
        Log.d(TAG, "有人加入游戏..." + player);
    }

    @Override
    public void onRTVPlayerLeave(int player) {
        Log.d(TAG, "有人离开游戏..." + player);
    }

    @Override
    public void onRTVPlayerKey(final int player, final String key, final String data) {
        try {
            // The data string is parsed as JSON before the controller is checked, so any key whose
            // data is not a JSON object is logged and ignored, including keys that would have been
            // forwarded to the page.
            JSONObject params = new JSONObject(data);
            switch (ctrler) {
                // For the touch controller, key names map to an index; an unknown key leaves -1,
                // which matches no case and does nothing.
                case "com.seltatro.ctrler.touch.v1_1": {
                    int index = -1;
                    switch (key) {
                        case "com.seltatro.key.click": {
                            index = 1;
                            break;
                        }
                        case "com.seltatro.key.comfirm": {
                            index = 2;
                            break;
                        }
                        case "com.seltatro.key.dragstart": {
                            index = 3;
                            break;
                        }
                        case "com.seltatro.key.dragmove": {
                            index = 4;
                            break;
                        }
                        case "com.seltatro.key.dragend": {
                            index = 5;
                            break;
                        }
                        // "screen" only moves the stored position and sends no event; for example,
                        // screen {"x":100,"y":200} followed by click taps at (100, 200).
                        case "com.seltatro.key.screen": {
                            index = 0;
                            break;
                        }
                    }
                    switch (index) {
                        case 0: {
                            // optInt gives 0 for a missing coordinate, so a "screen" key without x
                            // or y moves that axis to 0.
                            touchX = params.optInt("x");
                            touchY = params.optInt("y");
                            break;
                        }
                        // "click" and "comfirm" both produce a full tap: a down and an up at the
                        // stored position.
                        case 1:
                        case 2: {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The down and up share one downTime, so the view sees them as
                                    // a single gesture.
                                    long downTime = SystemClock.uptimeMillis();
                                    MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, touchX, touchY, 0);
                                    webView.onTouchEvent(down);
                                    MotionEvent up = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, touchX, touchY, 0);
                                    webView.onTouchEvent(up);
                                    down.recycle();
                                    up.recycle();
                                }
                            });
                            break;
                        }
                        case 3: {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Drag start records its down time on the UI thread; move and
                                    // end reuse it as their gesture start.
                                    dragDownTime = SystemClock.uptimeMillis();
                                    MotionEvent down = MotionEvent.obtain(dragDownTime, dragDownTime, MotionEvent.ACTION_DOWN, touchX, touchY, 0);
                                    webView.onTouchEvent(down);
                                    down.recycle();
                                }
                            });
                            break;
                        }
                        case 4: {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each move uses the stored position as it is when this
                                    // runnable runs, so "screen" keys between dragmove keys steer
                                    // the drag.
                                    MotionEvent move = MotionEvent.obtain(dragDownTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, touchX, touchY, 0);
                                    webView.onTouchEvent(move);
                                    move.recycle();
                                }
                            });
                            break;
                        }
                        case 5: {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MotionEvent up = MotionEvent.obtain(dragDownTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, touchX, touchY, 0);
                                    webView.onTouchEvent(up);
                                    up.recycle();
                                }
                            });
                            break;
                        }
                    }
                    break;
                }
                // Any other controller id, including the empty one before the page picks a
                // controller, sends the player number, key and raw data string to the page's
                // rtvgame.onKey.
                default: {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // quote() escapes the values so they cannot break out of the JS string literals
                            webView.evaluateJavascript("rtvgame.onKey(" + player + ", " + JSONObject.quote(key) + ", " + JSONObject.quote(data) + ");", new ValueCallback() {
                                @Override
                                public void onReceiveValue(Object o) {
                                    String result = (String) o;
                                    handleResult(result);
                                }

                                public void handleResult(String result) {

                                }
                            });
                        }
                    });
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onRTVPlayerKey: ", e);
        }
    }

    // JavascriptInterface

    @JavascriptInterface
    public String processJSMessage(String what, String message) {
        // Dispatches on the "what" name from page scripts; an unknown name returns "" without
        // doing anything, and each handler below also returns "".
        String result = "";
        if ("start".equals(what)) {
            result = processJSStart(message);
        } else if ("ctrler".equals(what)) {
            result = processJSCtrler(message);
        } else if ("update".equals(what)) {
            result = processJSUpdate(message);
        } else if ("auth".equals(what)) {
            result = processJSAuth(message);
        } else if ("purchase".equals(what)) {
            result = processJSPurchase(message);
        } else if ("reinstall".equals(what)) {
            result = processJSReinstall(message);
        } else if ("click".equals(what)) {
            result = processJSClick(message);
        } else if ("touch".equals(what)) {
            result = processJSTouch(message);
        }
        return result;
    }

    public String processJSClick(String message) {
        try {
            final JSONObject clickInfo = new JSONObject(message);
            // px and py are fractions of the screen, so px 0.5 and py 0.25 on a 1920x1080 screen
            // tap at (960, 270); optDouble gives NaN for a missing value.
            final float x = (float) (screenWidth * clickInfo.optDouble("px"));
            final float y = (float) (screenHeight * clickInfo.optDouble("py"));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    long downTime = SystemClock.uptimeMillis();
                    MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
                    webView.onTouchEvent(down);
                    MotionEvent up = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
                    webView.onTouchEvent(up);
                    down.recycle();
                    up.recycle();
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "process js click", e);
        }
        return "";
    }

    public String processJSTouch(String message) {
        try {
            JSONObject touchInfo = new JSONObject(message);
            final float x = (float) (screenWidth * touchInfo.optDouble("px"));
            final float y = (float) (screenHeight * touchInfo.optDouble("py"));
            String event = touchInfo.optString("event");
            // "down" stores touchDownTime for the following move and up events; any other event
            // name is ignored.
            if ("down".equals(event)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        touchDownTime = SystemClock.uptimeMillis();
                        MotionEvent down = MotionEvent.obtain(touchDownTime, touchDownTime, MotionEvent.ACTION_DOWN, x, y, 0);
                        webView.onTouchEvent(down);
                        down.recycle();
                    }
                });
            } else if ("up".equals(event)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MotionEvent up = MotionEvent.obtain(touchDownTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
                        webView.onTouchEvent(up);
                        up.recycle();
                    }
                });
            } else if ("move".equals(event)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MotionEvent move = MotionEvent.obtain(touchDownTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0);
                        webView.onTouchEvent(move);
                        move.recycle();
                    }
                });
            }
        } catch (Exception e) {
            Log.d(TAG, "process js touch", e);
        }
        return "";
    }

    public String processJSStart(String message) {
        return "";
    }

    public String processJSCtrler(String message) {
        // Does nothing until onStart has created players. The message looks like
        // {"player":1,"ctrler":"..."}; the controller id is stored only after require returns
        // without throwing.
        if (players != null) {
            try {
                JSONObject requireInfo = new JSONObject(message);
                int player = requireInfo.optInt("player");
                String ctrler = requireInfo.optString("ctrler");
                players.require(player, ctrler);
                this.ctrler = ctrler;
            } catch (Exception e) {
                Log.d(TAG, "process js ctrler", e);
            }
        }
        return "";
    }

    public String processJSUpdate(String message) {
        if (players != null) {
            try {
                JSONObject updateInfo = new JSONObject(message);
                int player = updateInfo.optInt("player");
                // params arrives as a string holding JSON and is parsed again for players.update;
                // if that parse fails, the error is logged and the stored params stay unchanged.
                String params = updateInfo.optString("params");
                players.update(player, new JSONObject(params));
                this.params = params;
            } catch (Exception e) {
                Log.d(TAG, "process js ctrler", e);
            }
        }
        return "";
    }

    public String processJSPurchase(String message) {
        if (players != null) {
            try {
                JSONObject purchaseInfo = new JSONObject(message);
                int player = purchaseInfo.optInt("player");
                // The player number and item id are logged and passed to players.purchase along
                // with a result callback.
                String itemid = purchaseInfo.optString("itemid");
                Log.d(TAG, "purchase " + player + " " + itemid);
                players.purchase(player, itemid, new RTVPlayers.RTVPlayerCallback() {
                    @Override
                    public void onRTVPlayerResult(int i, RTVAuth rtvAuth, Error error) {
                        Log.d(TAG, "purchase result " + i);
                        if (rtvAuth.checkPurchaseResult()) {
                        }
                    }
                });
            } catch (Exception e) {
                Log.d(TAG, "process js ctrler", e);
            }
        }
        return "";
    }

    public String processJSAuth(String message) {
        if (players != null) {
            try {
                JSONObject authInfo = new JSONObject(message);
                int player = authInfo.optInt("player");
                // Requests authorization of the given player at the given level; a missing field
                // is sent as 0.
                int level = authInfo.optInt("level");
                players.auth(player, level, new RTVPlayers.RTVPlayerCallback() {
                    @Override
                    public void onRTVPlayerResult(int i, RTVAuth rtvAuth, Error error) {
                        // Fields are collected only when the callback reports no error, and uuid
                        // and token are added only when they are non-null.
                        if (error == null) {
                            JSONObject result = new JSONObject();
                            try {
                                result.put("username", rtvAuth.username);
                                result.put("age", rtvAuth.age);
                                result.put("index", i);
                                result.put("avatarUrl", rtvAuth.avatarUrl);
                                if (rtvAuth.uuid != null) {
                                    result.put("uuid", rtvAuth.uuid);
                                }
                                if (rtvAuth.token != null) {
                                    result.put("token", rtvAuth.token);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "parse key error", e);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.d(TAG, "process js ctrler", e);
            }
        }
        return "";
    }

    public String processJSReinstall(String message) {
        // Closes the activity when game.reinstall() returns null or an empty string; a non-empty
        // return keeps it running. With no bound game nothing happens.
        if (game != null && TextUtils.isEmpty(game.reinstall())) {
            onRTVGameClose();
        }
        return "";
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event is consumed by returning true, so none reaches the web view or the
        // default back handling. Only a BACK press acts, by opening the quit dialog; the others
        // just record a name in key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            key = "BACK";
            onQuitRequest();
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
            key = "UP";
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
            key = "DOWN";
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
            key = "LEFT";
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
            key = "RIGHT";
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            key = "CENTER";
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            key = "ENTER";
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            // MENU is recorded on both press and release, unlike the keys above, which only match
            // on ACTION_DOWN.
            key = "MENU";
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // Any other release is recorded as "STOP"; presses of unlisted keys leave key
            // unchanged.
            key = "STOP";
        }

        return true;
    }

    /**
     * Shows a confirmation dialog on the UI thread; "退出" closes through onRTVGameClose and "取消"
     * only dismisses.
     */
    public void onQuitRequest() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(RHtml5Activity.this).setTitle("")
                        .setMessage("确定退出程序？")
                        .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onRTVGameClose();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Same dialog shape as onQuitRequest, shown after a page load error; exiting goes through
     * onRTVGameClose.
     */
    public void onFailedRequest() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(RHtml5Activity.this).setTitle("")
                        .setMessage("加载失败，是否退出？")
                        .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onRTVGameClose();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }
}
