/*
 * Declares the native entry points of the DSP and renderer library. That library must be loaded
 * before any of these methods is called.
 */
package com.GarnoRio.FrequenSee;

public class NativeDSP {
    public native void onCreate();
    public native void cleanup();
    public native void pushFloatArray(int size, float[] array);
    public native void update(short[] table);
    public native void initRenderer ();
    public native void onSurfaceChanged(int view_w, int view_h, int bumpmapTexture[]);
    public native void renderFrame();
    public native void onTouchEvent(int touchType, float touchX, float touchY);
}
