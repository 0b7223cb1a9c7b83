/*
 * Stand-in for the device's EGL binding (tests only): not the device's EGL. The real class binds
 * the device's libEGL natively when it loads, which can't be had off a device; this one only lets
 * the EGL classes load, so that the GL setup can be run against a test's own EGL10.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL;

/**
 * Declares only EGL; the platform's class implements EGL10.
 */
public class EGLImpl implements EGL
{
}
