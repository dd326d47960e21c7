/*
 * Passes byte arrays, strings and files through a native routine, c_crypt, from the rtvutils
 * library, which is loaded when the class is first used. The String and file variants convert with
 * UTF-8 on both sides of the native call.
 */
package com.seltatro.utils.encoder;

import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class Encoder {
    public static final String TAG = Encoder.class.getSimpleName();

    static {
        // Runs once at class initialization; if the library cannot be loaded, the class fails to
        // initialize and none of its methods can be used.
        System.loadLibrary("rtvutils");
    }

    private static native byte[] c_crypt(byte[] source, int start, int len);

    public static byte[] crypt(byte[] src, int start, int len) {
        return c_crypt(src, start, len);
    }

    public static byte[] crypt(byte[] src) {
        return c_crypt(src, 0, src.length);
    }

    public static String crypt(String src) {
        String result;
        // A null or empty string skips the native call and is returned as given.
        if (!TextUtils.isEmpty(src)) {
            try {
                byte[] source = src.getBytes("utf8");
                byte[] dest = c_crypt(source, 0, source.length);
                result = new String(dest, "utf-8");
            } catch (UnsupportedEncodingException e) {
                result = null;
                Log.e(TAG, "不支持加密");
            }

        } else {
            result = src;
        }
        return result;
    }

    /**
     * Reads the whole file into memory through a boxed byte list, passes it through the native
     * routine in one call and decodes the result as UTF-8; I/O errors propagate to the caller.
     */
    public static String cryptFile(String filePath) throws IOException {
        byte[] buffer = new byte[1024];
        byte[] result;
        int bytesBufferLen = -1;
        List<Byte> bytesBuffer = new ArrayList<>();
        FileInputStream fis = new FileInputStream(filePath);
        while ((bytesBufferLen = fis.read(buffer)) != -1) {
            for (int i = 0; i < bytesBufferLen; i++) {
                bytesBuffer.add(buffer[i]);
            }
        }
        fis.close();
        byte[] data = new byte[bytesBuffer.size()];
        for (int i = 0; i < bytesBuffer.size(); i++) {
            data[i] = bytesBuffer.get(i);
        }
        result = crypt(data);
        return new String(result, "utf-8");
    }

    public static void encryptFile(String targetPath, String rawContent) throws IOException {
        FileOutputStream fos = new FileOutputStream(targetPath);
        byte[] bytes = null;
        try {
            bytes = rawContent.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "unsupport encoding string!");
        }
        // If encoding failed, nothing is written, but the stream above has already created or
        // truncated the target file.
        if (bytes!=null){
            byte[] data = crypt(bytes, 0, bytes.length);
            fos.write(data,0,data.length);
        }
        fos.flush();
        fos.close();
    }
}
