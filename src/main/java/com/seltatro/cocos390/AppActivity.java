/*
 * Hosts a Cocos2d-x JavaScript game and links it to an RTV game service. Messages from script
 * arrive in processJSMessage. The "start" message builds the players object and the game binding,
 * and the player, auth and purchase handlers need that object. Service events, player callbacks
 * and hardware keys come back to the script as rtvgame.* calls through NativeCalls.jniRunJsScript.
 * Screenshot requests are answered by reading the GL surface and passing PNG bytes back through
 * IScreenshot. The close path unbinds the game and ends the director.
 */
package com.seltatro.cocos390;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import org.apache.commons.io.output.ByteArrayOutputStream;
import com.seltatro.rtvgame.RTVAuth;
import com.seltatro.rtvgame.RTVGame;
import com.seltatro.rtvgame.RTVGameListener;
import com.seltatro.rtvgame.RTVPlayers;
import com.seltatro.rtvgame.players.RTVPlayersMulti;
import com.seltatro.rtvgame.screenshot.IScreenshot;
import com.seltatro.rtvgame.screenshot.ImageType;
import com.seltatro.rtvgame.screenshot.OnScreenshotListener;
import com.seltatro.utils.Constant;

import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AppActivity extends Cocos2dxActivity implements NativeCalls.Runtime, RTVGameListener,
        RTVPlayers.RTVPlayerHandler, OnScreenshotListener {

    private static final String TAG = AppActivity.class.getSimpleName();
    /**
     * Holds the last hardware key name between events, so a key event that matches no branch in
     * dispatchKeyEvent resends the previous name.
     */
    public static String key = "";
    private RTVGame rtvGame = null;
    private RTVPlayers rtvPlayers = null;

    /**
     * processJSStart passes whatever value this holds when the start message arrives to RTVGame.
     */
    protected String uuid = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        Constant.init(this.getApplicationContext());
        // The activity is handed to NativeCalls as its Runtime before main.js is started, so
        // script messages have a receiver.
        NativeCalls.initRuntime(this);
        onStartGame();
    }

    public void onStartGame() {
        NativeCalls.start("", "main.js");
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Log.d(TAG, "onCreateView");
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // RGB565 with a 16-bit depth and 8-bit stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    public static AppActivity getApp() {
        // getContext is static in the base activity; the cast assumes the running activity is this
        // class.
        return (AppActivity) getContext();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Keeps the display awake while the game is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the game binding is released; rtvPlayers stays set, so player messages are still
        // accepted until a new start replaces it.
        if (rtvGame != null) {
            rtvGame.unbind(this);
            rtvGame = null;
        }
    }

    @Override
    protected void onLoadNativeLibraries() {
    }

    @Override
    public void onRTVGameConnected() {
    }

    @Override
    public void onRTVGameDisconnected() {
        // The reference is dropped without unbind, since the connection is already gone.
        rtvGame = null;
    }

    @Override
    public boolean onRTVGameClose() {
        // Reached from the service, the exit dialog and a reinstall with no URL; it unbinds if
        // still bound, then ends the Cocos director, and reports the close as handled.
        if (rtvGame != null) {
            rtvGame.unbind(this);
            rtvGame = null;
        }
        NativeCalls.jniRunJsScript("cc.director.end()");
        return true;
    }

    @Override
    public void onRTVPlayerJoin(int index) {
        Log.d(TAG, "有人加入游戏..." + index);
        NativeCalls.jniRunJsScript("rtvgame.onJoin(" + index + ")");
    }

    @Override
    public void onRTVPlayerLeave(int index) {
        Log.d(TAG, "有人离开游戏..." + index);
        NativeCalls.jniRunJsScript("rtvgame.onLeave(" + index + ")");
    }

    @Override
    public void onRTVPlayerKey(int index, String key, String param) {
        try {
            Log.d(TAG, "onKey = " + key + " " + param);
            // The key becomes a quoted string literal (a null key becomes "null"), and param is
            // passed as a JSON literal. For index 2, key A and param {"x":1}, the script runs
            // rtvgame.onKey(2,"A",{"x":1}). A param that fails to parse is logged and the event is
            // dropped.
            NativeCalls.jniRunJsScript("rtvgame.onKey(" + index + "," + JSONObject.quote(String.valueOf(key)) + ","
                    + toJsonLiteral(param) + ")");
        } catch (Exception e) {
            Log.e(TAG, "parse key error", e);
        }
    }

    /**
     * Turns text into something the script can take as a literal by parsing its first JSON value.
     * Strings are re-quoted, so abc becomes "abc". Objects, arrays, numbers and booleans use their
     * own toString. Null text gives null, and empty text throws JSONException.
     */
    private static String toJsonLiteral(final String text) throws JSONException {
        if (text == null) {
            return "null";
        }
        Object value = new JSONTokener(text).nextValue();
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        return String.valueOf(value);
    }

    @Override
    public String processJSMessage(final String method, final String argument) {
        if ("start".equals(method)) {
            return processJSStart(argument);
        } else if ("ctrler".equals(method)) {
            return processJSCtrler(argument);
        } else if ("update".equals(method)) {
            return processJSUpdate(argument);
        } else if ("auth".equals(method)) {
            return processJSAuth(argument);
        } else if ("purchase".equals(method)) {
            return processJSPurchase(argument);
        } else if ("reinstall".equals(method)) {
            return processJSReinstall(argument);
        }
        return "";
    }

    public String processJSStart(String argument) {
        try {
            JSONObject obj = new JSONObject(argument);
            // optInt yields 0 when "players" is absent or not numeric.
            int maxPlayers = obj.optInt("players");
            // Every later player handler checks rtvPlayers, so messages sent before start are
            // ignored.
            rtvPlayers = new RTVPlayersMulti(this, maxPlayers);
            // the service knows the game by its uuid
            rtvGame = new RTVGame(uuid, rtvPlayers, this);
            // The screenshot listener is registered before bind, so it is in place when the
            // service connects.
            rtvGame.setOnScreenshotListener(this);
            rtvGame.bind(this);
        } catch (Exception ex) {
            Log.d(TAG, "process js start", ex);
        }
        return "";
    }

    public String processJSCtrler(String argument) {
        if (rtvPlayers != null) {
            try {
                JSONObject obj = new JSONObject(argument);
                // Expects {"player":n,"ctrler":name}; a missing player reads as 0 and a missing
                // ctrler as an empty string.
                int index = obj.optInt("player");
                String ctrler = obj.optString("ctrler");
                rtvPlayers.require(index, ctrler);
            } catch (Exception ex) {
                Log.d(TAG, "process js ctrler", ex);
            }
        }
        return "";
    }

    public String processJSUpdate(String argument) {
        if (rtvPlayers != null) {
            try {
                JSONObject obj = new JSONObject(argument);
                int index = obj.optInt("player");
                // optJSONObject gives null when params is absent or not an object, and that null
                // is passed on as is.
                JSONObject update = obj.optJSONObject("params");
                rtvPlayers.update(index, update);
            } catch (Exception ex) {
                Log.d(TAG, "process js ctrler", ex);
            }
        }
        return "";
    }

    public String processJSPurchase(String argument) {
        if (rtvPlayers != null) {
            try {
                JSONObject obj = new JSONObject(argument);
                int index = obj.optInt("player");
                String itemId = obj.optString("itemid");

                Log.d(TAG, "purchase " + index + " " + itemId);
                rtvPlayers.purchase(index, itemId, new RTVPlayers.RTVPlayerCallback() {
                    @Override
                    public void onRTVPlayerResult(int index, RTVAuth auth, Error error) {
                        Log.d(TAG, "purchase result " + index);
                        // The outcome comes only from auth, not from the error argument. Success
                        // runs rtvgame.onPurchase(1, true, null); failure quotes the purchase
                        // error text as the third argument.
                        if (auth.checkPurchaseResult()) {
                            NativeCalls.jniRunJsScript("rtvgame.onPurchase(" + index + ", true, null);");
                        } else {
                            NativeCalls.jniRunJsScript("rtvgame.onPurchase(" + index + ", false, "
                                    + JSONObject.quote(String.valueOf(auth.checkPurchaseError())) + ");");
                        }
                    }
                });
            } catch (Exception ex) {
                Log.d(TAG, "process js ctrler", ex);
            }
        }
        return "";
    }

    public String processJSAuth(String argument) {
        if (rtvPlayers != null) {
            try {
                JSONObject obj = new JSONObject(argument);
                int index = obj.optInt("player");
                // The "level" field is the required auth level, defaulting to 0.
                int required = obj.optInt("level");
                rtvPlayers.auth(index, required, new RTVPlayers.RTVPlayerCallback() {
                    @Override
                    public void onRTVPlayerResult(int index, RTVAuth auth, Error error) {
                        // A failed auth calls rtvgame.onAuth(index, null, "message"), with the
                        // message quoted as a string literal.
                        if (error != null) {
                            NativeCalls.jniRunJsScript("rtvgame.onAuth("
                                    + index + ", null ," + JSONObject.quote(String.valueOf(error.getLocalizedMessage())) + ")");
                        } else {
                            JSONObject authJson = new JSONObject();
                            try {
                                // org.json's put with a null value removes the key, so a null
                                // username or avatarUrl is simply absent. uuid and token are added
                                // only when present. The object's toString is spliced in as a
                                // JavaScript object literal, for example
                                // rtvgame.onAuth(1,{"username":"a","age":9,"index":1,"avatarUrl":"u"}).
                                authJson.put("username", auth.username);
                                authJson.put("age", auth.age);
                                authJson.put("index", index);
                                authJson.put("avatarUrl", auth.avatarUrl);
                                if (auth.uuid != null) {
                                    authJson.put("uuid", auth.uuid);
                                }
                                if (auth.token != null) {
                                    authJson.put("token", auth.token);
                                }
                                Log.d(TAG, "auth " + index + " " + authJson);
                                NativeCalls.jniRunJsScript("rtvgame.onAuth(" + index + "," + authJson + ")");
                            } catch (Exception ex) {
                                Log.e(TAG, "parse key error", ex);
                                // A failure while building the object is reported to the script
                                // the same way as a service error.
                                NativeCalls.jniRunJsScript("rtvgame.onAuth("
                                        + index + ", null ," + JSONObject.quote(String.valueOf(ex.getLocalizedMessage())) + ")");
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                Log.d(TAG, "process js ctrler", ex);
            }
        }
        return "";
    }

    public String processJSReinstall(String reason) {
        if (rtvGame != null) {
            // An empty or null URL closes the game; otherwise the quoted URL is handed to the
            // script. Nothing happens if no game is bound.
            String url = rtvGame.reinstall();
            if (TextUtils.isEmpty(url)) {
                onRTVGameClose();
            } else {
                NativeCalls.jniRunJsScript("rtvgame.onReinstall(" + JSONObject.quote(url) + ")");
            }
        }
        return "";
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent keyEvent) {
        // The listed keys are named only on ACTION_DOWN, except MENU, which sends MENU on both
        // down and up. Any other ACTION_UP, including releasing a D-pad key, sends STOP. Pressing
        // and releasing LEFT therefore sends LEFT, then STOP. BACK down also opens the exit
        // dialog.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            key = "BACK";
            onQuitRequest();
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            key = "UP";
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            key = "DOWN";
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            key = "LEFT";
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            key = "RIGHT";
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            key = "CENTER";
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            key = "ENTER";
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            key = "MENU";
        } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            key = "STOP";
        }
        // Every key event is forwarded as player 1 with source hardware and then consumed, so the
        // base activity never sees keys, including BACK.
        NativeCalls.jniRunJsScript("rtvgame.onKey(1,\"" + key + "\", {\"source\":\"hardware\"})");
        return true;
    }

    public void onQuitRequest() {
        // The dialog is built on the UI thread; if the caller is already there, runOnUiThread runs
        // it at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(AppActivity.this)
                        .setTitle("").setMessage("确定退出程序？")
                        .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming exit goes through the same close path as a service
                                // close.
                                onRTVGameClose();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
    }

    @Override
    public void onScreenshot(final IScreenshot screenshot) {
        // With no surface, the request gets no answer at all.
        if (getGLSurfaceView() != null) {
            getGLSurfaceView().screenshot(new Cocos2dxGLSurfaceView.OnScreenshotListener() {
                @Override
                public void onScreenshot(Bitmap bitmap) {

                    byte[] data = null;
                    int width = 0;
                    int height = 0;

                    // A null bitmap is reported as a 0 by 0 image with null data instead of being
                    // skipped.
                    if (bitmap != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value of 100 has no effect here.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        data = baos.toByteArray();
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                        try {
                            baos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // RemoteException shows the callback crosses a process boundary; a failed
                        // delivery is only logged.
                        screenshot.onScreenshot(ImageType.PNG, width, height, data);
                    } catch (RemoteException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            });
        }
    }
}
