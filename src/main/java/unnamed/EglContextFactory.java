/*
 * Creates and destroys the GL thread's EGL context, asking for client version 2 so that OpenGL ES
 * 2.0 calls work, and calls OpenGLView.clearEglErrors with a label around each EGL call.
 */
package unnamed;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import ixdanor.AnubisMaze.OpenGLView;

// makes the OpenGL ES 2.0 context of the game view
public final class EglContextFactory implements GLSurfaceView.EGLContextFactory
{
    // EGL_CONTEXT_CLIENT_VERSION (EGL 1.3, not in EGL10)
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
    {
        OpenGLView.clearEglErrors("before eglCreateContext", egl);
        int[] attributes = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        // EGL_NO_CONTEXT means the new context shares objects with no other; the result is
        // returned just as eglCreateContext gave it.
        EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attributes);
        OpenGLView.clearEglErrors("after eglCreateContext", egl);
        return context;
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
    {
        egl.eglDestroyContext(display, context);
        OpenGLView.clearEglErrors("after eglDestroyContext", egl);
    }
}
