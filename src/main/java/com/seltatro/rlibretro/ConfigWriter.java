/*
 * Builds the emulator settings file used at launch. writeConfig creates <dataDir>/rlibretro/cores
 * if needed, collects key/value pairs in a map and rewrites retroarch_2.cfg with one key = "value"
 * line per pair. Audio values come from the device: chooseSampleRate reads the AudioManager
 * property on API 17 and later, or AudioTrack's native rate before that. getBufferFrames supplies
 * frames per buffer only on API 17 and later, and every other setting is a fixed string.
 */
package com.seltatro.rlibretro;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class ConfigWriter {
    /**
     * Query the ideal android audio buffer size (17+)
     *
     * @param context ref to Context
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static int getBufferFrames(Context context) {
        // Parses the AudioManager output-frames property; a string that isn't a decimal integer
        // makes parseInt throw NumberFormatException, which escapes writeConfig to its caller.
        int bufferSize = -1;
        AudioManager am = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        String out = am
                .getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        bufferSize = Integer.parseInt(out);
        Log.i("UserPreference", "Queried ideal buffer size (frames): "
                + bufferSize);
        return bufferSize;
    }

    /**
     * Query the ideal android audio sample rate (17+)
     *
     * @param context ref to Context
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static int getOutputSampleRate(Context context) {
        int sampleRateInHz = 44100;
        AudioManager am = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        String out = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        // The parsed property replaces the initial value; a non-numeric string makes parseInt
        // throw here as well.
        sampleRateInHz = Integer.parseInt(out);
        return sampleRateInHz;
    }

    /**
     * Returns most appropriate sampling rate to use
     *
     * @param context ref to Context
     */
    private static int chooseSampleRate(Context context) {
        int sampleRateInHz = 0;
        // The property query exists only from API 17 (JELLY_BEAN_MR1), so older devices ask
        // AudioTrack for the native rate of the music stream, the same stream RLibRetroActivity
        // binds the volume keys to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            sampleRateInHz = getOutputSampleRate(context);
        } else {
            sampleRateInHz = AudioTrack
                    .getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        }
        Log.i("UserPreference", "Using sampling rate: " + sampleRateInHz
                + " Hz");
        return sampleRateInHz;
    }

    /**
     * 配置模拟器配置文件
     * 配置文件路径:<dataDir>/rlibretro/cores/retroarch_2.cfg
     *
     * @param context
     */
    public static void writeConfig(Context context) throws IOException {
        String base = context.getApplicationInfo().dataDir;
        // A child starting with a slash still resolves under dataDir, giving the same
        // <dataDir>/rlibretro/cores folder that RLibRetroActivity reads the config file and core
        // libraries from.
        File destinationFolder = new File(base, "/rlibretro/cores");

        if (!destinationFolder.exists()) {
            destinationFolder.mkdirs();
        }

        File destinationConfig = new File(destinationFolder, "retroarch_2.cfg");

        if (!destinationConfig.exists()) {
            destinationConfig.createNewFile();
        }

        int width = 854;
        int height = 480;
        // Config values
        Map<String, String> values = new HashMap<String, String>();
        values.put("audio_out_rate", Integer.toString(chooseSampleRate(context)));
        // Below API 17 the audio_block_frames key is left out, so the file then has no line for
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            values.put("audio_block_frames", Integer.toString(getBufferFrames(context)));
        }
        values.put("audio_sync", "false");
        values.put("fps_show", "false");
        values.put("log_verbosity", "false");
        values.put("video_force_aspect", "true");
        values.put("video_refresh_rate", "59.95");
        values.put("video_fullscreen", "true");
        values.put("video_fullscreen_x", Integer.toString(width));
        values.put("video_fullscreen_y", Integer.toString(height));
        values.put("aspect_ratio_index", "1");
        values.put("video_vsync", "true");
        values.put("video_scale", "1.0");

        values.put("video_aspect_ratio_auto", "true");
        values.put("video_threaded", "true");
        values.put("video_black_frame_insertion", "false");
        values.put("video_hard_sync", "true");
        values.put("video_hard_sync_frames", "1");
        values.put("video_frame_delay", "0");
        values.put("video_smooth", "true");
        values.put("video_driver", "gl");


        // PrintWriter truncates the file, so each call replaces the earlier content; HashMap
        // iteration order is unspecified, so line order can differ between runs. Example: a device
        // reporting 48000 Hz yields the line audio_out_rate = "48000".
        PrintWriter writer = new PrintWriter(destinationConfig);
        for (Map.Entry<String, String> e : values.entrySet()) {
            writer.println(e.getKey() + " = \"" + e.getValue() + "\"");
        }
        writer.close();
    }
}
