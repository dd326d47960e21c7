// Stands in for PPSSPP's NativeRenderer: the emulator draws its frame in onDrawFrame.
package org.ppsspp.ppsspp;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Each frame only clears the screen; no emulator renders anything here.
 */
public class NativeRenderer implements GLSurfaceView.Renderer {

    protected int last_width;
    protected int last_height;

    public NativeRenderer(NativeActivity activity) {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        last_width = width;
        last_height = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    }
}
