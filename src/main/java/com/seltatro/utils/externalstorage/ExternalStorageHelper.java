/*
 * Finds storage folders the app can write to and reports their sizes, keeps a stored set of paths
 * in shared preferences, and wires an ExternalStorageReceiver to mount broadcasts.
 * listAvaliableStorage asks StorageManager through reflection on newer platforms or parses
 * vold.fstab on older ones. Each volume it finds is filled into an ExternalStorageInfo with StatFs
 * sizes. If no entry is the primary external directory, it adds one local entry, either for that
 * directory or for a private app directory. The path-list methods share one preference file and
 * key and synchronize on the class.
 */
package com.seltatro.utils.externalstorage;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import com.seltatro.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalStorageHelper {
    public static final String PREF_NAME = "game_path_list";
    private static final String TAG = ExternalStorageHelper.class.getSimpleName();

    /**
     * Set only on helpers made by registerReceiver; unregisterReceiver needs this same context and
     * receiver.
     */
    private Context context;
    private ExternalStorageReceiver receiver;
    private List<String> pathList = Collections.synchronizedList(new ArrayList<String>());

    private static class ExternalStorageHelperHolder {
        static ExternalStorageHelper INSTANCE = new ExternalStorageHelper();
    }

    private static ExternalStorageHelper getInstance() {
        return ExternalStorageHelperHolder.INSTANCE;
    }

    public static ExternalStorageHelper registerReceiver(Context context, ExternalStorageListener externalStorageListener) {
        // Each call builds a new helper instead of using the singleton, so the caller must keep
        // the returned object to unregister later.
        ExternalStorageHelper helper = new ExternalStorageHelper();
        helper.context = context;
        helper.receiver = new ExternalStorageReceiver();
        helper.receiver.setExternalStorageListener(externalStorageListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: data URI, and a filter with actions but no data scheme
        // does not match intents that carry data, so without this line no broadcast would arrive.
        filter.addDataScheme("file");
        helper.context.registerReceiver(helper.receiver, filter);
        return helper;
    }

    public void unregisterReceiver() {
        // Throws IllegalArgumentException if the receiver is not registered, for example on a
        // second call.
        context.unregisterReceiver(receiver);
    }

    /**
     * Total bytes of the file system holding path; before API 18 it is block count times block
     * size, both held as long so the product cannot overflow int.
     */
    public static long getExternalStorageTotalSize(String path) {
        long result;
        File file = new File(path);
        StatFs statFs = new StatFs(file.getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result = statFs.getTotalBytes();
        } else {
            long count = statFs.getBlockCount();
            long blockSize = statFs.getBlockSize();
            result = count * blockSize;
        }
        return result;
    }

    public static long getExternalStorageAvaliableSize(String path) {
        long result;
        File file = new File(path);
        StatFs statFs = new StatFs(file.getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result = statFs.getAvailableBytes();
        } else {
            // getAvailableBlocks returns int, and the cast makes the multiplication long:
            // 1,000,000 free blocks of 4096 bytes give 4,096,000,000 instead of an overflowed int.
            result = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
        }
        return result;
    }


    /**
     * Returns the stored set under key "path" as an array with no set order, or null if nothing
     * has been stored yet.
     */
    public static synchronized String[] getGamePathList(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        Set<String> strings = preferences.getStringSet("path", null);
        if (strings != null) {
            return strings.toArray(new String[]{});
        }
        return null;
    }

    /**
     * Adds path to the stored set, where a duplicate changes nothing. apply writes asynchronously,
     * and the class lock only orders callers within this process.
     */
    public static synchronized void putGamePathList(Context context, String path) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        Set<String> pathSet = preferences.getStringSet("path", null);
        // A copy: the set that preferences return must not be changed.
        pathSet = pathSet == null ? new HashSet<String>() : new HashSet<String>(pathSet);
        pathSet.add(path);
        editor.putStringSet("path", pathSet);
        editor.apply();
    }

    /**
     * Drops stored paths whose file no longer exists and writes back the rest, so {"/a", "/b"}
     * with only /b present becomes {"/b"}.
     */
    public static synchronized void syncGamePathList(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        Set<String> paths = preferences.getStringSet("path", null);
        if (paths != null) {
            paths = new HashSet<String>(paths);
            Iterator<String> iterator = paths.iterator();
            while (iterator.hasNext()) {
                String path = iterator.next();
                File file = new File(path);
                if (!file.exists())
                    iterator.remove();
            }
        }
        // When nothing was stored, paths is null here, and putStringSet with null removes the key.
        editor.putStringSet("path", paths);
        editor.apply();
    }

    /**
     * Returns the volumes that have a usable folder, typed local when the path equals the primary
     * external directory and external otherwise, plus the fallback entry added at the end. A
     * reflection failure is printed and ends the scan, and entries gathered up to that point are
     * kept.
     */
    public static List<ExternalStorageInfo> listAvaliableStorage(Context context) {
        ArrayList<ExternalStorageInfo> paths = new ArrayList<ExternalStorageInfo>();
        String line;
        boolean hasExternalStorage = false;
        // On newer platforms volumes come from StorageManager's getVolumeList, reached by
        // reflection, and each volume's path comes from its own getPath method.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            try {
                Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
                getVolumeList.setAccessible(true);
                Object[] volumes = (Object[]) getVolumeList.invoke(sm);
                if (volumes != null) {
                    for (int i = 0; i < volumes.length; i++) {
                        Object volume = volumes[i];
                        Method getPath = volume.getClass().getMethod("getPath");
                        String path = (String) getPath.invoke(volume);
                        ExternalStorageInfo info = new ExternalStorageInfo();
                        File file = new File(path);
                        if (file.exists() && file.isDirectory()) {
                            // The entry records the folder getFirstCanWriteFile picks under the
                            // volume rather than the volume root; volumes where it finds none are
                            // skipped.
                            File f = getFirstCanWriteFile(file);
                            if (f != null) {
                                info.setPath(f.getAbsolutePath());
                                try {
                                    Method getVolumeState = StorageManager.class.getMethod("getVolumeState", String.class);
                                    // A failure here is printed and leaves state null, which
                                    // isMounted treats as not mounted; the scan goes on.
                                    info.state = (String) getVolumeState.invoke(sm, info.path);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.d(TAG, Environment.getExternalStorageDirectory().getAbsolutePath());
                                // Exact string comparison, so the entry is local only when the
                                // chosen folder is the primary directory itself, not a folder
                                // below it.
                                if (info.getPath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                                    info.setType(ExternalStorageInfo.TYPE_LOCAL);
                                    hasExternalStorage = true;
                                } else {
                                    info.setType(ExternalStorageInfo.TYPE_EXTERNAL);
                                }
                                info.setTotalSize(getExternalStorageTotalSize(info.getPath()));
                                info.setAvaliableSize(getExternalStorageAvaliableSize(info.getPath()));
                                paths.add(info);
                            }
                        }
                    }
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            paths.trimToSize();
        } else {
            List<String> list = null;
            try {
                // Older platforms read /system/etc/vold.fstab and keep its dev_mount lines; if the
                // file cannot be opened, list stays null and this branch adds nothing.
                BufferedReader reader = new BufferedReader(new FileReader(Environment.getRootDirectory().getAbsoluteFile() + File.separator + "etc" + File.separator + "vold.fstab"));
                list = new ArrayList<String>();
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("dev_mount"))
                        list.add(line);
                }
                reader.close();
            } catch (FileNotFoundException e) {
                Logger.e(e);
            } catch (IOException e) {
                Logger.e(e);
            }

            Pattern pattern = Pattern.compile("\\S+");
            for (int i = 0; list != null && i < list.size(); i++) {
                ExternalStorageInfo info = new ExternalStorageInfo();
                Matcher matcher = pattern.matcher(list.get(i));
                List<String> group = new ArrayList<String>();
                while (matcher.find()) {
                    group.add(matcher.group());
                }
                // dev_mount <label> <mount point> <part> <sysfs path...>; a mount point that is
                // not there is left out before StatFs, which throws for it, is asked its size.
                if (group.size() > 3 && new File(group.get(2)).exists()) {
                    // Entries from this branch never get a state, so isMounted is false for them,
                    // and the mount point is used as it is, without looking for a writable folder.
                    info.setPath(group.get(2));
                    if (info.getPath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        info.setType(ExternalStorageInfo.TYPE_LOCAL);
                        hasExternalStorage = true;
                    } else {
                        info.setType(ExternalStorageInfo.TYPE_EXTERNAL);
                    }
                    info.setAvaliableSize(getExternalStorageAvaliableSize(info.getPath()));
                    info.setTotalSize(getExternalStorageTotalSize(info.getPath()));
                    if (new File(info.getPath()).exists()) {
                        paths.add(info);
                    }

                }
            }
        }
        // Reached when no entry above matched the primary external directory, including when
        // reflection or vold.fstab yielded nothing.
        if (!hasExternalStorage) {
            String path;
            // If primary external storage has no writable folder, the app's private "seltatro"
            // directory is used. If the size lookups fail, the entry is still added with sizes of
            // 0.
            if ((path = getFirstCanWriteFile(Environment.getExternalStorageDirectory()) != null ? Environment.getExternalStorageDirectory().getAbsolutePath() : context.getDir("seltatro", Context.MODE_PRIVATE).getAbsolutePath()) != null) {
                ExternalStorageInfo info = new ExternalStorageInfo();
                info.setPath(path);
                info.setType(ExternalStorageInfo.TYPE_LOCAL);
                try {
                    info.setAvaliableSize(getExternalStorageAvaliableSize(info.getPath()));
                    info.setTotalSize(getExternalStorageTotalSize(info.getPath()));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }

                paths.add(info);
            }
        }
        return paths;
    }

    /**
     * 获取 第一个可写入的文件夹
     */
    protected static File getFirstCanWriteFile(File file) {
        // Returns file itself if it is writable. Otherwise it scans the children in listFiles
        // order and returns the first writable folder. The first readable but unwritable folder is
        // searched recursively and its result is returned, even null, without trying later
        // siblings. For example, an unwritable /storage whose readable child emulated holds a
        // writable folder 0 gives /storage/emulated/0.
        File[] files = null;
        if (!file.canWrite()) {
            files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        if (f.canWrite()) {
                            file = f;
                            return file;
                        } else if (f.canRead()) {
                            file = getFirstCanWriteFile(f);
                            return file;
                        }

                    }
                }
            }
            // Reached only when file is not writable, so file is kept as the result only if it is
            // readable, and null is returned otherwise.
            if (!(file.canRead() | file.canWrite())) {
                file = null;
            }
        }
        return file;
    }
}
