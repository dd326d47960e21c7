// Stands in for cocos2d-x's Cocos2dxGLSurfaceView, with the screenshot hook of the project's engine build.
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    public interface OnScreenshotListener {
        void onScreenshot(Bitmap bitmap);
    }

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    /** Draws the view as it stands into a bitmap; null when it has no size yet. */
    public void screenshot(OnScreenshotListener listener) {
        Bitmap bitmap = null;
        if (getWidth() > 0 && getHeight() > 0) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap));
        }
        listener.onScreenshot(bitmap);
    }
}
