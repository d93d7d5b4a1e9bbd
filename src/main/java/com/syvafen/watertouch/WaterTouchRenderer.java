/*
 * Renders the water wallpaper through the native watertouch library, while the Java side builds
 * the background texture and feeds settings to the native code. The GL callbacks run on the render
 * thread; preference changes from other threads only enqueue action codes (0 reloads the
 * background texture, 1 resends the effect parameters), which onDrawFrame drains before each
 * native frame so all GL and native work stays on that thread. onSurfaceCreated reads the texture
 * size limit and creates the single texture; onSurfaceChanged derives power-of-two texture
 * dimensions and queues both actions. loadBackground decodes the chosen picture in two passes,
 * rotates and scales it onto a power-of-two bitmap, then uploads it.
 */
package com.syvafen.watertouch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLUtils;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.syvafen.gp.watertouchfree.R;

import java.io.File;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WaterTouchRenderer implements SharedPreferences.OnSharedPreferenceChangeListener, GLRenderThread.Renderer {
    String TAG = "WaterTouchRenderer";
    /**
     * Power-of-two texture dimensions derived in onSurfaceChanged, not the surface size.
     */
    int width;
    int height;
    /**
     * Hardware limit, capped at 2048 in onSurfaceCreated.
     */
    int maxTextureSize;
    String glRenderer;
    /**
     * The only texture; it stays bound, and loadBackground uploads into whatever is bound to
     * TEXTURE_2D.
     */
    int textureId;
    Context context;
    Display display;
    protected SharedPreferences prefs;
    /**
     * Action codes waiting for the render thread, guarded by the list's own lock.
     */
    private ArrayList<Integer> pendingActions = new ArrayList<Integer>();
    private long nativeHandle;
    /**
     * Takes the display rotation in degrees.
     */
    public native void nativeOnDrawFrame(int rotation);

    public native void nativeOnFinalize();
    public native void nativeOnSurfaceChanged(int width, int height);

    public native void nativeOnSurfaceCreated();
    public native void nativeSetParameters(int shadows, int specular, int refraction, int coupling, int nativeBackgroundPosition, boolean randomize);
    public native void nativeOnTouch(int x, int y);
    public native void nativeConfigureSensors(boolean enabled, int parallaxAmount);
    public native void nativeSetBackgroundParameters(float aspectRatio);

    static {
        // Runs once when the class loads; no native method works before it.
        System.loadLibrary("watertouch");
    }

    public WaterTouchRenderer(Context context) {
        this.context = context;
        display = ((WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Chooses the source from picture_type and picture: custom reads the cached background_cache
     * file in the app's files directory, each known name maps to a drawable, and an empty or
     * unknown name falls back to seashells2. The caller's options decide whether only the bounds
     * are read.
     */
    Bitmap loadBitmap(BitmapFactory.Options options) {
        // Without density scaling, the bounds pass and the real decode report the same pixel
        // sizes.
        options.inScaled = false;
        Bitmap bitmap = null;
        final String prefPicture = prefs.getString("picture", "");
        Log.d(TAG, "Decode: " + prefPicture);
        if (prefs.getString("picture_type", "").equals("custom")) {
            Log.d(TAG, "Custom picture: " + prefPicture);
            try {
                bitmap = BitmapFactory.decodeFile(new File(context.getFilesDir(), "background_cache").getPath(), options);
            } catch (Exception e) {
            }
        } else if (prefPicture.equals("pool")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pool, options);
        } else if (prefPicture.equals("seashells")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.seashells, options);
        } else if (prefPicture.equals("seashells2")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.seashells2, options);
        } else if (prefPicture.equals("palmtree")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.palmtree, options);
        } else if (prefPicture.equals("rombacher")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.rombacherstrasse, options);
        } else if (prefPicture.equals("flowers")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.flowers, options);
        } else if (prefPicture.equals("grandcanyon")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.grandcanyon, options);
        } else if (prefPicture.equals("yosemite")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.yosemite, options);
        } else if (prefPicture.equals("lobster")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.lobster, options);
        } else if (prefPicture.equals("stpaul")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.stpaul, options);
        } else if (prefPicture.equals("schmetterling")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.schmetterling, options);
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.seashells2, options);
        }
        // A bounds-only decode always returns null, so the fallback applies only to a real decode
        // that failed, such as a missing cache file.
        if (bitmap == null && !options.inJustDecodeBounds) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.seashells2, options);
        }
        return bitmap;
    }

    @Override
    public void onThreadExit() {
        nativeOnFinalize();
    }
    /**
     * May be called from any thread.
     */
    public void enqueue(int action) {
        synchronized (pendingActions) {
            pendingActions.add(action);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (pendingActions) {
            // Drained in FIFO order; a code queued twice runs twice, and an unknown code is
            // removed and ignored.
            while (!pendingActions.isEmpty()) {
                switch (pendingActions.remove(0)) {
                    case 0:
                        loadBackground(gl, width, height);
                        break;
                    case 1:
                        updateParameters();
                        break;
                }
            }
        }
        // getRotation returns quarter turns 0 to 3, so ROTATION_270 (3) becomes 270 degrees.
        nativeOnDrawFrame(display.getRotation() * 90);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Smallest power of two at least the surface size, starting at 64 and never above
        // maxTextureSize. For 1080x1920 with a limit of 2048: width doubles to 1024, which is
        // still below 1080, then to 2048; height likewise ends at 2048.
        this.width = 64;
        this.height = 64;
        while (this.width < width && 2 * this.width <= maxTextureSize) {
            this.width *= 2;
        }
        while (this.height < height && 2 * this.height <= maxTextureSize)
            this.height *= 2;

        // Native code gets the real surface size, not the texture size.
        nativeOnSurfaceChanged(width, height);

        // Reload the texture for the new size, then resend parameters, since bgpos depends on the
        // current rotation.
        enqueue(0);
        enqueue(1);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        nativeOnSurfaceCreated();

        int[] val = new int[1];
        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, val, 0);
        maxTextureSize = val[0];
        // Any larger hardware limit is treated as 2048.
        if (maxTextureSize > 2048) {
            maxTextureSize = 2048;
        }

        glRenderer = gl.glGetString(GL10.GL_RENDERER);
        // val is reused to receive the new texture name.
        gl.glGenTextures(1, val, 0);
        textureId = val[0];
        gl.glActiveTexture(GL10.GL_TEXTURE0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        // Byte alignment lets rows of any width upload, such as an RGB_565 row of odd width.
        gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
        gl.glPixelStorei(GL10.GL_PACK_ALIGNMENT, 1);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

        // Only parameters are queued here; the texture is loaded after onSurfaceChanged supplies a
        // size.
        enqueue(1);
    }


    public void updateParameters() {
        String bgpos;
        // Rotations 0 and 180 read bgpos0 and the others bgpos1, so each orientation keeps its own
        // background position.
        if (display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180) {
            bgpos = "bgpos0";
        } else {
            bgpos = "bgpos1";
        }
        nativeSetParameters(prefs.getInt("shadows", 80),
                prefs.getInt("specular", 64),
                prefs.getInt("refraction", 150),
                prefs.getInt("coupling", 55),
                prefs.getInt(bgpos, 50), false);
    }

    public void loadBackground(GL10 gl, int width, int height) {
        Bitmap bitmap = null;
        Bitmap mutableBitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the picture's dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            options.inScaled = false;
            loadBitmap(options);

            // Rotation in degrees applies only to custom pictures; for 90 or 270 the sizes are
            // swapped so the ratio and sample size describe the picture as shown.
            int rotation = 0;
            if (prefs.getString("picture_type", "").equals("custom")) {
                rotation = prefs.getInt("picture_rotation", 0);
            }
            if (rotation == 90 || rotation == 270) {
                int t = options.outWidth;
                options.outWidth = options.outHeight;
                options.outHeight = t;
            }

            float aspectRatio = (float) options.outWidth / (float) options.outHeight;
            Log.d("XMOD++", "Load Picture: " + options.outWidth + "x" + options.outHeight + " -> ratio " + aspectRatio);
            int sampleSize = 1;
            // Raises the divisor while both sides divided by the next value still exceed the
            // texture. For 6000x8000 into 1024x2048: 2 gives 3000x4000 and 3 gives 2000x2666, both
            // larger; 4 gives 8000/4 = 2000, not above 2048, so the loop stops at 3. The decoder
            // may use a smaller power of two.
            while ((options.outWidth / (sampleSize + 1)) > width && (options.outHeight / (sampleSize + 1)) > height) {
                sampleSize += 1;
            }
            Log.d("XMOD++", "Downscaling by " + sampleSize);
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            options.inScaled = false;
            // RGB_565 uses two bytes per pixel and keeps no alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = loadBitmap(options);
            Log.d("XMOD++", "pre-scaled bitmap dimensions: " + bitmap.getWidth() + "x" + bitmap.getHeight());

            // Size of the decoded bitmap once the rotation is applied.
            int rotatedWidth = 0;
            int rotatedHeight = 0;
            if (rotation == 0 || rotation == 180) {
                rotatedWidth = bitmap.getWidth();
            } else {
                rotatedWidth = bitmap.getHeight();
            }
            if (rotation == 0 || rotation == 180) {
                rotatedHeight = bitmap.getHeight();
            } else {
                rotatedHeight = bitmap.getWidth();
            }

            int targetWidth = width;
            int targetHeight = height;
            // Halves the target while half of it still exceeds the picture and it is above 64.
            // With a 2048 texture and a 600-pixel-wide picture: 1024 is still above 600, 512 is
            // not, so the width ends at 1024.
            while (targetWidth > 64 && targetWidth / 2 > rotatedWidth) {
                targetWidth /= 2;
            }
            while (targetHeight > 64 && targetHeight / 2 > rotatedHeight) {
                targetHeight /= 2;
            }
            // Each axis is stretched independently to fill the target; the original ratio goes to
            // native code separately.
            float scaleX = (float) targetWidth / (float) rotatedWidth;
            float scaleY = (float) targetHeight / (float) rotatedHeight;
            Matrix matrix = new Matrix();
            // Moves the centre to the origin, rotates, moves the rotated corner back to the
            // origin, then scales to the target; each post call applies after the previous ones.
            matrix.postTranslate(-bitmap.getWidth() / 2.0f, -bitmap.getHeight() / 2.0f);
            matrix.postRotate(rotation);
            matrix.postTranslate(rotatedWidth / 2.0f, rotatedHeight / 2.0f);
            matrix.postScale(scaleX, scaleY);
            mutableBitmap = Bitmap.createBitmap(targetWidth, targetHeight, bitmap.getConfig());
            Canvas canvas = new Canvas(mutableBitmap);
            Paint paint = new Paint();
            // Filtering smooths the scaled pixels.
            paint.setFilterBitmap(true);
            canvas.drawBitmap(bitmap, matrix, paint);
            nativeSetBackgroundParameters(aspectRatio);
            bitmap.recycle();
            // Nulled so the finally block does not recycle it again.
            bitmap = null;
            Log.d("XMOD++", "Final bitmap dimensions: " + mutableBitmap.getWidth() + "x" + mutableBitmap.getHeight());
            // Uploads level 0 into the texture bound in onSurfaceCreated.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mutableBitmap, 0);
            mutableBitmap.recycle();

        } catch (Throwable e) {
            // Any Throwable, out-of-memory errors included, is only logged; if it happens before
            // the upload, the texture keeps its previous contents.
            Log.e("XMOD++", "Something went wrong", e);
        } finally {
            // Frees whatever bitmaps remain; errors while doing so are ignored.
            try {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (mutableBitmap != null) {
                    mutableBitmap.recycle();
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * SharedPreferences calls this on the main thread; the work itself runs later on the render
     * thread through the queue.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // A change of picture, its type or its rotation reloads the texture; every other key
        // resends the parameters.
        if (key.equals("picture") || key.equals("picture_type") || key.equals("picture_rotation")) {
            enqueue(0);
        } else {
            enqueue(1);
        }
    }
}
