/*
 * Stand-in for the device's OpenGL ES binding (tests only): not the device's GL. The real class
 * binds the device's GL driver natively when it loads; this one only lets EGL10's constants load.
 */
package com.google.android.gles_jni;

/**
 * Implements nothing; the platform's class implements GL10 and GL11.
 */
public class GLImpl
{
}
