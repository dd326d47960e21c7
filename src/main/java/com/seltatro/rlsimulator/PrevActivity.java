/*
 * Turns the launch intent's path, extra and uuid extras into a RetroArch launch. startGame splits
 * the ampersand-separated extra into core, game and ctrler entries and checks that the core
 * library lies under the app's cores directory. findRom then builds the ROM path for that core,
 * and launchRetroArch hands everything to RetroActivityFuture. findRom leaves its result in the
 * romPath field, which startGame reads afterwards, so the two must run in that order. Before that,
 * onCreate logs a cache version, which may create a version file and write the config. The
 * activity always finishes itself; failures show only as a log entry and a short toast.
 */
package com.seltatro.rlsimulator;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.retroarch.browser.retroactivity.RetroActivityFuture;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads the launch extras, locates the ROM for the requested core and starts RetroArch.
 */
public class PrevActivity extends Activity {

    private static final String TAG = "PrevActivity";
    /**
     * Assigned by the matching core branch in findRom and read by startGame; it stays null when no
     * branch matches.
     */
    private String romPath = null;
    /**
     * Tried in this order for snes9x_next; when more than one file exists, the last match
     * overwrites romPath.
     */
    private String[] romExtensions = new String[]{".sfc",".smc"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        try {
            logVersion();
            startGame();
        }catch (Exception e){
            Log.e(TAG,"start game failed",e);
            Toast.makeText(this, "游戏启动失败/(ㄒoㄒ)/~~",Toast.LENGTH_SHORT).show();
        }finally {
            // Runs on success and on failure, so this activity never stays in the back stack after
            // forwarding to RetroActivityFuture or after an error.
            finish();
        }
    }

    private void startGame() {
        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        String extra = intent.getStringExtra("extra");
        // Each pair is split at its first '='. For example, core=snes9x_next&game=mario&ctrler1=a
        // gives core snes9x_next, rom mario and ctrler "ctrler1=a&". A pair without '=' makes
        // indexOf return -1, so substring throws and onCreate's catch shows the toast.
        String[] strings = extra.split("&");

        String core = null;
        String rom = null;
        // Starts empty and collects every key beginning with ctrler, rejoined as key=value&, so
        // the order of the original extra is kept.
        String ctrler = "";
        for(String str:strings){
            String key = str.substring(0,str.indexOf('='));
            String value = str.substring(str.indexOf('=')+1);


            if(key.equals("core")){
               core = value;
            }else if(key.equals("game")){
                rom = value;
            }else if(key.startsWith("ctrler")){
                ctrler += key+"="+value+"&";
            }
        }
            // A missing or empty uuid is turned into an exception, so onCreate's catch shows the
            // toast and no launch happens.
            String uuid = intent.getStringExtra("uuid");
            if(TextUtils.isEmpty(uuid)){
                throw new NullPointerException("uuid is null!");
            }

            final String libretro_config = getApplicationInfo().dataDir+"/rlibretro/cores/retroarch_2.cfg";
            // The core value is put into the file name, e.g. core fceumm gives
            // dataDir/cores/fceumm_libretro_android.so.
            File coreLibrary = new File(String.format("%s/cores/%s_libretro_android.so", getApplicationInfo().dataDir,core));

            // Both canonical paths are compared, so a core value containing ../ that resolves
            // outside dataDir/cores is rejected, even when the file exists.
            if (!(coreLibrary.exists() && coreLibrary.isFile())
                    || !isInside(new File(getApplicationInfo().dataDir, "cores"), coreLibrary)) {
                throw new IllegalStateException("core library not found!");
            }

        // When this is false nothing is launched and no toast appears; only findRom's warning is
        // logged before finish.
        boolean success = findRom(path,uuid,core,rom);

        if (success) {
            // start RetroArch
            launchRetroArch(romPath,coreLibrary.getAbsolutePath(),uuid,core,libretro_config,ctrler);
        }
    }

    /**
     * EXCLUDE_FROM_RECENTS keeps the game activity out of the recent tasks list. The ctrler string
     * is passed on exactly as startGame built it, trailing '&' included.
     */
    private boolean launchRetroArch(String rom,String libretro,String uuid,String coreType,String cfg,String ctrlers){
        Intent retro = new Intent(this, RetroActivityFuture.class);
        retro.putExtra("ROM", rom);
        retro.putExtra("LIBRETRO", libretro);
        retro.putExtra("DATADIR", getApplicationInfo().dataDir);
        retro.putExtra("CONFIGFILE", cfg);
        retro.putExtra("gameType",coreType);
        retro.putExtra("uuid",uuid);
        retro.putExtra("ctrler",ctrlers);
        retro.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(retro);
        return true;
    }

    private boolean findRom(String path,String uuid,String core,String rom){
        boolean find = false;
        // Ensures that plain concatenation yields path/name, e.g. /sd/games plus mario.img gives
        // /sd/games/mario.img.
        if (!path.endsWith("/")) path += "/";

        // fceumm and meteor name their files by uuid; fb_alpha, snes9x_next and pcsx_rearmed use
        // the game value. For example, rom mario with pcsx_rearmed gives path/mario.img.
        if (core.equals("fceumm")) {
            //红白机
            romPath = path + uuid + ".zip";
        } else if (core.equals("fb_alpha")) {
            //街机
            romPath = path + rom + ".zip";
        } else if (core.equals("snes9x_next")) {
            //超任游戏
            // SNES 支持多种后缀的名称
            for(int i=0;i<romExtensions.length;i++){
                File f = new File(path + rom + romExtensions[i]);
                if(f.exists()){
                    romPath = path + rom + romExtensions[i];
                }
            }

        } else if (core.equals("pcsx_rearmed")) {
            //索尼游戏
            romPath = path + rom + ".img";
        } else if (core.equals("meteor")) {
            romPath = path + uuid + ".gba";
            //掌机游戏
        }

        File romFile = new File(romPath);
        // The ROM counts as found only if it exists and its canonical path stays inside the given
        // folder.
        find = romFile.exists() && isInside(new File(path), romFile);
        if(!find){
            Log.w(TAG,"rom:"+romPath+" not found");
        }
        return find;
    }

    /**
     * Canonical paths resolve .. and symlinks. Adding a trailing separator keeps a sibling such as
     * /data/cores2/x from matching base /data/cores. An IOException counts as outside.
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) basePath += File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private void logVersion(){
        Log.i(TAG,"current version:"+readCacheVersion());
    }

    /**
     * Returns the int stored in dataDir/.cacheversion when that file is readable and writable.
     * Otherwise it writes the default of 100 to a new file, regenerates the config, and returns
     * 100. A read error, such as an empty file, also leaves 100.
     */
    private int readCacheVersion(){

        DataInputStream in = null;
        DataOutputStream out = null;
        int version = defaultVersion();
        try{

            File file = new File(getApplicationInfo().dataDir, ".cacheversion");

            if(file.isFile()&&file.canRead()&&file.canWrite()){
                in = new DataInputStream(new FileInputStream(file));
                version =  in.readInt();
                in.close();
            }else{
                //创建信息文件
                try{
                    out = new DataOutputStream(new FileOutputStream(file,false));
                    out.writeInt(version);
                    out.close();
                }catch (Exception e){

                }finally {
                    // In finally, so the config is written even when creating the version file
                    // fails.
                    try {
                        com.seltatro.rlibretro.ConfigWriter.writeConfig(this);
                    }catch (IOException e1){
                        Log.e(TAG, "配置文件创建失败");
                        e1.printStackTrace();
                    }
                }


            }
        }catch (IOException e){
            try{
                if(in!=null)in.close();
            }catch (IOException e1){
            }
        }
        return version;
    }

    private int defaultVersion(){
        return 100;
    }
}
