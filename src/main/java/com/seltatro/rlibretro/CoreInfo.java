/*
 * Holds a static registry of emulator cores keyed by core name, filled once by the static
 * initializer when the class loads. Each entry records a folder, the native library file name, the
 * archive and ROM extensions, the activity that runs the core, whether games are found by name
 * instead of uuid, and any BIOS files. RLibRetroActivity looks up an entry by the core value in
 * its launch extras. It then copies the BIOS files, checks the library under
 * <dataDir>/rlibretro/cores, tries the ROM extensions in order and starts the stored activity
 * class.
 */
package com.seltatro.rlibretro;

import com.seltatro.rlibretro.activities.ArcadeRetroActivity;
import com.seltatro.rlibretro.activities.FCRetroActivity;
import com.seltatro.rlibretro.activities.GBARetroActivity;
import com.seltatro.rlibretro.activities.MDRetroActivity;
import com.seltatro.rlibretro.activities.N64RetroActivity;
import com.seltatro.rlibretro.activities.PS1RetroActivity;
import com.seltatro.rlibretro.activities.SFCRetroActivity;

import java.util.HashMap;
import java.util.Map;

public class CoreInfo {

    /**
     * Public and mutable; register writes through HashMap.put, so a repeated name would replace
     * the earlier entry, and looking up an unregistered name returns null.
     */
    public static Map<String, CoreInfo> cores = new HashMap<String, CoreInfo>();

    static {
        // Argument order is name, directory, library file, archive extension, subfolders,
        // activity, gameSubdir, ROM extensions, BIOS files. The order of ROM extensions matters
        // because findRom returns the first one that exists.
        register("fceumm", "fc/", "fceumm_rlibretro.so", ".zip", false, FCRetroActivity.class, false, new String[]{ ".zip" }, null);

        register("fb_alpha", "arcade/", "fb_alpha_rlibretro.so", ".zip", true, ArcadeRetroActivity.class, true, new String[]{ ".zip" }, null);

        register("meteor", "gba/", "meteor_rlibretro.so", ".gba", false, GBARetroActivity.class, false, new String[]{ ".gba" }, null);

        // The only core here with BIOS files: SCPH1001.BIN is copied from the app assets into the
        // game folder before launch. Its gameSubdir flag builds the ROM path from the game name,
        // e.g. game "abc" tries abc.img, then abc.bin.
        register("pcsx_rearmed", "ps1/", "pcsx_rearmed_rlibretro.so", ".zip", true, PS1RetroActivity.class, true, new String[]{ ".img", ".bin" }, new String[]{ "SCPH1001.BIN" });

        // Three SNES entries share SFCRetroActivity and differ only in library file, so the core
        // name in the launch extras decides which library loads.
        register("snes9x_next", "sfc/", "snes9x_next_rlibretro.so", ".zip", false, SFCRetroActivity.class, false, new String[]{ ".zip", ".sfc", ".smc" }, null);

        register("snes9x", "sfc/", "snes9x_rlibretro.so", ".zip", false, SFCRetroActivity.class, false, new String[]{ ".zip", ".sfc", ".smc" }, null);

        register("snes9x2005", "sfc/", "snes9x2005_rlibretro.so", ".zip", false, SFCRetroActivity.class, false, new String[]{ ".zip", ".sfc", ".smc" }, null);

        register("fba", "rlibretro/arcade/", "fba_rlibretro.so", ".zip", true, ArcadeRetroActivity.class, true,
            new String[]{ ".zip" }, null);

        register("mame2000", "rlibretro/arcade/", "mame2000_rlibretro.so", ".zip", true, ArcadeRetroActivity.class, true,
            new String[]{ ".zip" }, null);

        register("mame2003", "rlibretro/arcade/", "mame2003_rlibretro.so", ".zip", true, ArcadeRetroActivity.class, true,
            new String[]{ ".zip" }, null);

        register("genesis_plus_gx", "rlibretro/md/", "genesis_plus_gx_rlibretro.so", ".zip", false, MDRetroActivity.class,
            false, new String[]{ ".zip", ".gen", ".smd" }, null);

        register("mupen64plus_rlibretro", "rlibretro/n64/", "mupen64plus_rlibretro.so", ".zip", true, N64RetroActivity.class,
            false, new String[]{ ".n64" }, null);
    }

    private String name;
    private String directory;
    private String libraryName;
    private String archiveExtension;
    private String[] romExtensions;
    private boolean subfolders;
    /**
     * Raw Class, so any activity type can be stored; launchEmulator builds its Intent from it.
     */
    private Class activityClass;
    /**
     * True makes findRom build the path from the game name rather than the uuid.
     */
    private boolean gameSubdir;
    private String[] biosFiles;

    public CoreInfo(String name, String directory, String libraryName,
                    String archiveExtension, boolean subfolders, Class activityClass, boolean gameSubdir, String[] romExtensions, String[] biosFiles) {
        this.name = name;
        this.directory = directory;
        this.libraryName = libraryName;
        this.archiveExtension = archiveExtension;
        this.romExtensions = romExtensions;
        this.subfolders = subfolders;
        this.activityClass = activityClass;
        this.gameSubdir = gameSubdir;
        this.biosFiles = biosFiles;
    }

    public String getDirectory() {
        return directory;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getArchiveExtension() {
        return archiveExtension;
    }

    public String[] getRomExtensions(){
        return romExtensions;
    }

    public boolean usesSubfolders() {
        return subfolders;
    }

    public Class getActivityClass() {
        return activityClass;
    }

    public boolean isGameSubdir() {
        return gameSubdir;
    }

    public String[] getBiosFiles() {
        return biosFiles;
    }

    private static void register(String name, String directory, String libraryName,
                                 String archiveExtension, boolean subfolders, Class activityClass, boolean gameSubdir, String[] romExtensions, String[] biosFiles) {
        cores.put(
                name,
                new CoreInfo(name, directory, libraryName, archiveExtension,
                        subfolders, activityClass, gameSubdir, romExtensions, biosFiles));
    }

}
