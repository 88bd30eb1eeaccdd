/*
 * Stand-in for ByteFly's native engine "native-lib" (not part of this build).
 *
 * The real engine speaks the phones' USB mirroring protocols, decodes and renders the picture onto
 * the Surface, and has a licence server check the box's unique id. None of that is rebuilt here:
 * this library only keeps what it is given, prints one line per call on standard error, and
 * answers an attached device the way the engine does when the licence server refuses the id
 * (ICAST_EVENT_UUID with status 1). This stand-in's licence server always refuses, so it never
 * starts mirroring. It never reads the device's fd.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define ICAST_EVENT_UUID 3
#define UUID_NOT_GRANTED 1

static jobject g_manager;
static char g_fs_dir[1024];
static char g_sdcard_path[1024];
static char g_unique_id[128];
static int g_wire_res;
static int g_has_surface;

static void keep(JNIEnv *env, jstring value, char *to, size_t size, const char *what)
{
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(to, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    fprintf(stderr, "native-lib: %s %s\n", what, to);
}

JNIEXPORT void JNICALL Java_com_cw_bytefly_ICastApplication_launch(JNIEnv *env, jobject app, jstring fsDir)
{
    keep(env, fsDir, g_fs_dir, sizeof g_fs_dir, "launch");
}

JNIEXPORT jboolean JNICALL Java_com_cw_bytefly_ICastManager_jniInit(JNIEnv *env, jobject manager)
{
    if (g_manager != NULL)
        (*env)->DeleteGlobalRef(env, g_manager);
    g_manager = (*env)->NewGlobalRef(env, manager);
    fprintf(stderr, "native-lib: jniInit\n");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_cw_bytefly_ICastManager_setSdCardPath(JNIEnv *env, jobject manager, jstring dir)
{
    keep(env, dir, g_sdcard_path, sizeof g_sdcard_path, "setSdCardPath");
}

JNIEXPORT void JNICALL Java_com_cw_bytefly_ICastManager_setUniqueId(JNIEnv *env, jobject manager, jstring uid)
{
    keep(env, uid, g_unique_id, sizeof g_unique_id, "setUniqueId");
}

JNIEXPORT void JNICALL Java_com_cw_bytefly_ICastManager_setSurfaceNative(JNIEnv *env, jobject manager, jobject surface)
{
    g_has_surface = surface != NULL;
    fprintf(stderr, "native-lib: setSurfaceNative %s\n", g_has_surface ? "surface" : "none");
}

JNIEXPORT void JNICALL Java_com_cw_bytefly_ICastManager_setWireRes(JNIEnv *env, jobject manager, jint res)
{
    g_wire_res = res;
    fprintf(stderr, "native-lib: setWireRes %d\n", res);
}

/* The licence server refuses the unique id: the engine reports it and mirrors nothing. */
static void refuse(JNIEnv *env, jstring name, jint fd, const char *kind)
{
    char device[256];
    keep(env, name, device, sizeof device, kind);
    fprintf(stderr, "native-lib: licence server refused id %s (fd %d not read)\n", g_unique_id, fd);
    if (g_manager == NULL)
        return;
    jclass cls = (*env)->GetObjectClass(env, g_manager);
    jmethodID callback = (*env)->GetMethodID(env, cls, "icastCallback", "(IIII)V");
    (*env)->CallVoidMethod(env, g_manager, callback, ICAST_EVENT_UUID, UUID_NOT_GRANTED, 0, 0);
}

JNIEXPORT void JNICALL Java_com_cw_bytefly_ICastManager_androidDeviceAttached(JNIEnv *env, jobject manager, jstring name, jint fd)
{
    refuse(env, name, fd, "androidDeviceAttached");
}

JNIEXPORT void JNICALL Java_com_cw_bytefly_ICastManager_appleDeviceAttached(JNIEnv *env, jobject manager, jstring name, jint fd)
{
    refuse(env, name, fd, "appleDeviceAttached");
}

JNIEXPORT void JNICALL Java_com_cw_bytefly_ICastManager_resetUsbDevice(JNIEnv *env, jobject manager, jint fd)
{
    fprintf(stderr, "native-lib: resetUsbDevice fd %d (nothing to reset)\n", fd);
}
