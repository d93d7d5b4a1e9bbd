package com.syvafen.watertouch;

import android.view.SurfaceHolder;

import java.util.concurrent.ArrayBlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A generic GL render thread for a SurfaceHolder.
 * 
 * This implementation supports an optional "Context Listener" which is
 * notified when a context is lost and restored.
 * 
 * Surface changes and other commands are queued as Runnable objects and run on
 * this thread before a frame is drawn.
 */
public class GLRenderThread extends Thread {

	// Context Listener callbacks
	public interface ContextListener {
		void onContextLost();

		void onContextRestored();
	}

	String tag = "GLThread";

	private ContextListener contextListener;
	private EglHelper eglHelper = new EglHelper();
	private GL10 gl;
	private boolean ready = false;
	private boolean exitRequested = false;

	/**
	 * Holds at most 10 pending events, and put blocks callers while it is full.
	 */
	private ArrayBlockingQueue<Runnable> eventQueue = new ArrayBlockingQueue<Runnable>(
			10);

	private Renderer renderer;

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);

		void onThreadExit();
	}

	/**
	 * Starts the render thread; it stays paused until the next event is
	 * queued.
	 */
	public void startRendering(final SurfaceHolder holder) {
		// The pause event is queued before the thread starts, so the thread's first act is to
		// block until another event, such as surface creation, arrives.
		pauseRendering();

		start();
	}

	public void surfaceChanged(final SurfaceHolder holder, int format, final int width, final int height) {

		queueEventAndWait(new Runnable() {
			@Override
			public void run() {
				gl = eglHelper.createSurface(holder);
				ready = true;

				renderer.onSurfaceChanged(gl, width, height);
			}
		});
	}

	/**
	 * Registers a listener that will be notified when a graphics context is
	 * lost/restored.
	 */
	public void setContextListener(ContextListener listener) {
		this.contextListener = listener;
	}

	public void setRenderer(Renderer r) {
		this.renderer = r;
	}

	/**
	 * Returns a boolean indicating if the surface is usable for rendering.
	 */
	public boolean isReady() {
		return ready;
	}

	/**
	 * Queues a command to run on the render thread. Returns false if
	 * interrupted while queueing, otherwise true.
	 */
	public boolean queueEvent(Runnable r) {
		try {
			eventQueue.put(r);
			return true;
		} catch (InterruptedException ie) {
			return false;
		}
	}

	/**
	 * Asks the thread to exit. This method will not return until the thread
	 * has finished its final loop.
	 */
	public void requestExitAndWait() {
		// Set the exit request via an event.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// If the thread is held paused, this event releases it and then runs here.
				ready = false;
				exitRequested = true;
			}
		});

		// Wait for the thread to finish its last loop.
		try {
			// Calling this from the render thread itself would make join wait forever.
			this.join();
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Notify the render thread that a surface has been created; the config is
	 * chosen and the surface created on the render thread.
	 */
	public void onSurfaceCreated(final SurfaceHolder holder) {
		// Run this command on the render thread synchronously.
		queueEventAndWait(new Runnable() {
			@Override
			public void run() {
				eglHelper.chooseConfig(4, 4, 4, 0, 0, 0);
				gl = eglHelper.createSurface(holder);
				ready = true;

				renderer.onSurfaceCreated(gl, eglHelper.config);
			}
		});
	}

	/**
	 * Queues a command to run on the render thread, and will block until that
	 * command has executed.
	 */
	public boolean queueEventAndWait(Runnable r) {
		try {
			// Synchronize to the event so we can wait
			// for this event to have executed.
			synchronized (r) {
				eventQueue.put(r);
				r.wait();
			}

			return true;
		} catch (InterruptedException ie) {
			return false;
		}
	}

	/**
	 * Pauses rendering.
	 */
	public void pauseRendering() {
		// Post an event that notifies the context listener and then holds
		// the render thread until another event is queued.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if (contextListener != null) {
					contextListener.onContextLost();
				}

				// Hold the event queue.
				try {
					// Blocks until the next event arrives, then puts it back so the main loop's
					// poll runs it. If events are already queued, this returns at once and moves
					// the head to the tail.
					eventQueue.put(eventQueue.take());
				} catch (InterruptedException ie) {
					// An interrupt while held ends the thread.
					exitRequested = true;
				}
			}
		});
	}

	/**
	 * Notify the render thread that a surface has been destroyed; the render
	 * thread lets go of it before this returns, and rendering is paused.
	 */
	public void onSurfaceDestroyed(final SurfaceHolder holder) {
		// The surface is no longer usable for rendering.
		queueEventAndWait(new Runnable() {
			@Override
			public void run() {
				ready = false;
				gl = null;
				eglHelper.destroySurface();
			}
		});

		pauseRendering();
	}

	/**
	 * Resumes rendering.
	 */
	public void resumeRendering() {
		// Queue up an event to pick us up
		// from the event queue.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if (contextListener != null) {
					contextListener.onContextRestored();
				}
			}
		});
	}

	/**
	 * The main render loop, this will spin as long as we're not exiting, taking
	 * events off the queue and executing them, then drawing frames.
	 */
	@Override
	public void run() {
		// Spin forever until we're killed...
		while (!exitRequested) {
			// Events are drained before each frame so surface changes apply before drawing. gl
			// stays null until a surface is created, and no frame is drawn until then.
			Runnable r = null;

			// First execute any events that we might have in our Q.
			do {
				r = eventQueue.poll();

				if (r != null) {
					r.run();

					// Wake anyone waiting for this event, then poll again
					// until the queue is empty or an exit was requested.
					synchronized (r) {
						r.notifyAll();
					}
				}
			} while (r != null && !exitRequested);

			// Now execute any renders that need to happen.
			if (!exitRequested && gl != null) {
				renderer.onDrawFrame(gl);
				eglHelper.swap();

				try {
					// Wait for a fixed amount of time.
					synchronized (this) {
						wait(5);
					}
				} catch (InterruptedException ie) {
					// Interrupted, pause rendering.
					pauseRendering();
				}
			}
		}

		renderer.onThreadExit();
		eglHelper.destroyContext();
	}
}
