/*
 * Prepares native libraries before opening CenterActivity, and relays game launch requests.
 * ACTION_START_CENTER rebuilds libs through onReady, which checks each library file under local
 * storage. If every file is present, onLaunch loads them and opens the activity; otherwise a load
 * request goes to a service in this package, tagged with a hash code. The receiver, registered in
 * onCreate and unregistered in onDestroy, matches ACTION_LIBRARY_ADD or ACTION_LIBRARY_UNADD to
 * that hash code to launch or report an error. ACTION_START_GAME records the disk and game ids, so
 * that a later game-lose broadcast for the same pair reinstalls that game.
 */
package com.seltatro.ruulaitv.center;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.seltatro.android.app.BaseService;
import com.seltatro.android.service.LibraryHolder;
import com.seltatro.libruulaitv.RTVEntry;
import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;
import com.seltatro.utils.externalstorage.ExternalStorageHelper;
import com.seltatro.utils.externalstorage.ExternalStorageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CenterService extends BaseService {
    private static final String TAG = CenterService.class.getSimpleName();
    private static final String[] LIBRARY_NAMES =
            {
                    "libcocos2djs390.so"
            };
    private static final String LIBRARY_URL = "http://roms.example/";

    private static final String ACTION_START_CENTER = "com.seltatro.ruulaitv.center.ACTION_START_CENTER";
    private static final String ACTION_START_GAME = "com.seltatro.ruulaitv.center.ACTION_START_GAME";

    /**
     * Filled by onReady, sent with the load request and iterated by onLaunch, so onReady must run
     * before either.
     */
    private ArrayList<LibraryHolder> libs;
    /**
     * Non-empty while a load request is pending; cleared when the matching add or unadd broadcast
     * arrives.
     */
    private String mHashCode;
    /**
     * Disk and game id of the most recent launch, compared against game-lose broadcasts.
     */
    private String lastDisk;
    private String lastUUID;

    public static void startCenter(Context ctx) {
        Intent i = new Intent(ctx, CenterService.class);
        i.setAction(ACTION_START_CENTER);
        ctx.startService(i);
    }

    public static void startGame(Context ctx, String did, String gid) {
        Intent i = new Intent(ctx, CenterService.class);
        i.setAction(ACTION_START_GAME);
        i.putExtra("diskId", did);
        i.putExtra("gameId", gid);

        ctx.startService(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter f = new IntentFilter();
        f.addAction("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LOSE");
        f.addAction("com.seltatro.rtvservice.ACTION_LIBRARY_ADD");
        f.addAction("com.seltatro.rtvservice.ACTION_LIBRARY_UNADD");
        // With a data scheme set, the filter only matches broadcasts whose data URI uses the
        // syntrol scheme; broadcasts without data are not delivered.
        f.addDataScheme("syntrol");
        registerReceiver(receiver, f);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LOSE".equals(action)) {
                // For data such as "syntrol:abc#d1", the fragment gives disk "d1" and the
                // scheme-specific part gives game id "abc".
                String disk = intent.getData().getFragment();
                String gameId = intent.getData().getSchemeSpecificPart();
                if (disk != null && disk.equals(lastDisk)) {
                    if (gameId.equals(lastUUID)) {
                        RTVEntry.installGame(CenterService.this, lastDisk, lastUUID);
                    }
                }
            } else if ("com.seltatro.rtvservice.ACTION_LIBRARY_ADD".equals(action)) {
                String hashCode = intent.getData().getSchemeSpecificPart();
                if (hashCode != null) {
                    if (hashCode.equals(mHashCode)) {
                        onLaunch();
                        // Clearing the hash code lets the next start request issue a fresh load
                        // instead of the invalid action.
                        mHashCode = null;
                    }
                }
            } else if ("com.seltatro.rtvservice.ACTION_LIBRARY_UNADD".equals(action)) {
                String hashCode = intent.getData().getSchemeSpecificPart();
                if (hashCode != null) {
                    if (hashCode.equals(mHashCode)) {
                        onError();
                        mHashCode = null;
                    }
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_START_CENTER.equals(action)) {
                // onReady appends holders, so without clearing, a repeated start would duplicate
                // each library in the list.
                if (libs != null) {
                    libs.clear();
                } else {
                    libs = new ArrayList<LibraryHolder>();
                }

                // When no local storage exists, onReady throws NullPointerException, which is not
                // caught here and propagates out of onStartCommand.
                if (onReady()) {
                    onLaunch();
                } else {
                    Intent loadIntent = new Intent();
                    loadIntent.setPackage(getPackageName());
                    // While an earlier request is still pending, the invalid action is sent
                    // without a list or a new hash code.
                    if (!TextUtils.isEmpty(mHashCode)) {
                        loadIntent.setAction("com.seltatro.rtvservice.ACTION_LOAD_LIBRARY_INVALID");
                    } else {
                        loadIntent.setAction("com.seltatro.rtvservice.ACTION_LOAD_LIBRARY");
                        // The hash code is the current time in milliseconds as a decimal string,
                        // for example 12345 becomes "12345".
                        mHashCode = String.valueOf(System.currentTimeMillis());
                        loadIntent.putExtra("hashCode", mHashCode);
                        loadIntent.putParcelableArrayListExtra("list", libs);
                    }
                    startService(loadIntent);
                }
            } else if (ACTION_START_GAME.equals(action)) {
                lastDisk = intent.getStringExtra("diskId");
                lastUUID = intent.getStringExtra("gameId");
                RTVEntry.launchGame(this, lastDisk, lastUUID);
            }
        }

        // After the process is killed, the service is not restarted with a null intent, though the
        // null check above still covers that case.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Returns true only if every library file exists; it also fills libs as a side effect. The
     * first TYPE_LOCAL storage path is used. With path "/p" and ABI "x86", the parent directory
     * becomes "/p/RLDATA/COCOS390/jniLibs/x86".
     */
    private boolean onReady() {
        String path = null;
        List<ExternalStorageInfo> list = ExternalStorageHelper.listAvaliableStorage(this);
        for (ExternalStorageInfo info : list) {
            if (info.getType() == ExternalStorageInfo.TYPE_LOCAL) {
                path = info.getPath();
                break;
            }
        }

        if (TextUtils.isEmpty(path)) {
            throw new NullPointerException("path can't be null!");
        }

        boolean ready = true;
        for (int i = 0; i < LIBRARY_NAMES.length; i++) {
            LibraryHolder holder = new LibraryHolder(LIBRARY_NAMES[i]
                    , LIBRARY_URL + "cocos390/jniLibs/" + Constant.getCPU_ABI()
                    + File.separator + LIBRARY_NAMES[i]
                    , path + File.separator + "RLDATA/COCOS390/jniLibs/" + Constant.getCPU_ABI());
            libs.add(holder);
            File f = new File(holder.getParent() + File.separator + holder.getLibraryName());
            // The loop never stops early, so libs always receives every holder, as the load
            // request needs, while ready turns false if any file is missing or is not a regular
            // file.
            ready &= f.exists() & f.isFile();
        }
        return ready;
    }

    /**
     * Loads each library under the "cocos390" key in list order, then opens CenterActivity. Any
     * exception stops the loop, skips the activity and shows the error toast.
     */
    private void onLaunch() {
        try {
            for (LibraryHolder holder : libs) {
                Util.dynamicLoad(this, "cocos390", new File(holder.getParent(), holder.getLibraryName()));
            }

            Intent i = new Intent(this, CenterActivity.class);
            // A service context has no task of its own, so NEW_TASK is needed to start an activity
            // from here.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(i);
        } catch (Exception e) {
            Log.e(TAG, "load dynamic library failed!", e);
            onError();
        }
    }

    /**
     * Shown both when loading fails locally and when the loader reports an unadd for the pending
     * hash code.
     */
    private void onError() {
        Toast.makeText(this, "游戏更新失败!", Toast.LENGTH_SHORT).show();
    }

}
