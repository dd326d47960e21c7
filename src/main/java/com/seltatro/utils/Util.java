/*
 * Static helpers that don't depend on each other: an MD5 hex digest, query-string parsing, zip
 * extraction and stream-to-file copying, recursive delete, rename and size of file trees, QR code
 * bitmaps, running a shell command, package and service lookups, native library loading and byte
 * array growth. Both deleteFile variants rename their target first and then hand it to the private
 * deleteTree. Methods marked synchronized lock the Util class, so they never run at the same time
 * as one another.
 */
package com.seltatro.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import org.apache.commons.io.FileUtils;
import com.seltatro.logger.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Util {
    private static final String TAG = Util.class.getSimpleName();

    /**
     * Each char is cut to its low 8 bits before hashing, so the digest equals MD5 of the text's
     * bytes only for characters up to U+00FF; the result is 32 lowercase hex digits, or the input
     * itself if MD5 is unavailable.
     */
    public static String EncodeMD5(String plainText) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            char[] pl = plainText.toCharArray();
            byte[] src = new byte[pl.length];
            for (int i = 0; i < pl.length; i++) {
                src[i] = (byte) pl[i];
            }
            byte[] buff = md.digest(src);
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < buff.length; i++) {
                // Single-digit bytes are zero-padded, e.g. 0x0a gives "a" and is stored as "0a",
                // keeping two digits per byte.
                String hex = Integer.toHexString(0xFF & buff[i]);
                if (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.v("md5", "md5加密失败");
            return plainText;
        }
    }

    public static Map<String, String> parseGetStrings(String str) {
        Map<String, String> result = new HashMap<>();
        // A null string yields an empty map; "a=1&b=2" yields {a=1, b=2}.
        String[] gets = str != null ? str.split("&") : null;
        if (gets != null) {
            for (String get : gets) {
                // A piece without '=' (or an empty string) is skipped; only the first '=' splits,
                // so "a=b=c" maps a to "b=c". A repeated key keeps its last value.
                if (!get.contains("="))
                    continue;
                String key = get.substring(0, get.indexOf("="));
                String value = get.substring(get.indexOf("=") + 1);
                result.put(key, value);
                Log.d(TAG, "key:" + key + " value:" + value);
            }
        }
        return result;
    }

    public static void unzip(File file, String dir) throws IOException {
        int size;
        byte[] buffer = new byte[8192];
        ZipFile zipFile = new ZipFile(file);
        // The canonical base always ends with a separator so that a target "/x/out" doesn't accept
        // a sibling such as "/x/out2" through the prefix test below.
        String basePath = new File(dir, ".").getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory())
                continue;
            File out = new File(dir, entry.getName());
            // An entry that resolves outside dir, e.g. "../x.txt", aborts the whole extraction
            // with an IOException; files written for earlier entries stay on disk.
            if (!out.getCanonicalPath().startsWith(basePath)) {
                zipFile.close();
                throw new IOException("zip entry outside target directory: " + entry.getName());
            }
            InputStream is = zipFile.getInputStream(entry);
            if (!out.getParentFile().exists())
                out.getParentFile().mkdirs();
            // Existing files are kept, not overwritten; directory entries were skipped above
            // because parents are created from each file's path.
            if (out.exists())
                continue;
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(out));
            while ((size = is.read(buffer)) != -1)
                bos.write(buffer, 0, size);
            bos.close();
            is.close();
        }
        zipFile.close();
    }

    /**
     * Copies in 8 KB chunks, overwriting the file, and closes both streams once the copy
     * completes.
     */
    public static void inputstreamtofile(InputStream ins, File file) throws IOException {
        OutputStream os = new FileOutputStream(file);
        int bytesRead;
        byte[] buffer = new byte[8192];
        while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
        os.close();
        ins.close();
    }

    /**
     * find matches anywhere in text, e.g. "\\d+" against "ab12" is true; the pattern is recompiled
     * on every call.
     */
    public static boolean containsMatch(String reg, String text) {
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(text);
        return m.find();
    }

    /**
     * Renames path to its absolute path plus the current milliseconds plus postfix, deletes only
     * entries whose path ends with postfix, and renames whatever is left back to the old name. The
     * renamed root itself ends with postfix, so it is removed too once it is empty.
     */
    public static void deleteFile(File path, String postfix) {
        String oldPath = path.getAbsolutePath();
        File temp = new File(path.getAbsolutePath() + System.currentTimeMillis() + postfix);
        path.renameTo(temp);
        deleteTree(temp, postfix);
        if (temp.exists())
            temp.renameTo(new File(oldPath));
    }

    /**
     * Renaming first frees the original name before the tree is removed; every entry under the
     * renamed path is then deleted.
     */
    public static synchronized void deleteFile(File path) {
        File temp = new File(path.getAbsolutePath() + System.currentTimeMillis());
        path.renameTo(temp);
        deleteTree(temp, null);
    }

    /**
     * Works depth-first so a directory's children are gone before delete is called on it, since
     * File.delete fails on a non-empty directory; listFiles returns null for plain files, which
     * ends the recursion.
     */
    private static void deleteTree(File path, String postfix) {
        File[] fs = path.listFiles();
        if (fs != null)
            for (File f : fs)
                deleteTree(f, postfix);
        if (TextUtils.isEmpty(postfix))
            path.delete();
        else {
            if (path.getAbsolutePath().endsWith(postfix))
                path.delete();
        }
    }

    //rename every file under the folder by appending the given suffix
    public static synchronized void backupFolder(File path, String type) {
        // Children are renamed before their directory, e.g. with type ".bak" the entry sub/a.txt
        // becomes sub/a.txt.bak and then sub becomes sub.bak.
        if (path.exists()) {
            for (File f : path.listFiles()) {
                if (f.isDirectory())
                    backupFolder(f, type);
                f.renameTo(new File(f + type));
            }
        }
    }

    /**
     * Returns null for an empty message or when encoding fails.
     */
    public static Bitmap createQRCode(String msg, int width, int height, int border) {
        Bitmap bitmap = null;
        if (TextUtils.isEmpty(msg))
            return bitmap;
        try {
            Log.i(TAG, "create qrcode with width:" + width + " height:" + height + " boarder:" + border);
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.MARGIN, 0);
            QRCodeWriter writer = new QRCodeWriter();
            // MARGIN 0 stops the encoder adding its own quiet zone, so the matrix covers only the
            // inner area and the border is painted white by hand; e.g. 300x300 with border 20
            // encodes a 260x260 matrix drawn at offset 20.
            BitMatrix matrix = writer.encode(msg, BarcodeFormat.QR_CODE, width - border * 2, height - border * 2, hints);

            // Pixels are stored row by row as opaque ARGB, black for set modules and white
            // elsewhere.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (x >= border && y >= border && x < width - border && y < height - border) {
                        if (matrix.get(x - border, y - border))
                            pixels[y * width + x] = 0xff000000;
                        else
                            pixels[y * width + x] = 0xffffffff;
                    } else
                        pixels[y * width + x] = 0xffffffff;
                }
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (WriterException e) {
            Logger.e("qrcode create failed!", e);
        }
        return bitmap;
    }

    public static void execCommand(String command) throws IOException {
        Runtime runtime = Runtime.getRuntime();
        // Blocks until the process exits; a non-zero exit status or an interrupt is only printed
        // to stderr, never thrown.
        Process proc = runtime.exec(command);
        try {
            if (proc.waitFor() != 0) {
                System.err.println("exit value = " + proc.exitValue());
            }
        } catch (InterruptedException e) {
            System.err.println(e);
        }
    }

    /**
     * An empty or null package name, or one the package manager can't find, gives false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean installed = false;
        if (!TextUtils.isEmpty(packageName)) {
            PackageManager manager = context.getPackageManager();
            try {
                manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return installed;
    }

    /**
     * Sums file sizes recursively through directories; each file's size comes from
     * FileInputStream.available, and a file that can't be opened adds 0.
     */
    public static synchronized long getFileSizes(File f) {
        long size = 0;
        if (f.exists()) {
            if (f.isFile()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(f);
                    size = fis.available();
                } catch (Exception e) {
                    Log.e(TAG, "get file size failed", e);
                } finally {
                    if (fis != null)
                        try {
                            fis.close();
                        } catch (IOException e) {
                            Log.e(TAG, "close file failed", e);
                        }
                }
            } else if (f.isDirectory()) {
                File[] flist = f.listFiles();
                for (int i = 0; i < flist.length; i++) {
                    size = size + getFileSizes(flist[i]);
                }
            }
        }
        return size;
    }

    //copy the library into the app's jniLibs folder if it isn't there yet, then load it
    public static synchronized boolean dynamicLoad(Context context, String jnidir, File lib) throws Exception {
        // The copy lives at dataDir/jniLibs/jnidir/lib name; once present it is loaded as is, even
        // when lib has changed or no longer exists.
        File file = new File(context.getApplicationInfo().dataDir, "jniLibs" + File.separator + jnidir + File.separator + lib.getName());
        if (!file.exists() && !lib.exists())
            throw new IllegalStateException("can't find library:" + lib.getAbsolutePath());
        if (!file.exists())
            FileUtils.copyFile(lib, file);
        Log.i(TAG, "load library " + file.getAbsolutePath());
        // System.load needs an absolute path and throws UnsatisfiedLinkError if the file can't be
        // linked; otherwise the method returns true.
        System.load(file.getAbsolutePath());
        return true;
    }

    /**
     * Picks one service among those matching intent: an empty list throws NullPointerException and
     * a single match is returned directly.
     */
    public static ResolveInfo resolveService(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> apps = pm.queryIntentServices(intent, PackageManager.GET_SIGNATURES);
        if (apps.isEmpty())
            throw new NullPointerException("no compatible service!");
        ResolveInfo info = null;
        if (apps.size() == 1)
            info = apps.get(0);
        else {
            // With several candidates, a match that is currently running wins; failing that, a
            // candidate from this app's own package, and failing that, the first one.
            boolean searching = true;
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo service : services) {
                if (!searching)
                    break;
                for (ResolveInfo ri : apps) {
                    // Own-package candidates are recorded as a fallback while running services are
                    // scanned, but a running match overwrites it.
                    if (ri.serviceInfo.packageName.equals(context.getPackageName()))
                        info = ri;
                    if (service.service.getPackageName().equals(ri.serviceInfo.packageName) &&
                            service.service.getClassName().equals(ri.serviceInfo.name)) {
                        // searching is cleared to stop both loops once a running service matches.
                        searching = false;
                        info = ri;
                        break;
                    }
                }
            }
            if (info == null)
                info = apps.get(0);
        }
        return info;
    }

    /**
     * Returns a new array of length byteArray.length + growLength with the old bytes at the front
     * and zeros after, e.g. 4 bytes grown by 3 give 7.
     */
    public static byte[] grow(byte[] byteArray, int growLength) {
        byte[] byteTemp = new byte[byteArray.length + growLength];
        System.arraycopy(byteArray, 0, byteTemp, 0, byteArray.length);
        return byteTemp;
    }
}
