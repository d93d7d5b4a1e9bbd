/*
 * Ties an OpenGL ES 1.x context to a wallpaper window through EGL. chooseConfig must run first,
 * because it fills egl, display and config, which createSurface, swap and both destroy methods
 * read. createSurface then binds the context to a new window surface, and swap presents each
 * frame. Tearing down the context always drops the surface before the context goes.
 */
package com.syvafen.watertouch;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Sets up EGL for the render thread: an OpenGL ES 1.x context on the default display and a window
 * surface for the wallpaper's SurfaceHolder. All calls come from the render thread.
 */
public class EglHelper {
    EGL10 egl;
    EGLDisplay display;
    EGLConfig config;
    EGLContext context;
    EGLSurface surface;

    /**
     * Picks a config with at least the given sizes and creates the context for it.
     */
    public void chooseConfig(int red, int green, int blue, int alpha, int depth, int stencil) {
        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // The version written into the two-element array is not kept.
        egl.eglInitialize(display, new int[2]);
        int[] attributes = {EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE, blue,
                EGL10.EGL_ALPHA_SIZE, alpha, EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil,
                EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        // Asks for one config only, so the first one the implementation returns is taken.
        egl.eglChooseConfig(display, attributes, configs, 1, new int[1]);
        config = configs[0];
        // On a repeated call, the earlier context and its surface are let go of before a context
        // is made for the new config.
        destroyContext();
        // No shared context and no attributes, which in EGL 1.x gives a version 1 client context
        // to match the GL10 handed out later.
        context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
    }

    /**
     * Lets go of the previous window surface, if any, and makes the context current on a new one.
     */
    public GL10 createSurface(SurfaceHolder holder) {
        destroySurface();
        surface = egl.eglCreateWindowSurface(display, config, holder, null);
        egl.eglMakeCurrent(display, surface, surface, context);
        return (GL10) context.getGL();
    }

    void destroySurface() {
        if (surface != null) {
            // Unbinds first, so the surface is not current on this thread while it is destroyed.
            // This also leaves no context current until createSurface binds it again.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, surface);
            surface = null;
        }
    }

    /**
     * Lets go of the window surface and the context, if any.
     */
    void destroyContext() {
        if (context != null) {
            destroySurface();
            egl.eglDestroyContext(display, context);
            context = null;
        }
    }

    public void swap() {
        egl.eglSwapBuffers(display, surface);
    }
}
