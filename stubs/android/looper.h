/*
 * Stand-in for the NDK's <android/looper.h>, for building on a machine without the NDK:
 * only the types, constants and functions that src/main/jni calls. Built into stubs/libandroid.c.
 */
#ifndef ANDROID_LOOPER_H
#define ANDROID_LOOPER_H

#ifdef __cplusplus
extern "C" {
#endif

typedef struct ALooper ALooper;

typedef int (*ALooper_callbackFunc)(int fd, int events, void *data);

enum {
    ALOOPER_PREPARE_ALLOW_NON_CALLBACKS = 1 << 0
};

ALooper *ALooper_prepare(int opts);

#ifdef __cplusplus
}
#endif

#endif
