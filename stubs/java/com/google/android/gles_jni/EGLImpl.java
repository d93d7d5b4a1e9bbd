/*
 * A failing call stores its error code for the calling thread, and eglGetError returns that code
 * and resets it to EGL_SUCCESS. Contexts and surfaces share one handle counter that starts at 1.
 */
package com.google.android.gles_jni;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the device's EGL, for tests under Robolectric: it takes the place of the framework's
 * EGLImpl on the test class path. Robolectric loads javax.microedition.khronos outside its sandbox,
 * so the framework's EGLImpl checks a window against the Android classes outside the sandbox and
 * refuses the engine's SurfaceHolder; this one takes any window object. One display with one
 * config; contexts and window surfaces are tracked by handle. Nothing is drawn. The GL side of the device is stubs/gles_jni.c.
 */
public class EGLImpl implements EGL10 {
    private static final int DISPLAY = 1;
    private final Set<Long> contexts = new HashSet<>();
    private final Set<Long> surfaces = new HashSet<>();
    private final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> EGL_SUCCESS);
    private long nextHandle = 1;

    private boolean fail(int code) {
        error.set(code);
        return false;
    }

    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return new EGLDisplayImpl(DISPLAY);
    }

    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (majorMinor != null && majorMinor.length >= 2) {
            // The version is fixed at 1.4 here, whereas the device's EGL reports the version its
            // driver supports.
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    /** The one config has 8 bits per colour and alpha, and a 16 bit depth buffer. */
    public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) {
        boolean matches = true;
        for (int i = 0; attributes != null && i + 1 < attributes.length && attributes[i] != EGL_NONE; i += 2) {
            int attribute = attributes[i];
            int have = attribute == EGL_DEPTH_SIZE ? 16 : attribute == EGL_STENCIL_SIZE ? 0 : 8;
            if (attribute == EGL_RED_SIZE || attribute == EGL_GREEN_SIZE || attribute == EGL_BLUE_SIZE
                    || attribute == EGL_ALPHA_SIZE || attribute == EGL_DEPTH_SIZE || attribute == EGL_STENCIL_SIZE) {
                matches &= attributes[i + 1] <= have;
            }
        }
        int found = matches && configs != null && size > 0 ? 1 : 0;
        if (found == 1) {
            configs[0] = new EGLConfigImpl(1);
        }
        if (count != null) {
            count[0] = matches ? 1 : 0;
        }
        return true;
    }

    /**
     * Sharing and attributes are ignored here; on a device, a shared context or a version
     * attribute changes the context that is made.
     */
    public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes) {
        if (config == null) {
            fail(EGL_BAD_CONFIG);
            return EGL_NO_CONTEXT;
        }
        contexts.add(nextHandle);
        return new EGLContextImpl(nextHandle++);
    }

    public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes) {
        if (window == null) {
            fail(EGL_BAD_NATIVE_WINDOW);
            return EGL_NO_SURFACE;
        }
        surfaces.add(nextHandle);
        return new EGLSurfaceImpl(nextHandle++);
    }

    /**
     * This only checks that the handles are known and binds nothing to the thread, unlike the
     * device's EGL, which makes the context current.
     */
    public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        long c = ((EGLContextImpl) context).mEGLContext;
        long d = ((EGLSurfaceImpl) draw).mEGLSurface;
        if (c != 0 && !contexts.contains(c)) {
            return fail(EGL_BAD_CONTEXT);
        }
        if (c != 0 && !surfaces.contains(d)) {
            return fail(EGL_BAD_SURFACE);
        }
        return true;
    }

    public synchronized boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return surfaces.contains(((EGLSurfaceImpl) surface).mEGLSurface) || fail(EGL_BAD_SURFACE);
    }

    public synchronized boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return surfaces.remove(((EGLSurfaceImpl) surface).mEGLSurface) || fail(EGL_BAD_SURFACE);
    }

    public synchronized boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return contexts.remove(((EGLContextImpl) context).mEGLContext) || fail(EGL_BAD_CONTEXT);
    }

    /**
     * These calls throw here, while the framework's EGLImpl carries them out.
     */
    public EGLContext eglGetCurrentContext() {
        throw new UnsupportedOperationException();
    }

    public int eglGetError() {
        int e = error.get();
        error.set(EGL_SUCCESS);
        return e;
    }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
        throw new UnsupportedOperationException();
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes) {
        throw new UnsupportedOperationException();
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attributes) {
        throw new UnsupportedOperationException();
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        throw new UnsupportedOperationException();
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
        throw new UnsupportedOperationException();
    }

    public EGLDisplay eglGetCurrentDisplay() {
        throw new UnsupportedOperationException();
    }

    public EGLSurface eglGetCurrentSurface(int readdraw) {
        throw new UnsupportedOperationException();
    }

    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        throw new UnsupportedOperationException();
    }

    public String eglQueryString(EGLDisplay display, int name) {
        throw new UnsupportedOperationException();
    }

    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        throw new UnsupportedOperationException();
    }

    public boolean eglReleaseThread() {
        throw new UnsupportedOperationException();
    }

    public boolean eglTerminate(EGLDisplay display) {
        throw new UnsupportedOperationException();
    }

    public boolean eglWaitGL() {
        throw new UnsupportedOperationException();
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        throw new UnsupportedOperationException();
    }
}
