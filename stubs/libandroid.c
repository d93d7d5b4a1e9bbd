/*
 * Stand-in for the device's libandroid (the NDK sensor and looper API), for running the native
 * library on a machine with no sensors: one accelerometer that can be enabled and disabled and
 * that sends no events.
 */
#include <stdlib.h>

#include <android/sensor.h>

struct ALooper {
    int prepared;
};

struct ASensorManager {
    int unused;
};

struct ASensor {
    int type;
};

struct ASensorEventQueue {
    int enabled;
};

static __thread ALooper threadLooper;
static ASensorManager manager;
static const ASensor accelerometer = { ASENSOR_TYPE_ACCELEROMETER };

ALooper *ALooper_prepare(int opts) {
    (void) opts;
    threadLooper.prepared = 1;
    return &threadLooper;
}

ASensorManager *ASensorManager_getInstance(void) {
    return &manager;
}

ASensor const *ASensorManager_getDefaultSensor(ASensorManager *m, int type) {
    (void) m;
    return type == ASENSOR_TYPE_ACCELEROMETER ? &accelerometer : NULL;
}

ASensorEventQueue *ASensorManager_createEventQueue(ASensorManager *m, ALooper *looper, int ident,
        ALooper_callbackFunc callback, void *data) {
    (void) m; (void) ident; (void) callback; (void) data;
    return looper ? calloc(1, sizeof(ASensorEventQueue)) : NULL;
}

int ASensorManager_destroyEventQueue(ASensorManager *m, ASensorEventQueue *queue) {
    (void) m;
    free(queue);
    return 0;
}

int ASensorEventQueue_enableSensor(ASensorEventQueue *queue, ASensor const *sensor) {
    if (!queue || !sensor) return -1;
    queue->enabled = 1;
    return 0;
}

int ASensorEventQueue_disableSensor(ASensorEventQueue *queue, ASensor const *sensor) {
    if (!queue || !sensor) return -1;
    queue->enabled = 0;
    return 0;
}

int ASensorEventQueue_setEventRate(ASensorEventQueue *queue, ASensor const *sensor, int32_t usec) {
    return (queue && sensor && usec > 0) ? 0 : -1;
}

ssize_t ASensorEventQueue_getEvents(ASensorEventQueue *queue, ASensorEvent *events, size_t count) {
    (void) events; (void) count;
    return queue ? 0 : -1;
}
