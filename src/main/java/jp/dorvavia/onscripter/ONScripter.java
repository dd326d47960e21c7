/*
 * Hosts a native script engine in a full-screen Activity: onCreate reads the script directory,
 * extra data and session id from the launching Intent, then initScreen sizes a GL surface to the
 * engine's aspect ratio and holds a wake lock across pause and resume. The public methods that
 * take char[] names resolve them against the static gCurrentDirectoryPath, so onCreate must set
 * that path first. A remote game service is bound in onStart and released in onStop, and its
 * player key events are turned into nativeKey calls on the surface. Progress and error reports
 * reach the UI through messageHandler.
 */
package jp.dorvavia.onscripter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.seltatro.logger.Logger;
import com.seltatro.rtvgame.RTVGame;
import com.seltatro.rtvgame.RTVGameListener;
import com.seltatro.rtvgame.RTVPlayers;
import com.seltatro.rtvgame.players.RTVPlayersOne;
import com.seltatro.rtvgame.screenshot.IScreenshot;
import com.seltatro.rtvgame.screenshot.OnScreenshotListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ONScripter extends Activity implements RTVGameListener, RTVPlayers.RTVPlayerHandler, OnScreenshotListener {
    private static final String TAG = ONScripter.class.getSimpleName();

    /**
     * Set in onCreate and never cleared, so getONScripter returns null only before the first
     * onCreate.
     */
    private static ONScripter instance = null;

    private DemoGLSurfaceView glSurfaceView = null;
    private AudioThread audioThread = null;
    private PowerManager.WakeLock wakeLock = null;
    private AlertDialog.Builder alertBuilder = null;
    private ProgressDialog progressDialog = null;

    public static String gCurrentDirectoryPath;

    String extraData;

    public static boolean gRenderFontOutline;

    private native int nativeInitJavaCallbacks();
    private native int nativeGetWidth();
    private native int nativeGetHeight();

    /**
     * Runs from onCreate and again when messageHandler receives progress -1. The wake lock is
     * created only on the first run.
     */
    private void initScreen() {
        // Runs first, so the native width and height read below come after the callbacks are set
        // up.
        nativeInitJavaCallbacks();

        audioThread = new AudioThread(this);

        glSurfaceView = new DemoGLSurfaceView(this);
        glSurfaceView.setFocusableInTouchMode(true);
        glSurfaceView.setFocusable(true);
        glSurfaceView.requestFocus();

        int surfaceWidth;
        int surfaceHeight;
        int nativeWidth = nativeGetWidth();
        int nativeHeight = nativeGetHeight();

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        // On KitKat and later the bars are hidden, so the full physical size from getRealSize
        // replaces the smaller display size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            Point realSize = new Point(0, 0);
            display.getRealSize(realSize);
            screenWidth = realSize.x;
            screenHeight = realSize.y;
        }

        // When the screen is narrower than the engine's aspect ratio, the surface fills the whole
        // screen. Otherwise the surface uses the full screen height and a width of height times
        // the native aspect. For a 601-pixel-high screen and a 640x480 engine, the width is
        // 601*640/480 = 801, which becomes 800.
        if (screenWidth*nativeHeight < screenHeight*nativeWidth) {
            surfaceWidth = screenWidth;
            surfaceHeight = screenHeight;
        }
        else {
            // The & ~1 applies after the division and clears the low bit, so the width is always
            // even. This branch divides by nativeHeight.
            surfaceWidth = screenHeight*nativeWidth/nativeHeight & ~1;
            surfaceHeight = screenHeight;
        }

        FrameLayout surfaceFrame = new FrameLayout( this );
        FrameLayout.LayoutParams frameParam = new FrameLayout.LayoutParams(surfaceWidth, surfaceHeight);
        // Only horizontal centering is set, because the height always equals the screen height.
        frameParam.gravity = Gravity.CENTER_HORIZONTAL;
        surfaceFrame.addView(glSurfaceView, frameParam);
        setContentView(surfaceFrame);

        if (wakeLock == null) {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ONScripter");
            wakeLock.acquire();
        }
    }

    public void playVideo(char[] name) {
        try {
            String url = gCurrentDirectoryPath + "/" + new String(name);
            url = "file://"+url;
            url = url.replace('\\', '/');
            Log.v("ONS", "playVideo: "+url);
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/*");
            startActivityForResult(intent, -1);
        } catch( Exception e ) {
            Log.e( "ONS", "playVideo error:  " + e.getClass().getName() );
        }
    }

    /**
     * Opens a script-relative file and returns a raw descriptor. Mode 0 opens the file read-only.
     * Any other mode opens it write-only and creates it if it is missing. The method returns -1 if
     * the open fails.
     */
    public int getFD(char[] name, int mode) {
        ParcelFileDescriptor pfd;

        Logger.d("get FD "+new String(name)+" "+mode+" "+Build.VERSION.SDK_INT);

        try {
            if( mode == 0 ) {
                String url = gCurrentDirectoryPath + "/" + new String(name);
                url = url.replace('\\', '/');
                pfd = ParcelFileDescriptor.open(new File(url), ParcelFileDescriptor.MODE_READ_ONLY);
            }
            else{
                String url = gCurrentDirectoryPath + "/" + new String(name);
                url = url.replace('\\', '/');
                pfd = ParcelFileDescriptor.open(new File(url), ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE);
            }
        } catch( Exception e ) {
            Log.e( "ONS", "getFD error: " + new String(name));
            Log.e( "ONS", "getFD error:  " + e.getClass().getName() );
            return -1;
        }

        // detachFd hands ownership of the descriptor to the caller, so the caller must close it.
        return pfd.detachFd();
    }

    public static ONScripter getONScripter() { return instance; }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    	
        instance = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        alertBuilder = new AlertDialog.Builder(this);
        progressDialog = new ProgressDialog(this);
        gRenderFontOutline = true;

        // These values may be null if the Intent lacks them. gCurrentDirectoryPath would then make
        // file paths start with "null/".
        gCurrentDirectoryPath = getIntent().getStringExtra("path");
        extraData = getIntent().getStringExtra("extra");
        Uri uri = getIntent().getData();
        // A data URI takes precedence over the "uuid" extra. Its scheme-specific part is used as
        // the session id that onStart passes to RTVGame.
        if (uri != null) {
            uuid = uri.getSchemeSpecificPart();
        } else {
            uuid = getIntent().getStringExtra("uuid");
        }
        Logger.d("script path "+gCurrentDirectoryPath);

        initScreen();
    }

    @Override
    protected void onPause() {
        // Paired with the re-acquire in onResume, so the screen stays awake only while the
        // activity is in the foreground.
        if (wakeLock != null) {
            wakeLock.release();
        }
        super.onPause();
        if (glSurfaceView != null) {
            glSurfaceView.onPause();
        }
        if (audioThread != null) {
            audioThread.onPause();
        }
    }

    @Override
    protected void onResume() {
        // The isHeld check avoids acquiring the lock twice when onResume runs without a matching
        // release.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        super.onResume();
        if (glSurfaceView != null) {
            glSurfaceView.onResume();
        }
        if (audioThread != null) {
            audioThread.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (glSurfaceView != null) {
            glSurfaceView.onStop();
        }
        // This unbind pairs with the bind in onStart, so each start and stop cycle creates and
        // drops a fresh RTVGame.
        if (rtvGame != null) {
            rtvGame.unbind(this);
            rtvGame = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (glSurfaceView != null) {
            glSurfaceView.exitApp();
        }
        super.onDestroy();
    }

    /**
     * Reuses the shared builder, so the title, message and Quit button are overwritten on each
     * call. Pressing Quit finishes the activity.
     */
    private void showErrorDialog(String error) {
        alertBuilder.setTitle("Error");
        alertBuilder.setMessage(error);
        alertBuilder.setPositiveButton("Quit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
        alertBuilder.create().show();
    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs there even
     * when sendMessage is called from another thread. A current value of -1 means the work is done
     * and the screen is built. A value of -2 means the error in "message" is shown. Any other
     * value updates the progress bar.
     */
    final Handler messageHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                int progress = msg.getData().getInt("current");

                if (progress == -1){
                    progressDialog.dismiss();
                    initScreen();
                }
                else if (progress == -2){
                    progressDialog.dismiss();

                    String errorStr =  msg.getData().getString("message");
                    showErrorDialog(errorStr);
                }
                else {
                    progressDialog.setMessage(msg.getData().getString("message"));
                    int total = msg.getData().getInt("total");
                    // The max is changed only when the total differs, which avoids resetting it on
                    // every update.
                    if (total != progressDialog.getMax())
                        progressDialog.setMax(total);
                    progressDialog.setProgress(progress);
                }
            }
        };

    /**
     * Packs the arguments into a Bundle under the keys that handleMessage reads. The current value
     * carries the -1 and -2 signal codes.
     */
    public void sendMessage(int current, int total, String str){
        Message msg = messageHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("total", total);
        bundle.putInt("current", current);
        bundle.putString("message", str);
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
    }


    protected String uuid = null;
    protected RTVGame rtvGame = null;
    protected RTVPlayersOne rtvPlayersOne = null;

    @Override
    protected void onStart() {
        super.onStart();
        // Both objects are rebuilt on every start, after onStop has dropped the previous game.
        rtvPlayersOne = new RTVPlayersOne(this);
        rtvGame = new RTVGame(uuid, rtvPlayersOne, this);
        rtvGame.setOnScreenshotListener(this);
        rtvGame.bind(this);

        // Maps local Android keys to the service's key names. DPAD_CENTER and ENTER both map to
        // confirm. onRTVPlayerKey applies the reverse mapping.
        Map<Integer, String> mapping = new HashMap<>();
        mapping.put(KeyEvent.KEYCODE_DPAD_UP, "com.seltatro.key.up");
        mapping.put(KeyEvent.KEYCODE_DPAD_DOWN, "com.seltatro.key.down");
        mapping.put(KeyEvent.KEYCODE_DPAD_LEFT, "com.seltatro.key.left");
        mapping.put(KeyEvent.KEYCODE_DPAD_RIGHT, "com.seltatro.key.right");
        mapping.put(KeyEvent.KEYCODE_DPAD_CENTER, "com.seltatro.key.confirm");
        mapping.put(KeyEvent.KEYCODE_ENTER, "com.seltatro.key.confirm");
        mapping.put(KeyEvent.KEYCODE_MENU, "com.seltatro.key.menu");
        mapping.put(KeyEvent.KEYCODE_BACK, "com.seltatro.key.back");
        rtvPlayersOne.addAndroidKeys(mapping);
    }

    @Override
    public void onScreenshot(IScreenshot screenshot) {

    }

    @Override
    public void onRTVGameConnected() {
        try {
            // Player id -1 is passed unchanged to require and update. Any exception is only
            // logged.
            rtvPlayersOne.require(-1, "com.seltatro.ctrler.normal.v1_1");
            rtvPlayersOne.update(-1, new JSONObject("{'flags':['button_1']}"));
        } catch (Exception e) {
            Log.e(TAG, "onRTVGameConnected: ", e);
        }
    }

    @Override
    public void onRTVGameDisconnected() {
        // The game reference is only dropped here, with no unbind, unlike in onStop and
        // onRTVGameClose.
        rtvGame = null;
    }

    @Override
    public boolean onRTVGameClose() {
        if (rtvGame != null) {
            rtvGame.unbind(this);
            rtvGame = null;
        }
        finish();
        return true;
    }

    @Override
    public void onRTVPlayerJoin(int playerId) {
        Log.d(TAG, "有人加入游戏..." + playerId);
    }

    @Override
    public void onRTVPlayerLeave(int playerId) {
        Log.d(TAG, "有人离开游戏..." + playerId);
    }

    /**
     * Translates a named key plus a JSON extra into a nativeKey call. Both menu and back become
     * KEYCODE_BACK.
     */
    @Override
    public void onRTVPlayerKey(int playerId, String name, String extra) {
        Log.d(TAG, "onKey = " + name + " " + extra);
        int keyCode = -1;
        int keyState = -1;
        try {
            switch(name) {
                case "com.seltatro.key.up":
                    keyCode = KeyEvent.KEYCODE_DPAD_UP;
                    break;
                case "com.seltatro.key.down":
                    keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                    break;
                case "com.seltatro.key.left":
                    keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                    break;
                case "com.seltatro.key.right":
                    keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                    break;
                case "com.seltatro.key.confirm":
                    keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
                    break;
                case "com.seltatro.key.back":
                case "com.seltatro.key.menu":
                    // the TV's back key and the controller's menu key are delivered as the back key
                    keyCode = KeyEvent.KEYCODE_BACK;
                    break;
            }
            JSONObject info = new JSONObject(extra);
            // Only the string "0" counts as a release. Any other value, including a missing
            // "pressed" field (optString gives ""), counts as a press. For example,
            // {"pressed":"1"} gives ACTION_DOWN.
            if ("0".equals(info.optString("pressed"))) {
                keyState = KeyEvent.ACTION_UP;
            } else {
                keyState = KeyEvent.ACTION_DOWN;
            }
        } catch (Exception e) {
            Log.e(TAG, "onRTVPlayerKey: ", e);
        }

        // Unknown key names leave keyCode at -1. Unparseable extra JSON leaves keyState at -1. Either way nothing reaches
        // native code.
        if(keyCode != -1 && keyState != -1) {
            if(keyState == KeyEvent.ACTION_DOWN) {
                // nativeKey takes 0 for a press and 1 for a release, which is the reverse of the
                // order of the ACTION constants.
                glSurfaceView.nativeKey(keyCode, 0);
            } else if(keyState == KeyEvent.ACTION_UP) {
                glSurfaceView.nativeKey(keyCode, 1);
            }
        }
    }

    /**
     * Forwards a local key as player 1 through the mapping added in onStart. rtvPlayersOne is null
     * until onStart has run.
     */
    public void onAndroidKey(int key, boolean down) {
        this.rtvPlayersOne.mapAndroidKey(1, key, down);
    }
}
