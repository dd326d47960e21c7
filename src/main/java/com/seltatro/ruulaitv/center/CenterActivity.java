/*
 * Main screen of the TV app: it shows a splash layout, then after 2 seconds a side tab bar that
 * swaps one fragment per tab into center_container. It also keeps a binding to a game-packages
 * service found by intent resolution. onCreate schedules the delayed setup: first-run asset copy,
 * boot service start, bind, layout and initView. It also starts a heartbeat thread that rebinds
 * when the service does not answer. Service callbacks and Presenter data fill the device name, IP
 * text and connect QR code. Registered fragments see key and touch events first, and the up and
 * down keys move between tabs.
 */
package com.seltatro.ruulaitv.center;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import me.grantland.widget.AutofitHelper;
import com.seltatro.libruulaitv.RTVEntry;
import com.seltatro.logger.Logger;
import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.ruulaitv.BuildConfig;
import com.seltatro.ruulaitv.IConstant;
import com.seltatro.ruulaitv.R;
import com.seltatro.ruulaitv.center.fragment.BaseFragment;
import com.seltatro.ruulaitv.center.fragment.LiveFragment;
import com.seltatro.ruulaitv.center.fragment.OnFragmentEventListener;
import com.seltatro.ruulaitv.center.fragment.ScreenShotFragment;
import com.seltatro.ruulaitv.center.fragment.SettingFragment;
import com.seltatro.ruulaitv.center.fragment.TutorialFragment;
import com.seltatro.ruulaitv.center.fragment.VideoFragment;
import com.seltatro.ruulaitv.service.IGamePackages;
import com.seltatro.ruulaitv.service.IGamePackagesListener;
import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class CenterActivity extends FragmentActivity implements
        RadioGroup.OnCheckedChangeListener, IConstant {
    private static final String TAG = CenterActivity.class.getSimpleName();
    public static RTVEntry RUULAI_ENTRY;
    /**
     * Tab order: index i here matches CLASS_FRAGMENT[i], and setCurrentItem, check and
     * onCheckedChanged convert between positions and radio ids through this array.
     */
    private static final int[] BTN_RADIO_IDS = { R.id.radiobutton_center_start,
            R.id.radiobutton_center_tutorial, R.id.radiobutton_center_video,
            R.id.radiobutton_center_live, R.id.radiobutton_center_setting };

    /**
     * The first argument is the normal drawable and the second the highlight. check() and
     * onCheckedChanged put resHighlightId on the selected tab.
     */
    private static final SparseArray<ResourceSelector> RADIO_RES_IDS = new SparseArray<ResourceSelector>() {
        {
            put(R.id.radiobutton_center_start, new ResourceSelector(
                    R.drawable.btn_side_ks_normal, R.drawable.btn_side_ks_highlight));
            put(R.id.radiobutton_center_tutorial, new ResourceSelector(
                    R.drawable.btn_side_jc_normal, R.drawable.btn_side_jc_highlight));
            put(R.id.radiobutton_center_video, new ResourceSelector(
                    R.drawable.btn_side_video_normal, R.drawable.btn_side_video_highlight));
            put(R.id.radiobutton_center_live, new ResourceSelector(
                    R.drawable.btn_side_zb_normal, R.drawable.btn_side_zb_highlight));
            put(R.id.radiobutton_center_setting, new ResourceSelector(
                    R.drawable.btn_side_settings_normal,
                    R.drawable.btn_side_settings_highlight));
        }
    };

    /**
     * One fragment class per tab position. setCurrentItem builds a fresh instance by reflection on
     * every switch, so each class needs an accessible no-argument constructor.
     */
    private static final Class[] CLASS_FRAGMENT = {
            ScreenShotFragment.class, TutorialFragment.class,
            VideoFragment.class, LiveFragment.class,
            SettingFragment.class };
    RadioGroup radioGroup;
    /**
     * Fragments register here through addFragmentEventListener to get key and touch events before
     * the activity handles them.
     */
    List<OnFragmentEventListener> fragmentListeners = Collections
            .synchronizedList(new ArrayList<OnFragmentEventListener>());
    /**
     * Counts BACK presses in a row. Any other key resets it to 0, and a BACK press while it is 1
     * kills the process.
     */
    private int backPressCount = 0;
    /**
     * Stays -1 until the first setCurrentItem, so the first call never matches the repeat check
     * and always builds a fragment.
     */
    private int mCurrentPosition = -1;
    /**
     * Lowest tab position that may be selected. initView sets it to 1 when the start tab is
     * hidden, so previous() and setCurrentItem never go back to position 0.
     */
    private int fragmentOffset = 0;
    /**
     * Read from the "first" preference in the delayed setup. While it is true, onUpdateSearch
     * tries an offline install of the bundled game.
     */
    private boolean isFirstRunning = false;
    private IGamePackages gamePackages;
    /**
     * Cache copy of assets/game/game.zip, set only on a first run; installOffline gets its
     * absolute path.
     */
    private File mFilePath;
    /**
     * First line of assets/game/game.data, the second argument to installOffline. The install is
     * tried only when this and mFilePath are both non-null.
     */
    private String mGameData;

    TextView deviceName;
    TextView ipaddrName;
    ImageView qrcodeView;

    /**
     * Stops connectBindToSyntrol from starting a second bind while one is still pending; the
     * serviceConnection callbacks clear it.
     */
    Boolean mBindPending = false;
    /** True while serviceConnection is bound, so onDestroy unbinds only a connection it holds. */
    private boolean mBound;
    /**
     * Turns the binder into an IGamePackages proxy and registers listener with it. If init throws
     * RemoteException, it unbinds again and marks the connection as not bound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            long startTime = System.currentTimeMillis();
            // For a null binder the generated asInterface returns null; then no listener is
            // registered, but the pending flag is still cleared below.
            CenterActivity.this.gamePackages = IGamePackages.Stub.asInterface(service);
            if (CenterActivity.this.gamePackages != null) {
                try {
                    CenterActivity.this.gamePackages.init(listener);
                } catch (RemoteException e) {
                    Log.e(TAG, "init GamePackages listener failed!");
                    unbindService(CenterActivity.this.serviceConnection);
                    mBound = false;
                }
            }

            // Cleared on every path so that a later heartbeat can call connectBindToSyntrol again.
            mBindPending = false;
            Log.d(TAG, "run time:" + (System.currentTimeMillis() - startTime));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            // With the proxy gone, the next heartbeat sees exist as false and rebinds.
            CenterActivity.this.gamePackages = null;
            mBindPending = false;
        }
    };

    /**
     * Callbacks from the bound service; these run on binder threads, so state goes to Presenter
     * and no views are touched here.
     */
    private IGamePackagesListener.Stub listener = new IGamePackagesListener.Stub() {

        @Override
        public void onReset(String json) {
            Presenter.getInstance().onReset(json);
        }

        @Override
        public void onJoin() {

        }

        @Override
        public void onLeave() {

        }

        @Override
        public void beforeSearch() throws RemoteException {
        }

        @Override
        public void onUpdateSearch(String json) throws RemoteException {
            // On a first run, only flavors other than ruulaitv and emulator try the offline
            // install. If installOffline returns false, the flag stays true and the next search
            // update retries. If the assets were not extracted, the flag is just cleared.
            if (isFirstRunning) {
                Log.d(TAG, "ready installoffline");

                if (gamePackages != null && !BuildConfig.FLAVOR_game.equals("ruulaitv") && !BuildConfig.FLAVOR_game.equals("emulator")) {
                    if (mFilePath != null && mGameData != null) {
                        if (gamePackages.installOffline(mFilePath.getAbsolutePath(), mGameData))
                            isFirstRunning = false;
                    } else {
                        isFirstRunning = false;
                    }
                }
            }

            // Forwarded on every update, whether or not an install was tried.
            Presenter.getInstance().onUpdate(json);
        }

        @Override
        public void afterSearch() throws RemoteException {
            Log.d(TAG, "closedialog");

        }
    };
    /**
     * Runs on its own thread, started in onCreate. A false reply, a RemoteException or a missing
     * proxy all count as a lost service and lead to connectBindToSyntrol.
     */
    private HeartBeat heartbeat = new HeartBeat() {

        @Override
        public void onHeartBeating() {
            boolean exist = false;
            if (gamePackages != null) {
                try {
                    exist = gamePackages.heartbeat();
                } catch (RemoteException e) {
                    Logger.e(e);
                    // Dropping the proxy stops later beats from calling the dead binder until
                    // serviceConnection gets a new one.
                    gamePackages = null;
                }
            }

            if (!exist) {
                connectBindToSyntrol();
            }
        }
    };

    private OnUpdateListener updateListener = new OnUpdateListener() {

        @Override
        public void onUpdate() {
        }

        @Override
        public void onReset() {
            // Views are touched only on the UI thread. The null checks skip the update when it
            // arrives before initView has looked up the views during the splash delay.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (!TextUtils.isEmpty(Presenter.getInstance().getDeviceName()) && deviceName != null) {
                        String deviceText = String.format("设备名 : %s",
                                Presenter.getInstance().getDeviceName());
                        if(Presenter.getInstance().isDebug()){
                            deviceText += "-DEBUG";
                        }
                        deviceName.setText(deviceText);
                    }
                    if (!TextUtils.isEmpty(Presenter.getInstance().getIpAddress()) && ipaddrName != null && qrcodeView != null) {
                        // Generated at the unscaled 220x220 size with border 4, then resized by
                        // Constant.getRatio(); for example, a ratio of 1.5 gives 330x330.
                        Bitmap src = Util.createQRCode(String.format(
                                "http://c.connect.example?c=%s", Presenter.getInstance().getIpAddress()),
                                QRCODE_WIDTH, QRCODE_HEIGHT, QRCODE_BORDER);
                        ipaddrName.setText(Html.fromHtml(String.format(
                                "IP地址 : <font color=\"#ffff00\">%s</font>",
                                Presenter.getInstance().getIpAddress())));
                        qrcodeView.setImageBitmap(SyntrolResource.resizeBitmap(
                                src,
                                (int) (QRCODE_WIDTH * Constant.getRatio()),
                                (int) (QRCODE_HEIGHT * Constant.getRatio())));
                    }

                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the splash layout is set at first. Everything that needs the real layout or the
        // service waits for the 2000 ms runnable, while the heartbeat thread and the native player
        // setup start at once.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Constant.init(getApplicationContext());
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_ANALYTICS_OEM);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                SharedPreferences preferences = getSharedPreferences("ruulaitv", Context.MODE_PRIVATE);
                // Defaults to true when the preference is missing. It is written false before the
                // extraction, so later launches skip it even if the copy fails.
                isFirstRunning = preferences.getBoolean("first", true);
                Log.d(TAG, "is first running:" + isFirstRunning);

                if (isFirstRunning) {
                    preferences.edit().putBoolean("first", false).apply();
                    InputStream inputStream = null;
                    BufferedReader bufferedReader = null;
                    try {
                        // The zip is copied out of the assets into the cache directory because
                        // installOffline is given a file path, not a stream.
                        inputStream = getAssets().open("game/game.zip");
                        mFilePath = new File(getCacheDir(), "game.zip");
                        Util.inputstreamtofile(inputStream, mFilePath);
                        inputStream.close();

                        inputStream = getAssets().open("game/game.data");
                        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        mGameData = bufferedReader.readLine();
                        bufferedReader.close();
                    } catch (Exception e) {
                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close();
                            } catch (IOException e1) {
                                Log.e(TAG, e1.getMessage(), e1);
                            }
                        }
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e1) {
                                Log.e(TAG, e1.getMessage(), e1);
                            }
                        }
                    }
                }
                // Starts the boot service by explicit package. If resolveService gives null, the
                // chained field access throws NullPointerException, which is logged here so the
                // setup continues.
                Intent intent = new Intent("com.seltatro.rtvservice.syntrol.ACTION_BOOT");
                try {
                    intent.setPackage(
                        Util.resolveService(getApplicationContext(), intent).
                        serviceInfo.packageName);
                    startService(intent);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                Presenter.getInstance().addOnUpdateListener(updateListener);
                connectBindToSyntrol();

                // The center layout replaces the splash only now, and initView must run after it
                // because it looks up views in activity_center.
                setContentView(R.layout.activity_center);
                initView();
            }
        }, 2000);

        // Starts at once, so the heartbeat can reach connectBindToSyntrol before the delayed setup
        // does; mBindPending keeps the two from binding at the same time.
        new Thread(heartbeat).start();

        // RUULAI_ENTRY is static, so an instance left by an earlier activity is reused and set up
        // again; onDestroy releases it and clears it.
        if(RUULAI_ENTRY==null) {
            RUULAI_ENTRY = new RTVEntry();
        }
        RUULAI_ENTRY.init(getApplicationContext());
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The video update request is paired with onStart and onStop by tag, so it runs only while
        // the activity is visible.
        Presenter.getInstance().request(this, Presenter.TAG_UPDATE_VIDEO);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        Presenter.getInstance().cancelRequest(Presenter.TAG_UPDATE_VIDEO);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Ends analytics page tracking before the session pause; onResume does the same steps in
        // the opposite order.
        MobclickAgent.onPageEnd("RTVCenter");
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("RTVCenter");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IjkMediaPlayer.native_profileEnd();
        if(RUULAI_ENTRY!=null) {
            RUULAI_ENTRY.release(getApplicationContext());
            RUULAI_ENTRY = null;
        }
        // Removed so that Presenter no longer calls back into this destroyed activity's views.
        Presenter.getInstance().removeOnUpdateListener(updateListener);
        // Unbinds the connection used by connectBindToSyntrol, if it is bound.
        if (mBound)
            unbindService(serviceConnection);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every registered fragment sees the touch; their results are ignored, and the activity
        // still handles the event.
        for(OnFragmentEventListener listener : fragmentListeners) {
            listener.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The first listener that returns true consumes the key, so later listeners and onKeyDown
        // never see it.
        for(OnFragmentEventListener listener : fragmentListeners) {
            if(listener.onKeyDown(event.getKeyCode(), event)){
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For example, the first BACK shows a toast and is consumed. A second BACK right after
        // kills the process. Any other key in between resets the count, so the next BACK only
        // shows the toast again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backPressCount > 0) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            } else {
                backPressCount++;
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                return true;
            }
        } else {
            backPressCount = 0;
            // Up and down switch tabs and then still reach super.onKeyDown.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                previous();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                next();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int currentId) {

        // Maps the checked radio id back to its position, switches the fragment and repaints every
        // button. An id not in BTN_RADIO_IDS only sets all buttons to normal.
        for (int i = 0; i < BTN_RADIO_IDS.length; i++) {
            int id = BTN_RADIO_IDS[i];
            View view = radioGroup.findViewById(id);
            if (id == currentId) {
                setCurrentItem(i, true);
                view.setBackgroundResource(RADIO_RES_IDS.get(id).resHighlightId);
            } else {
                view.setBackgroundResource(RADIO_RES_IDS.get(id).resNormalId);
            }
        }
    }


    /**
     * Fragments call this and removeFragmentEventListener to join or leave key and touch dispatch.
     */
    public void addFragmentEventListener(OnFragmentEventListener listener) {
        Log.d(TAG, "addFragmentEventListener");
        fragmentListeners.add(listener);
    }

    public void removeFragmentEventListener(OnFragmentEventListener listener) {
        Log.d(TAG, "removeFragmentEventListener");
        fragmentListeners.remove(listener);
    }

    /** 初始化界面 */
    private void initView() {
        // Runs once, after activity_center is set. Sizes are base pixels times
        // Constant.getRatio(); for example, at a ratio of 1.5 the 164x124 side buttons become
        // 246x186.
        View title = findViewById(R.id.imageview_center_title);
        ImageView connectTo = (ImageView) findViewById(
                R.id.imageview_center_scan_to_connect);
        connectTo.setImageBitmap(
                SyntrolResource.getBitmapFromResource(
                        this, R.drawable.scan_code_to_connect,
                        (int) (QRCODE_SCAN_TO_CONNECT_WIDTH * Constant.getRatio()),
                        (int) (QRCODE_SCAN_TO_HEIGHT * Constant.getRatio())));
        ImageView wechatTo = (ImageView) findViewById(
                R.id.imageview_center_scan_to_wechat);
        wechatTo.setImageBitmap(
                SyntrolResource.getBitmapFromResource(
                        this, R.drawable.scan_code_to_wechat,
                        (int) (QRCODE_SCAN_TO_WECHAT_WIDTH * Constant.getRatio()),
                        (int) (QRCODE_SCAN_TO_HEIGHT * Constant.getRatio())));
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup_center_switcher);
        radioGroup.setOnCheckedChangeListener(this);

        for (int id : BTN_RADIO_IDS) {
            View view = findViewById(id);
            SyntrolResource.resize(view,
                    (int) (BTN_SIDE_WIDTH * Constant.getRatio()),
                    (int) (BTN_SIDE_HEIGHT * Constant.getRatio()));
        }

        // Each autofit helper shrinks its text as needed, down to 1, with the scaled constant as
        // the upper limit in pixels.
        AutofitHelper emulatorNoticeHelper = AutofitHelper.create((TextView) findViewById(R.id.textView_center_emulator_notice));
        emulatorNoticeHelper.setMinTextSize(1.0F);
        emulatorNoticeHelper.setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, SETTING_DISK_SPACE * Constant.getRatio());

        AutofitHelper emulatorUrlHelper = AutofitHelper.create((TextView) findViewById(R.id.textView_center_emulator_url));
        emulatorUrlHelper.setMinTextSize(1.0F);
        emulatorUrlHelper.setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, MAIN_TEXT_MAX_HEIGHT * Constant.getRatio());

        deviceName = (TextView) findViewById(R.id.textView_center_devicename);
        ipaddrName = (TextView) findViewById(R.id.textView_center_ipaddress);

        AutofitHelper deviceNameHelper = AutofitHelper.create(deviceName);
        deviceNameHelper.setMinTextSize(1.0F);
        deviceNameHelper.setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, MAIN_TEXT_MAX_HEIGHT * Constant.getRatio());
        AutofitHelper ipaddrNameHelper = AutofitHelper.create(ipaddrName);
        ipaddrNameHelper.setMinTextSize(1.0F);
        ipaddrNameHelper.setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, MAIN_TEXT_MAX_HEIGHT * Constant.getRatio());
        AutofitHelper wechatNameHelper = AutofitHelper.create((TextView) findViewById(R.id.textView_center_wechat));
        wechatNameHelper.setMinTextSize(1.0F);
        wechatNameHelper.setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, MAIN_TEXT_MAX_HEIGHT * Constant.getRatio());
        AutofitHelper qqGroupHelper = AutofitHelper.create((TextView) findViewById(R.id.textView_center_qqgroup));
        qqGroupHelper.setMinTextSize(1.0F);
        qqGroupHelper.setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, MAIN_TEXT_MAX_HEIGHT * Constant.getRatio());

        qrcodeView = (ImageView) findViewById(R.id.imageView_center_connect_qrcode);
        // Same fill as updateListener.onReset, for data Presenter already holds when the layout is
        // built.
        if (!TextUtils.isEmpty(Presenter.getInstance().getDeviceName()) && deviceName != null) {
            String deviceText = String.format("设备名 : %s",
                    Presenter.getInstance().getDeviceName());
            if(Presenter.getInstance().isDebug()){
                deviceText += "-DEBUG";
            }
            deviceName.setText(deviceText);
        }
        if (!TextUtils.isEmpty(Presenter.getInstance().getIpAddress()) &&
                ipaddrName != null && qrcodeView != null) {
            Bitmap src = Util.createQRCode(String.format(
                    "http://c.connect.example?c=%s", Presenter.getInstance().getIpAddress()),
                    QRCODE_WIDTH, QRCODE_HEIGHT, QRCODE_BORDER);
            ipaddrName.setText(Html.fromHtml(String.format(
                    "IP地址 : <font color=\"#ffff00\">%s</font>",
                    Presenter.getInstance().getIpAddress())));
            qrcodeView.setImageBitmap(SyntrolResource.resizeBitmap(
                    src,
                    (int) (QRCODE_WIDTH * Constant.getRatio()),
                    (int) (QRCODE_HEIGHT * Constant.getRatio())));
        }

        // The emulator flavor hides the connect image, device name, IP and QR code, and shows the
        // notice and URL texts instead.
        if (BuildConfig.FLAVOR_game.equals("emulator")) {
            findViewById(R.id.imageview_center_scan_to_connect).setVisibility(View.GONE);
            findViewById(R.id.textView_center_emulator_notice).setVisibility(View.VISIBLE);
            findViewById(R.id.textView_center_emulator_url).setVisibility(View.VISIBLE);
            deviceName.setVisibility(View.GONE);
            ipaddrName.setVisibility(View.GONE);
            qrcodeView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.imageview_center_scan_to_connect).setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            findViewById(R.id.textView_center_emulator_notice).setVisibility(View.GONE);
            findViewById(R.id.textView_center_emulator_url).setVisibility(View.GONE);
            deviceName.setVisibility(View.VISIBLE);
            ipaddrName.setVisibility(View.VISIBLE);
            qrcodeView.setVisibility(View.VISIBLE);

            // Other flavors load screenshots from assets and open on the first tab. Otherwise the
            // start button is hidden, fragmentOffset becomes 1 and the video tab at position 2 is
            // shown first.
            if (!BuildConfig.FLAVOR_game.equals("ruulaitv") && !BuildConfig.FLAVOR_game.equals("emulator")) {
                Presenter.getInstance().loadScreenShotFromAssets(getApplicationContext());
                setCurrentItem(0, true);
            } else {
                findViewById(R.id.radiobutton_center_start).setVisibility(View.GONE);
                fragmentOffset = 1;
                setCurrentItem(2, true);
            }
        }
    }

    /**
     * Clamped to the last tab: at position 4, next() asks for 4 again, and setCurrentItem returns
     * early as a repeat.
     */
    private void next() {
        setCurrentItem(Math.min(mCurrentPosition + 1,
                CLASS_FRAGMENT.length - 1), true);
    }

    /**
     * Clamped to fragmentOffset: with an offset of 1, pressing up on position 1 asks for 1 again,
     * and nothing changes.
     */
    private void previous() {
        setCurrentItem(Math.max(fragmentOffset, mCurrentPosition - 1), true);
    }

    /**
     * Returns early for positions below fragmentOffset, past the last tab, or equal to the current
     * one. Otherwise it records the position and builds the fragment. If the fragment cannot be
     * built, it shows a toast and leaves the shown fragment as it is.
     */
    private void setCurrentItem(int position, boolean smoothScroll) {

        if (position < fragmentOffset || position >= CLASS_FRAGMENT.length) {
            return;
        }
        if (mCurrentPosition == position) {
            return;
        }

        mCurrentPosition = position;

        Class clazz = CLASS_FRAGMENT[position];
        BaseFragment fragment = null;
        try {
            fragment = (BaseFragment) clazz.newInstance();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "如徕异常啦，请重新启动", Toast.LENGTH_SHORT).show();
        }
        if (fragment == null) {
            return;
        }

        // check only repaints backgrounds and does not change the RadioGroup's checked state, so
        // it does not set off onCheckedChanged.
        check(position);

        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        // replace removes whatever fragment center_container held; the canonical class name is
        // used as its tag.
        ft.replace(R.id.center_container, fragment, clazz.getCanonicalName());
        ft.commit();
    }

    private void check(int position) {
        for (int i = 0; i < BTN_RADIO_IDS.length; i++) {
            int id = BTN_RADIO_IDS[i];
            View view = radioGroup.findViewById(id);
            if (i == position) {
                view.setBackgroundResource(RADIO_RES_IDS.get(id).resHighlightId);
            } else {
                view.setBackgroundResource(RADIO_RES_IDS.get(id).resNormalId);
            }
        }
    }

    /**
     * Binds the service whose action is the IGamePackages interface name, and also starts it, so
     * its life is not tied to this binding alone. mBindPending is cleared only by the
     * serviceConnection callbacks. If no service resolves, the NullPointerException path finishes
     * the activity.
     */
    private void connectBindToSyntrol(){
        synchronized (mBindPending) {
            if (mBindPending)
                return;
            mBindPending = true;
        }
        Intent intent = new Intent(IGamePackages.class.getName());
        try {
            intent.setPackage(
                    Util.resolveService(getApplication(), intent).
                    serviceInfo.packageName);
            startService(intent);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            mBound = true;
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage(), e);
            finish();
        }
    }

    /**
     * Drawable pair for one tab, looked up by radio id in RADIO_RES_IDS; check and
     * onCheckedChanged read its fields directly.
     */
    static final class ResourceSelector {
        int resNormalId;
        int resHighlightId;

        public ResourceSelector(int resNormalId, int resHighlightId) {
            super();
            this.resNormalId = resNormalId;
            this.resHighlightId = resHighlightId;
        }
    }
}
