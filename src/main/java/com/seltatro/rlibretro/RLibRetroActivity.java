/*
 * Acts as a launch step: it prepares the data directory, resolves a core and a ROM from the
 * incoming Intent, starts the core's emulator activity and then finishes itself. The Intent must
 * carry a "path" game folder, a "uuid" and an "extra" string of key=value pairs joined by '&'. On
 * first run, loadVersion writes a version marker and the emulator config through ConfigWriter.
 * startGame then copies BIOS assets, checks the core library, finds the ROM and hands everything
 * to launchEmulator, and any exception along the way is logged and shown as a toast.
 */
package com.seltatro.rlibretro;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 游戏启动主界面
 */
public class RLibRetroActivity extends Activity {
    private static final String TAG = RLibRetroActivity.class.getSimpleName();
    private CoreInfo core;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        try {
            // Runs first so that on first run the config file exists before its path is passed to
            // the emulator.
            prepareDirectories();

            startGame();

        } catch (Exception e) {
            Log.e(TAG, "start game failed", e);
            Toast.makeText(this, "游戏启动失败/(ㄒoㄒ)/~~", Toast.LENGTH_SHORT).show();
        } finally {
            // Placed in finally so this screen closes after both success and failure.
            finish();
        }

    }

    private void startGame() {
        Intent intent = getIntent();
        String gamePath = intent.getStringExtra("path");
        String extra=intent.getStringExtra("extra");
        // Each '&'-separated segment must contain '='; without one, indexOf gives -1, substring
        // throws and onCreate's catch takes over. Example: "core=snes9x&game=abc&ctrler1=2" sets
        // core to the snes9x entry, gameName to "abc" and ctrler to "ctrler1=2&".
        String[] extras=extra.split("&");
        String uuid;
        String ctrler="";
        String gameName=null;
        for(String kv:extras){
            String key=kv.substring(0,kv.indexOf('='));
            String value=kv.substring(kv.indexOf('=')+1);
            if(key.equals("core")){
                core=CoreInfo.cores.get(value);
            }else if(key.equals("game")){
                gameName=value;
            }else if(key.startsWith("ctrler")){
                ctrler+=key+"="+value+"&";
            }
        }
        uuid=intent.getStringExtra("uuid");

        // An empty or missing uuid aborts here; a missing or unknown core key leaves core null and
        // fails at the next core access.
        if(TextUtils.isEmpty(uuid))throw new NullPointerException("uuid is null!");

        String configFile = getApplicationInfo().dataDir + "/rlibretro/cores/retroarch_2.cfg";

        copyAssets(gamePath, core.getBiosFiles());


        File coreLibrary = new File(String.format("%s/rlibretro/cores/%s",getApplicationInfo().dataDir,core.getLibraryName()));
        if (!coreLibrary.exists() || !coreLibrary.isFile()) {
            throw new IllegalStateException("core library not found!");
        }

        // gameName may still be null here; findRom uses it only for cores whose gameSubdir flag is
        // set.
        String romPath = findRom(gamePath, uuid,gameName);

        if (romPath == null) {
            throw new IllegalStateException("game not found!");
        }


        launchEmulator(gamePath, romPath, coreLibrary.getAbsolutePath(), uuid, configFile,ctrler);

    }

    private void copyAssets(String gamePath, String[] biosFiles) {
        if (biosFiles != null) {
            for (String biosFile : biosFiles) {
                copyAsset(
                    biosFile,
                    new File(gamePath, biosFile));
            }

        }
    }

    private boolean launchEmulator(String gamePath, String romPath, String coreLibrary, String uuid, String configFile, String ctrler) {
        Intent intent = new Intent(this, core.getActivityClass());


        intent.putExtra("ROM", romPath);
        intent.putExtra("LIBRETRO", coreLibrary);
        intent.putExtra("DATADIR", getApplicationInfo().dataDir);
        intent.putExtra("CONFIGFILE", configFile);
        // Both folders lie inside the game directory, with or without a trailing separator.
        intent.putExtra("SCREENSHOTS", new File(gamePath, "screenshoot").getPath());
        intent.putExtra("EXTERNAL", new File(gamePath, "data").getPath());
        intent.putExtra("uuid", uuid);
        intent.putExtra("ctrler",ctrler);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        startActivity(intent);

        return true;
    }

    /**
     * 查找游戏文件
     *
     * @param gamePath    游戏存放的根目录
     * @param romToLoad   按照uuid查询游戏文件(不适用于cd系统的游戏)
     * @param subFilePath 当core为cd系统游戏时，子路径为游戏名称
     */
    private String findRom(String gamePath, String romToLoad, String subFilePath) {

        if (!gamePath.endsWith("/")) {
            gamePath += "/";
        }
        // Extensions are tried in the core's order and the first existing file wins, e.g. uuid
        // "u1" with snes9x under "/g" checks /g/u1.zip, /g/u1.sfc, then /g/u1.smc.
        for (String ext : core.getRomExtensions()) {
            String romPath = null;
            if (core.isGameSubdir()) {
                romPath = gamePath + subFilePath + ext;
                if (isInsideDir(gamePath, romPath) && new File(romPath).exists()) {
                    return romPath;
                }
            } else {
                romPath = gamePath + romToLoad + ext;
                if (isInsideDir(gamePath, romPath) && new File(romPath).exists()) {
                    return romPath;
                }
            }
        }

        Log.w(TAG, "rom:" + romToLoad + " not found");
        return null;

    }

    /**
     * Compares canonical paths, so ".." segments or symlinks leading out of dir fail the check.
     * The added separator stops a sibling such as /games2 from matching /games, and an IOException
     * counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void prepareDirectories() {

        int version = loadVersion();
        Log.i(TAG, "current version:" + version);

        File tmp = new File(getApplicationInfo().dataDir, "tmp");
        if (!tmp.exists()) {
            tmp.mkdirs();
        }

    }

    private int loadVersion() {
        int version = getExpectedVersion();


        try {
            File f = new File(getApplicationInfo().dataDir, ".cacheversion");
            // A missing, unreadable or unwritable marker counts as first run: the expected version
            // is written and the config generated, even if writing the marker failed, since
            // writeConfig sits in finally.
            if (!f.isFile() || !f.canRead() || !f.canWrite()) {
                try {

                    DataOutputStream dout = new DataOutputStream(new FileOutputStream(f, false));
                    dout.writeInt(version);
                    dout.close();

                } catch (Exception e) {
                } finally {

                    try {
                        ConfigWriter.writeConfig(this);
                    } catch (IOException e) {
                        Log.e(TAG, "配置文件创建失败");
                        e.printStackTrace();
                    }

                }
                return version;
            }
            // Later runs read the stored int and skip config generation; an IOException leaves the
            // expected version as the result.
            try (DataInputStream din = new DataInputStream(new FileInputStream(f))) {
                version = din.readInt();
            }

        } catch (IOException e) {
        }
        return version;
    }


    private int getExpectedVersion() {
        return 101;
    }


    private void copyAsset(String sourceName, File target) {
        // An existing file is never overwritten, so a BIOS already in the game folder is kept as
        // it is.
        if (!target.exists()) {
            try (InputStream is = getAssets().open(sourceName);
                 FileOutputStream os = new FileOutputStream(target)) {
                byte[] buf = new byte[1024];
                int read;
                while ((read = is.read(buf)) != -1) {
                    os.write(buf, 0, read);
                }
                os.flush();
            } catch (Exception e) {
                Log.e("test", "error", e);
                // a partial copy would count as present next time and never be copied again
                target.delete();
            }
        }
    }

}
