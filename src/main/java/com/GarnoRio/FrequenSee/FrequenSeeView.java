/*
 * Sets up an OpenGL ES 2.0 surface that passes all drawing to the native DSP. The constructor
 * picks an opaque 5-6-5 color configuration with no depth or stencil minimum, installs a context
 * factory that asks for an ES 2 context, and renders continuously. On each surface size change,
 * the renderer decodes the texture resource, copies a 2048 by 64 pixel block into an int array,
 * and passes it to native code with the new size; each frame then calls renderFrame. The renderer
 * reads the activity's static dsp and appContext, so the activity must set both first.
 */
package com.GarnoRio.FrequenSee;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * @summary: FrequenSeeView specializes {@link GLSurfaceView} to draw with a
 *           {@link FrequenRenderer}. Received Microphone data are computed
 *           and drawn by NDK functions
 */
class FrequenSeeView extends GLSurfaceView {
    private static String LOG_TAG = "FrequenSee";

    public FrequenSeeView(Context context) {
        super(context);
        // Fixed at zero, so the translucent branch in configure is never taken and depth and
        // stencil minimums are zero.
        int translucency = 0; 
        int depth = 0;
        int stencil = 0;
        boolean translucent = translucency != 0;
        configure(translucent, depth, stencil);
    }

    /**
     * Reads errors until EGL reports success, logging each one in hex under the given prompt.
     */
    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e(LOG_TAG, String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }

    private void configure(boolean translucent,
            final int depthSize, final int stencilSize) {
        if (translucent) {
            this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        // The context factory and config chooser must be set before setRenderer, which starts the
        // GL thread.
        setEGLContextFactory(new EglContextFactory());
        setEGLConfigChooser(translucent ?
                new EglConfigChooser(8, 8, 8, 8, depthSize, stencilSize) :
                new EglConfigChooser(5, 6, 5, 0, depthSize, stencilSize));
        setRenderer(new FrequenRenderer());
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    
    /**
     * Runs on the GL thread, keeps no state, and delegates every step to the DSP.
     */
    private static class FrequenRenderer implements Renderer {
        public FrequenRenderer() {
        }
        @Override
        public void onDrawFrame(GL10 gl) {
            FrequenSeeActivity.dsp.renderFrame();
        }
        // Called When User Changes Size Of surfaceView, Usually called at start
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false; // do not scale pixels of bitmap
            // With inScaled false, the decoded size equals the resource's pixel size, so the fixed
            // 2048 by 64 read below is taken in source pixels.
            Bitmap sourceBitmap = BitmapFactory.decodeResource( FrequenSeeActivity.appContext.getResources(), R.drawable.texture, options);
            // Copied to a mutable ARGB_8888 bitmap so that pixels come out as packed 32-bit ARGB
            // ints. The source bitmap is recycled at once.
            Bitmap bitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            sourceBitmap.recycle();
            // Holds 64 rows of 2048 pixels, 131072 ints in all. A stride of 2048 lays the rows end
            // to end, so row r starts at index r * 2048.
            int []texArray = new int[64 * 2048];
            int stride = 2048;
            bitmap.getPixels(texArray, 0, stride, 0, 0, stride, 64);
            bitmap.recycle();
            FrequenSeeActivity.dsp.onSurfaceChanged(width, height, texArray);
            System.gc();
        }

        // Called when surfaceView is created
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }
    }


    /**
     * Contribute to create a GLSurfaceView, that uses internal EGLContext.
     */
    private static class EglContextFactory implements EGLContextFactory {
        /**
         * Attribute key for the client API version. The list below pairs it with 2 to ask for an
         * ES 2 context.
         */
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {

            // Clears and logs any earlier errors, so the check after creation reports only errors
            // from this call.
            checkEglError("Before eglCreateContext", egl);
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            // EGL_NO_CONTEXT makes the new context share no objects with any other context.
            EGLContext context = egl.eglCreateContext(display, config,
                    EGL10.EGL_NO_CONTEXT, attrib_list);
            checkEglError("After eglCreateContext", egl);
            return context;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display,
                EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }



    /**
     * Contribute to create a GLSurfaceView, that chooses appropriate eglConfig. 
     *
     */
    private static class EglConfigChooser implements EGLConfigChooser {
        public EglConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
            redSize = r;
            greenSize = g;
            blueSize = b;
            alphaSize = a;
            depthSize = depth;
            stencilSize = stencil;
        }

        /**
         * Calls eglChooseConfig twice: first with no array to learn how many configs meet
         * configSpec, then again to fill an array of exactly that size.
         */
        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            
            // Get the number of minimally matching EGL configurations
            int[] num_config = new int[1];
            egl.eglChooseConfig(display, configSpec, null, 0, num_config);

            int numConfigs = num_config[0];

            // When nothing meets configSpec, this throws. When configs exist but none passes the
            // exact-size filter below, null is returned instead.
            if (numConfigs <= 0) {
                throw new IllegalArgumentException(
                        "No configs match configSpec");
            }

            // Allocate then read the array of minimally matching EGL configs
            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config);

            // Now return the matching one
            return chooseConfig(egl, display, configs);
        }

        /**
         * Returns the first configuration with exactly the requested color sizes
         * and at least the requested depth and stencil sizes, or null if none matches.
         */
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,
                EGLConfig[] configs) {
            // Depth and stencil only need to reach the minimum, while each color channel must
            // match exactly. For example, a 5-6-5-0 request skips an 8-8-8-8 config even though it
            // is larger.
            for (EGLConfig config : configs) {
                int declaredDepthSize = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int declaredStencilSize = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                if ((declaredDepthSize >= depthSize) && (declaredStencilSize >= stencilSize)) {
                    int declaredRedSize = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                    int declaredGreenSize = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                    int declaredBlueSize = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                    int declaredAlphaSize =  getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                    if ((declaredRedSize == redSize) && (declaredGreenSize == greenSize) && (declaredBlueSize == blueSize) && (declaredAlphaSize == alphaSize)) {
                        return config;
                    }
                }
            }
            return null;
        }

        /**
         * Reads into the shared one-element mValue array, so calls on one chooser must not
         * overlap. A failed query returns defaultValue, which is 0 at every call site here.
         */
        private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {


            if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
                return mValue[0];
            }
            return defaultValue;
        }


        protected int redSize;
        protected int greenSize;
        protected int blueSize;
        protected int alphaSize;
        protected int depthSize;
        protected int stencilSize;
        private int[] mValue = new int[1];

        // Minimal color sizes and an OpenGL ES 2.0 renderable type
        private static int[] configSpec = {
                EGL10.EGL_RED_SIZE, 4,
                EGL10.EGL_GREEN_SIZE, 4,
                EGL10.EGL_BLUE_SIZE, 4,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };

    }

}
