/*
 * Extends the native renderer to capture a single frame on request. A listener set through
 * setOnScreenshotListener waits for the next onDrawFrame, which draws the frame, reads the
 * framebuffer into a Bitmap, hands the Bitmap over and then clears the listener.
 */
package com.seltatro.rppsspp;

import android.graphics.Bitmap;
import android.opengl.GLException;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.ppsspp.ppsspp.NativeActivity;
import org.ppsspp.ppsspp.NativeRenderer;

public class PpssppRenderer extends NativeRenderer {

    interface OnScreenshotListener {
        void onScreenshot(Bitmap bitmap);
    }

    private OnScreenshotListener onScreenshotListener;

    public PpssppRenderer(NativeActivity context) {
        super(context);
    }

    public void setOnScreenshotListener(OnScreenshotListener onScreenshotListener) {
        // A new listener is accepted only when none is pending; later ones are dropped until the
        // current one fires.
        if (this.onScreenshotListener == null) {
            this.onScreenshotListener = onScreenshotListener;
        }
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        super.onDrawFrame(unused);
        // Reading after super.onDrawFrame captures the frame just drawn, at last_width by
        // last_height. Clearing the listener makes each request produce exactly one capture.
        if (onScreenshotListener != null) {
            Bitmap bitmap = createBitmapFromGLSurface(0, 0, last_width, last_height, unused);
            onScreenshotListener.onScreenshot(bitmap);
            onScreenshotListener = null;
        }
    }

    private Bitmap createBitmapFromGLSurface(int x, int y, int w, int h, GL10 gl) throws OutOfMemoryError {
        int[] bitmap = new int[w * h];
        int[] bitmapSource = new int[w * h];
        IntBuffer intBuffer = IntBuffer.wrap(bitmap);
        ((Buffer) intBuffer).position(0);
        try {
            gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
            // Flip vertically and swap red/blue channels (RGBA -> ARGB)
            for (int i = 0; i < h; i++) {
                int offset1 = i * w;
                // GL rows start at the bottom, so source row i is written to destination row
                // h-i-1.
                int offset2 = (h - i - 1) * w;
                for (int j = 0; j < w; j++) {
                    int texturePixel = bitmap[offset1 + j];
                    int blue = (texturePixel >> 16) & 0xff;
                    int red = (texturePixel << 16) & 0x00ff0000;
                    // The low byte and the third byte are swapped while alpha and green are kept:
                    // for example, 0xff0000ff becomes 0xffff0000.
                    int pixel = (texturePixel & 0xff00ff00) | red | blue;
                    bitmapSource[offset2 + j] = pixel;
                }
            }
        } catch (GLException e) {
            // Returning null tells the listener that the pixel read failed.
            return null;
        }

        return Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888);
    }
}
