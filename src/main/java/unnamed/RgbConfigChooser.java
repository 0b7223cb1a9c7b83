/*
 * Chooses the GL thread's EGL config in two eglChooseConfig passes: the first counts the matches,
 * the second fills an array of that size. The loop then returns the first config whose colour
 * sizes equal the request exactly and whose depth and stencil are at least as large. No state is
 * kept beyond the six sizes fixed at construction.
 */
package unnamed;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

// picks an OpenGL ES 2.0 config with exactly the given colour sizes and at least the given depth and stencil
public final class RgbConfigChooser implements GLSurfaceView.EGLConfigChooser
{
    // EGL_OPENGL_ES2_BIT (EGL 1.3, not in EGL10)
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final int red;
    private final int green;
    private final int blue;
    private final int alpha;
    private final int depth;
    private final int stencil;

    public RgbConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil)
    {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        this.depth = depth;
        this.stencil = stencil;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
    {
        int[] attributes = { EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE, blue,
                EGL10.EGL_ALPHA_SIZE, alpha, EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
        int[] count = new int[1];
        // eglChooseConfig treats sizes as minimums, so a 5-6-5 request can also return 8-8-8
        // configs; that is why the loop checks each one again.
        egl.eglChooseConfig(display, attributes, null, 0, count);
        EGLConfig[] configs = new EGLConfig[count[0]];
        egl.eglChooseConfig(display, attributes, configs, configs.length, count);
        for (EGLConfig config : configs)
        {
            // Example: for (5, 6, 5, 0, 0, 0), a config of 8, 8, 8, 8 fails on red, while 5, 6, 5,
            // 0 with depth 16 passes.
            if ((attribute(egl, display, config, EGL10.EGL_RED_SIZE) == red)
                    && (attribute(egl, display, config, EGL10.EGL_GREEN_SIZE) == green)
                    && (attribute(egl, display, config, EGL10.EGL_BLUE_SIZE) == blue)
                    && (attribute(egl, display, config, EGL10.EGL_ALPHA_SIZE) == alpha)
                    && (attribute(egl, display, config, EGL10.EGL_DEPTH_SIZE) >= depth)
                    && (attribute(egl, display, config, EGL10.EGL_STENCIL_SIZE) >= stencil))
            {
                return config;
            }
        }
        throw new IllegalArgumentException("no EGL config with the requested sizes");
    }

    private static int attribute(EGL10 egl, EGLDisplay display, EGLConfig config, int name)
    {
        int[] value = new int[1];
        // A failed query gives -1, which matches no requested size of 0 or more.
        return egl.eglGetConfigAttrib(display, config, name, value) ? value[0] : -1;
    }
}
