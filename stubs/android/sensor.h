/*
 * Stand-in for the NDK's <android/sensor.h>, for building on a machine without the NDK and its
 * sensors: only the types, constants and functions that src/main/jni calls. Built into
 * stubs/libandroid.c, whose accelerometer sends no events.
 */
#ifndef ANDROID_SENSOR_H
#define ANDROID_SENSOR_H

#include <stdint.h>
#include <sys/types.h>

#include <android/looper.h>

#ifdef __cplusplus
extern "C" {
#endif

enum {
    ASENSOR_TYPE_ACCELEROMETER = 1
};

#define ASENSOR_STANDARD_GRAVITY (9.80665f)

typedef struct ASensorVector {
    float x;
    float y;
    float z;
    int8_t status;
    uint8_t reserved[3];
} ASensorVector;

typedef struct ASensorEvent {
    int32_t version;
    int32_t sensor;
    int32_t type;
    int32_t reserved0;
    int64_t timestamp;
    union {
        float data[16];
        ASensorVector acceleration;
    };
    uint32_t flags;
    int32_t reserved1[3];
} ASensorEvent;

typedef struct ASensorManager ASensorManager;
typedef struct ASensorEventQueue ASensorEventQueue;
typedef struct ASensor ASensor;
typedef ASensor const *ASensorRef;

ASensorManager *ASensorManager_getInstance(void);
ASensor const *ASensorManager_getDefaultSensor(ASensorManager *manager, int type);
ASensorEventQueue *ASensorManager_createEventQueue(ASensorManager *manager, ALooper *looper,
        int ident, ALooper_callbackFunc callback, void *data);
int ASensorManager_destroyEventQueue(ASensorManager *manager, ASensorEventQueue *queue);
int ASensorEventQueue_enableSensor(ASensorEventQueue *queue, ASensor const *sensor);
int ASensorEventQueue_disableSensor(ASensorEventQueue *queue, ASensor const *sensor);
int ASensorEventQueue_setEventRate(ASensorEventQueue *queue, ASensor const *sensor, int32_t usec);
ssize_t ASensorEventQueue_getEvents(ASensorEventQueue *queue, ASensorEvent *events, size_t count);

#ifdef __cplusplus
}
#endif

#endif
