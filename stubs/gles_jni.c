/*
 * Stand-in for the device's OpenGL ES 1.x behind com.google.android.gles_jni.GLImpl: the JNI
 * functions of the natives that this app reaches, answering as a working device would (a texture
 * size limit, fresh texture names, its name), with nothing drawn. Loaded into the test JVM with
 * -agentpath (see pom.xml), so that the JVM finds these functions for GLImpl, which Robolectric
 * leaves outside its sandbox. Its EGL side is stubs/java/com/google/android/gles_jni/EGLImpl.java.
 */
#include <jni.h>

#define GL_MAX_TEXTURE_SIZE 0x0D33
#define GL_VENDOR 0x1F00
#define GL_RENDERER 0x1F01
#define GL_VERSION 0x1F02

static jint nextTexture = 1;

JNIEXPORT jint JNICALL Agent_OnLoad(void *vm, char *options, void *reserved) {
    return 0;
}

/* GLImpl */

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl__1nativeClassInit(JNIEnv *env, jclass c) {
}

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl_glGetIntegerv__I_3II(JNIEnv *env, jobject gl,
        jint pname, jintArray params, jint offset) {
    jint value = pname == GL_MAX_TEXTURE_SIZE ? 4096 : 0;
    (*env)->SetIntArrayRegion(env, params, offset, 1, &value);
}

JNIEXPORT jstring JNICALL Java_com_google_android_gles_1jni_GLImpl__1glGetString(JNIEnv *env, jobject gl,
        jint name) {
    switch (name) {
    case GL_VENDOR: return (*env)->NewStringUTF(env, "stubs");
    case GL_RENDERER: return (*env)->NewStringUTF(env, "stubs/gles_jni.c");
    case GL_VERSION: return (*env)->NewStringUTF(env, "OpenGL ES-CM 1.1");
    default: return NULL;
    }
}

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl_glGenTextures__I_3II(JNIEnv *env, jobject gl,
        jint n, jintArray textures, jint offset) {
    for (jint i = 0; i < n; i++) {
        jint name = nextTexture++;
        (*env)->SetIntArrayRegion(env, textures, offset + i, 1, &name);
    }
}

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl_glActiveTexture(JNIEnv *env, jobject gl, jint unit) {
}

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl_glBindTexture(JNIEnv *env, jobject gl,
        jint target, jint texture) {
}

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl_glPixelStorei(JNIEnv *env, jobject gl,
        jint pname, jint param) {
}

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl_glTexParameterx(JNIEnv *env, jobject gl,
        jint target, jint pname, jint param) {
}

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl_glHint(JNIEnv *env, jobject gl,
        jint target, jint mode) {
}
