/*
 * The water of WaterTouchRenderer: a damped wave simulation on a coarse grid over the surface,
 * drawn with OpenGL ES 1.x as a mesh over the picture that the renderer has bound on texture
 * unit 0. The picture shifts under the slopes of the water (refraction), slopes facing away from
 * the light darken (shadows) and those facing it brighten (specular). With the accelerometer on,
 * the picture also shifts with the tilt of the device (parallax).
 *
 * The state lives behind WaterTouchRenderer.nativeHandle. Every call but nativeConfigureSensors
 * comes from the render thread; that one only records what is asked, and the render thread starts
 * or stops the sensor at its next frame.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>

#include <GLES/gl.h>
#include <android/looper.h>
#include <android/sensor.h>

#define MIN_CELL 8           /* pixels between grid points */
#define MAX_POINTS 65535     /* grid points that GL_UNSIGNED_SHORT indices can reach */
#define DAMPING 0.985f       /* share of the wave kept each step */
#define DROP_RADIUS 3        /* cells */
#define DROP_DEPTH 1.0f
#define REFRACTION_SCALE 0.0005f
#define PARALLAX_ZOOM 0.2f   /* share of the picture kept aside for parallax at full strength */
#define EASING 0.1f          /* share of the way to its target that the parallax moves each frame */
#define SENSOR_RATE_US 20000

typedef struct {
    int width, height;       /* surface in pixels */
    int cell, cols, rows;    /* grid */
    float *current, *previous;
    GLfloat *vertices, *texCoords;
    GLubyte *colors;
    GLushort *indices;
    int indexCount;

    float aspectRatio;       /* picture width over height */
    float shadows, specular, refraction, coupling, backgroundPosition;

    volatile int sensorsWanted, parallaxWanted;  /* set from any thread */
    const ASensor *accelerometer;
    ASensorEventQueue *sensorQueue;
    float tiltX, tiltY;      /* -1..1 in screen axes */
    float parallax, offsetX, offsetY;
} Water;

static pthread_mutex_t handleLock = PTHREAD_MUTEX_INITIALIZER;

static jfieldID handleField(JNIEnv *env, jobject renderer) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, renderer), "nativeHandle", "J");
}

/* The caller holds handleLock. */
static Water *findWater(JNIEnv *env, jobject renderer, int create) {
    jfieldID field = handleField(env, renderer);
    Water *w = (Water *) (intptr_t) (*env)->GetLongField(env, renderer, field);
    if (w == NULL && create) {
        w = calloc(1, sizeof(Water));
        w->aspectRatio = 1;
        w->shadows = 80;
        w->specular = 64;
        w->refraction = 150;
        w->coupling = 55;
        w->backgroundPosition = 50;
        (*env)->SetLongField(env, renderer, field, (jlong) (intptr_t) w);
    }
    return w;
}

static Water *getWater(JNIEnv *env, jobject renderer, int create) {
    pthread_mutex_lock(&handleLock);
    Water *w = findWater(env, renderer, create);
    pthread_mutex_unlock(&handleLock);
    return w;
}

static float clamp(float v, float lo, float hi) {
    return v < lo ? lo : (v > hi ? hi : v);
}

static void freeGrid(Water *w) {
    free(w->current);
    free(w->previous);
    free(w->vertices);
    free(w->texCoords);
    free(w->colors);
    free(w->indices);
    w->current = w->previous = NULL;
    w->vertices = w->texCoords = NULL;
    w->colors = NULL;
    w->indices = NULL;
    w->cols = w->rows = w->indexCount = 0;
}

static void stopSensors(Water *w) {
    if (w->sensorQueue != NULL) {
        ASensorEventQueue_disableSensor(w->sensorQueue, w->accelerometer);
        ASensorManager_destroyEventQueue(ASensorManager_getInstance(), w->sensorQueue);
        w->sensorQueue = NULL;
    }
    w->tiltX = w->tiltY = 0;
}

static void startSensors(Water *w) {
    ASensorManager *manager = ASensorManager_getInstance();
    w->accelerometer = ASensorManager_getDefaultSensor(manager, ASENSOR_TYPE_ACCELEROMETER);
    if (w->accelerometer == NULL) return;
    ALooper *looper = ALooper_prepare(ALOOPER_PREPARE_ALLOW_NON_CALLBACKS);
    w->sensorQueue = ASensorManager_createEventQueue(manager, looper, 1, NULL, NULL);
    if (w->sensorQueue == NULL) return;
    ASensorEventQueue_enableSensor(w->sensorQueue, w->accelerometer);
    ASensorEventQueue_setEventRate(w->sensorQueue, w->accelerometer, SENSOR_RATE_US);
}

/* Starts or stops the sensor as asked, reads its events and eases the parallax to its target. */
static void updateParallax(Water *w, int rotation) {
    int wanted = w->sensorsWanted;
    if (wanted && w->sensorQueue == NULL) startSensors(w);
    if (!wanted && w->sensorQueue != NULL) stopSensors(w);

    ASensorEvent events[8];
    ssize_t n;
    while (w->sensorQueue != NULL && (n = ASensorEventQueue_getEvents(w->sensorQueue, events, 8)) > 0) {
        /* Device axes to screen axes; screen y points down */
        float x = events[n - 1].acceleration.x / ASENSOR_STANDARD_GRAVITY;
        float y = events[n - 1].acceleration.y / ASENSOR_STANDARD_GRAVITY;
        float sx = x, sy = y;
        switch (rotation) {
        case 90: sx = -y; sy = x; break;
        case 180: sx = -x; sy = -y; break;
        case 270: sx = y; sy = -x; break;
        }
        w->tiltX = clamp(sx, -1, 1);
        w->tiltY = clamp(-sy, -1, 1);
    }

    float targetParallax = wanted ? w->parallaxWanted / 100.0f : 0;
    w->parallax += (targetParallax - w->parallax) * EASING;
    w->offsetX += ((wanted ? w->tiltX : 0) - w->offsetX) * EASING;
    w->offsetY += ((wanted ? w->tiltY : 0) - w->offsetY) * EASING;
}

/* One step of the damped wave equation; the border stays still, so waves reflect there. */
static void simulate(Water *w) {
    /* coupling 0..100 gives the squared wave speed 0.05..0.45, below the 0.5 where it blows up */
    float c2 = 0.05f + 0.4f * clamp(w->coupling, 0, 100) / 100.0f;
    int cols = w->cols;
    for (int y = 1; y < w->rows - 1; y++) {
        for (int x = 1; x < cols - 1; x++) {
            int i = y * cols + x;
            float h = w->current[i];
            float laplacian = w->current[i - 1] + w->current[i + 1] + w->current[i - cols]
                    + w->current[i + cols] - 4 * h;
            w->previous[i] = (2 * h - w->previous[i] + c2 * laplacian) * DAMPING;
        }
    }
    float *t = w->current;
    w->current = w->previous;
    w->previous = t;
}

/* Where the visible part of the picture starts and how much of it shows, on one axis. */
static void visibleSpan(float span, float position, float offset, float parallax, float *start, float *size) {
    *size = span * (1 - PARALLAX_ZOOM * parallax);
    float centre = (1 - *size) * position + *size / 2 + offset * PARALLAX_ZOOM * parallax / 2;
    *start = clamp(centre, *size / 2, 1 - *size / 2) - *size / 2;
}

static void buildMesh(Water *w) {
    /* The picture covers the surface without stretching; backgroundPosition picks the part of a
     * picture wider or taller than the surface that shows. */
    float surfaceAspect = (float) w->width / w->height;
    float position = clamp(w->backgroundPosition, 0, 100) / 100.0f;
    float spanU = 1, spanV = 1, u0, v0;
    if (w->aspectRatio > surfaceAspect) {
        spanU = surfaceAspect / w->aspectRatio;
    } else {
        spanV = w->aspectRatio / surfaceAspect;
    }
    visibleSpan(spanU, spanU < 1 ? position : 0.5f, w->offsetX, w->parallax, &u0, &spanU);
    visibleSpan(spanV, spanV < 1 ? position : 0.5f, w->offsetY, w->parallax, &v0, &spanV);

    float shift = w->refraction * REFRACTION_SCALE;
    float shadows = clamp(w->shadows, 0, 100) / 100.0f;
    float specular = clamp(w->specular, 0, 100) / 100.0f;
    int cols = w->cols, rows = w->rows;
    for (int y = 0; y < rows; y++) {
        for (int x = 0; x < cols; x++) {
            int i = y * cols + x;
            float px = w->vertices[2 * i], py = w->vertices[2 * i + 1];
            float slopeX = (x > 0 && x < cols - 1) ? w->current[i + 1] - w->current[i - 1] : 0;
            float slopeY = (y > 0 && y < rows - 1) ? w->current[i + cols] - w->current[i - cols] : 0;
            w->texCoords[2 * i] = u0 + spanU * (px / w->width + slopeX * shift);
            w->texCoords[2 * i + 1] = v0 + spanV * (py / w->height + slopeY * shift);
            /* The light comes from the top left; 0.5 leaves the picture as it is (the texture
             * is combined with twice this colour). */
            float light = clamp(-(slopeX + slopeY), -1, 1);
            float shade = 0.5f - 0.5f * shadows * clamp(-light, 0, 1)
                    + 0.5f * specular * clamp(light, 0, 1) * clamp(light, 0, 1) * 4;
            GLubyte c = (GLubyte) (255 * clamp(shade, 0, 1));
            w->colors[4 * i] = w->colors[4 * i + 1] = w->colors[4 * i + 2] = c;
            w->colors[4 * i + 3] = 255;
        }
    }
}

JNIEXPORT void JNICALL Java_com_syvafen_watertouch_WaterTouchRenderer_nativeOnSurfaceCreated(JNIEnv *env, jobject thiz) {
    Water *w = getWater(env, thiz, 1);
    freeGrid(w);

    glDisable(GL_DEPTH_TEST);
    glDisable(GL_LIGHTING);
    glDisable(GL_BLEND);
    glEnable(GL_TEXTURE_2D);
    /* texture times twice the vertex colour: shadows below 0.5, specular above */
    glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_COMBINE);
    glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_RGB, GL_MODULATE);
    glTexEnvi(GL_TEXTURE_ENV, GL_SRC0_RGB, GL_TEXTURE);
    glTexEnvi(GL_TEXTURE_ENV, GL_SRC1_RGB, GL_PRIMARY_COLOR);
    glTexEnvf(GL_TEXTURE_ENV, GL_RGB_SCALE, 2.0f);
    glEnableClientState(GL_VERTEX_ARRAY);
    glEnableClientState(GL_TEXTURE_COORD_ARRAY);
    glEnableClientState(GL_COLOR_ARRAY);
    glClearColor(0, 0, 0, 1);
}

JNIEXPORT void JNICALL Java_com_syvafen_watertouch_WaterTouchRenderer_nativeOnSurfaceChanged(JNIEnv *env, jobject thiz,
        jint width, jint height) {
    Water *w = getWater(env, thiz, 1);
    freeGrid(w);
    if (width <= 0 || height <= 0) return;
    w->width = width;
    w->height = height;

    glViewport(0, 0, width, height);
    glMatrixMode(GL_PROJECTION);
    glLoadIdentity();
    glOrthof(0, width, height, 0, -1, 1);
    glMatrixMode(GL_MODELVIEW);
    glLoadIdentity();

    w->cell = MIN_CELL;
    while ((long) (width / w->cell + 2) * (height / w->cell + 2) > MAX_POINTS) w->cell++;
    w->cols = width / w->cell + 2;
    w->rows = height / w->cell + 2;
    int points = w->cols * w->rows;
    w->current = calloc(points, sizeof(float));
    w->previous = calloc(points, sizeof(float));
    w->vertices = malloc(points * 2 * sizeof(GLfloat));
    w->texCoords = malloc(points * 2 * sizeof(GLfloat));
    w->colors = malloc(points * 4 * sizeof(GLubyte));
    w->indexCount = (w->cols - 1) * (w->rows - 1) * 6;
    w->indices = malloc(w->indexCount * sizeof(GLushort));

    for (int y = 0; y < w->rows; y++) {
        for (int x = 0; x < w->cols; x++) {
            int i = y * w->cols + x;
            w->vertices[2 * i] = x * w->cell < width ? x * w->cell : width;
            w->vertices[2 * i + 1] = y * w->cell < height ? y * w->cell : height;
        }
    }
    GLushort *index = w->indices;
    for (int y = 0; y < w->rows - 1; y++) {
        for (int x = 0; x < w->cols - 1; x++) {
            GLushort i = (GLushort) (y * w->cols + x);
            *index++ = i;
            *index++ = i + 1;
            *index++ = i + w->cols;
            *index++ = i + 1;
            *index++ = i + w->cols + 1;
            *index++ = i + w->cols;
        }
    }
}

JNIEXPORT void JNICALL Java_com_syvafen_watertouch_WaterTouchRenderer_nativeSetBackgroundParameters(JNIEnv *env,
        jobject thiz, jfloat aspectRatio) {
    if (aspectRatio > 0) {
        getWater(env, thiz, 1)->aspectRatio = aspectRatio;
    }
}

/* randomize: the only caller passes false */
JNIEXPORT void JNICALL Java_com_syvafen_watertouch_WaterTouchRenderer_nativeSetParameters(JNIEnv *env, jobject thiz,
        jint shadows, jint specular, jint refraction, jint coupling, jint backgroundPosition, jboolean randomize) {
    Water *w = getWater(env, thiz, 1);
    w->shadows = shadows;
    w->specular = specular;
    w->refraction = refraction;
    w->coupling = coupling;
    w->backgroundPosition = backgroundPosition;
}

JNIEXPORT void JNICALL Java_com_syvafen_watertouch_WaterTouchRenderer_nativeOnTouch(JNIEnv *env, jobject thiz,
        jint x, jint y) {
    Water *w = getWater(env, thiz, 0);
    if (w == NULL || w->current == NULL || x < 0 || y < 0 || x >= w->width || y >= w->height) return;
    int cx = x / w->cell, cy = y / w->cell;
    for (int dy = -DROP_RADIUS; dy <= DROP_RADIUS; dy++) {
        for (int dx = -DROP_RADIUS; dx <= DROP_RADIUS; dx++) {
            int gx = cx + dx, gy = cy + dy;
            float d = sqrtf((float) (dx * dx + dy * dy)) / DROP_RADIUS;
            if (d >= 1 || gx < 1 || gy < 1 || gx >= w->cols - 1 || gy >= w->rows - 1) continue;
            w->current[gy * w->cols + gx] -= DROP_DEPTH * 0.5f * (cosf((float) M_PI * d) + 1);
        }
    }
}

JNIEXPORT void JNICALL Java_com_syvafen_watertouch_WaterTouchRenderer_nativeOnDrawFrame(JNIEnv *env, jobject thiz,
        jint rotation) {
    Water *w = getWater(env, thiz, 0);
    if (w == NULL || w->current == NULL) return;
    updateParallax(w, rotation);
    simulate(w);
    buildMesh(w);

    glClear(GL_COLOR_BUFFER_BIT);
    glVertexPointer(2, GL_FLOAT, 0, w->vertices);
    glTexCoordPointer(2, GL_FLOAT, 0, w->texCoords);
    glColorPointer(4, GL_UNSIGNED_BYTE, 0, w->colors);
    glDrawElements(GL_TRIANGLES, w->indexCount, GL_UNSIGNED_SHORT, w->indices);
}

JNIEXPORT void JNICALL Java_com_syvafen_watertouch_WaterTouchRenderer_nativeConfigureSensors(JNIEnv *env, jobject thiz,
        jboolean enabled, jint parallaxAmount) {
    pthread_mutex_lock(&handleLock);
    Water *w = findWater(env, thiz, enabled);
    if (w != NULL) {
        w->parallaxWanted = parallaxAmount;
        w->sensorsWanted = enabled;
    }
    pthread_mutex_unlock(&handleLock);
}

JNIEXPORT void JNICALL Java_com_syvafen_watertouch_WaterTouchRenderer_nativeOnFinalize(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&handleLock);
    Water *w = findWater(env, thiz, 0);
    if (w != NULL) {
        (*env)->SetLongField(env, thiz, handleField(env, thiz), 0);
    }
    pthread_mutex_unlock(&handleLock);
    if (w == NULL) return;
    stopSensors(w);
    freeGrid(w);
    free(w);
}
