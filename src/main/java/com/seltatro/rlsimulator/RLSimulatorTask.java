package com.seltatro.rlsimulator;

import java.util.HashMap;
import java.util.Map;

/**
 * The older RetroArch install's cores: core name (the "core=" of the extra) to the library file
 * PrevActivity loads from dataDir/cores.
 */
public class RLSimulatorTask {

    public static final Map<String, String> CORE_MAP = new HashMap<>();

    static {
        for (String core : new String[]{"fceumm", "fb_alpha", "snes9x_next", "pcsx_rearmed", "meteor"}) {
            // For example, "fceumm" maps to "fceumm_libretro_android.so"; an unlisted core gets
            // null from get.
            CORE_MAP.put(core, core + "_libretro_android.so");
        }
    }
}
