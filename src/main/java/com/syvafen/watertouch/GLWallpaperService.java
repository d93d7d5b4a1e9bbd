package com.syvafen.watertouch;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class GLWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new GLEngine();
    }

    /**
     * Each engine owns one render thread. setRenderer must be called before the surface is
     * created, since the events and the draw loop call the renderer without a null check.
     */
    public class GLEngine extends Engine implements GLRenderThread.ContextListener {
        public GLRenderThread renderThread = new GLRenderThread();

        public GLEngine() {
            super();

            // register this engine as the context listener
            renderThread.setContextListener(this);
        }

        public void setRenderer(GLRenderThread.Renderer r) {
            renderThread.setRenderer(r);
        }

        @Override
        public void onContextRestored() {
        }

        @Override
        public void onContextLost() {
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            // The thread starts held in pause until the surface creation event wakes it.
            super.onCreate(surfaceHolder);

            // Start rendering to this surface
            renderThread.startRendering(surfaceHolder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Kill the thread
            renderThread.requestExitAndWait();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

            // Notify the render thread
            renderThread.surfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
            // Blocks until the GL surface exists on the render thread.
            super.onSurfaceCreated(surfaceHolder);

            // Create a GL surface on the render thread.
            renderThread.onSurfaceCreated(surfaceHolder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            super.onSurfaceDestroyed(surfaceHolder);

            // Pause rendering on the render thread.
            renderThread.onSurfaceDestroyed(surfaceHolder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Pausing holds the render thread on its queue. The resume event is what releases it
            // and notifies the context listener.
            if (visible) {
                renderThread.resumeRendering();
            } else {
                renderThread.pauseRendering();
            }

            super.onVisibilityChanged(visible);

        }
    }
}
