/*
 * Stand-in for the native game engine (libAndroidGame.so). It is not the engine: each native
 * method that the Java side calls writes one line to android.util.Log (tag "GameLib") with its
 * arguments, so a run shows what the Java side handed the engine. The answers that the Java side
 * acts on are real: initOBBFile opens the OBB (a zip archive) and indexes its stored entries, so
 * that MediaPlayer can play one in place.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void logLine(JNIEnv *env, const char *fmt, ...)
{
    char msg[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "GameLib");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, i, tag, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, log);
}

/* A Java string as UTF-8 in buf; "null" for null. */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
    if (s == NULL)
        return "null";
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

/* The first n bytes of a Java array as hex in buf. */
static const char *hex(JNIEnv *env, jbyteArray a, jint n, char *buf, size_t size)
{
    if (a == NULL)
        return "null";
    jsize len = (*env)->GetArrayLength(env, a);
    if (n < 0 || n > len)
        n = len;
    jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
    size_t k = 0;
    buf[0] = 0;
    for (jint j = 0; j < n && k + 3 < size; j++)
        k += snprintf(buf + k, size - k, "%02x", (unsigned char)b[j]);
    (*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
    return buf;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_android_Game11Bits_GameLib_##name
#define ARGS JNIEnv *env, jclass cls

FN(void, init)(ARGS, jstring pub, jstring priv, jstring model, jint w, jint h, jint dpi)
{
    char a[1024], b[1024], c[256];
    logLine(env, "init(%s, %s, %s, %d, %d, %d)", str(env, pub, a, sizeof a), str(env, priv, b, sizeof b),
            str(env, model, c, sizeof c), w, h, dpi);
}
FN(void, changeScreenResolution)(ARGS, jint w, jint h) { logLine(env, "changeScreenResolution(%d, %d)", w, h); }
FN(void, resume)(ARGS) { logLine(env, "resume()"); }
FN(void, pause)(ARGS, jboolean inWindow) { logLine(env, "pause(%s)", inWindow ? "true" : "false"); }
FN(void, touchDown)(ARGS, jint i, jfloat x, jfloat y) { logLine(env, "touchDown(%d, %g, %g)", i, x, y); }
FN(void, touchMove)(ARGS, jint i, jfloat x, jfloat y) { logLine(env, "touchMove(%d, %g, %g)", i, x, y); }
FN(void, touchUp)(ARGS, jint i, jfloat x, jfloat y) { logLine(env, "touchUp(%d, %g, %g)", i, x, y); }
FN(void, injectDeviceRotation)(ARGS, jfloat x, jfloat y, jfloat z, jfloat w)
{
    logLine(env, "injectDeviceRotation(%g, %g, %g, %g)", x, y, z, w);
}
FN(jboolean, keyEvent)(ARGS, jint code, jboolean down)
{
    logLine(env, "keyEvent(%d, %s)", code, down ? "true" : "false");
    return JNI_FALSE;
}
FN(void, joystickEvent)(ARGS, jfloat lx, jfloat ly, jfloat rx, jfloat ry, jfloat lt, jfloat rt)
{
    logLine(env, "joystickEvent(%g, %g, %g, %g, %g, %g)", lx, ly, rx, ry, lt, rt);
}
FN(void, enableJoystick)(ARGS, jboolean on) { logLine(env, "enableJoystick(%s)", on ? "true" : "false"); }
FN(void, initAnalytics)(ARGS) { logLine(env, "initAnalytics()"); }
FN(void, onReadCompleted)(ARGS, jbyteArray buffer)
{
    char h[4096];
    logLine(env, "onReadCompleted(%s)", hex(env, buffer, -1, h, sizeof h));
}
FN(void, setLanguage)(ARGS, jstring lang)
{
    char a[64];
    logLine(env, "setLanguage(%s)", str(env, lang, a, sizeof a));
}

/* ---- OBB: a zip archive; its stored (uncompressed) entries are indexed. ---- */
typedef struct { char *name; jint offset; jint size; } Entry;
static Entry *entries;
static int entryCount;

static unsigned rd16(const unsigned char *p) { return p[0] | p[1] << 8; }
static unsigned rd32(const unsigned char *p) { return rd16(p) | (unsigned)rd16(p + 2) << 16; }

static int indexZip(FILE *f)
{
    unsigned char buf[65557];
    if (fseek(f, 0, SEEK_END) != 0)
        return 0;
    long len = ftell(f), tail = len < (long)sizeof buf ? len : (long)sizeof buf;
    fseek(f, len - tail, SEEK_SET);
    if (fread(buf, 1, tail, f) != (size_t)tail)
        return 0;
    long eocd = -1;
    for (long p = tail - 22; p >= 0 && eocd < 0; p--)
        if (rd32(buf + p) == 0x06054b50)
            eocd = p;
    if (eocd < 0)
        return 0;
    unsigned count = rd16(buf + eocd + 10), cdOffset = rd32(buf + eocd + 16);
    entries = calloc(count ? count : 1, sizeof(Entry));
    long pos = cdOffset;
    for (unsigned n = 0; n < count; n++) {
        unsigned char h[46], local[30];
        fseek(f, pos, SEEK_SET);
        if (fread(h, 1, 46, f) != 46 || rd32(h) != 0x02014b50)
            break;
        unsigned method = rd16(h + 10), size = rd32(h + 20), nameLen = rd16(h + 28);
        unsigned extraLen = rd16(h + 30), commentLen = rd16(h + 32), localOffset = rd32(h + 42);
        char *name = malloc(nameLen + 1);
        if (fread(name, 1, nameLen, f) != nameLen) { free(name); break; }
        name[nameLen] = 0;
        pos += 46 + nameLen + extraLen + commentLen;
        fseek(f, localOffset, SEEK_SET);
        if (method != 0 || fread(local, 1, 30, f) != 30) { free(name); continue; }
        entries[entryCount].name = name;
        entries[entryCount].offset = localOffset + 30 + rd16(local + 26) + rd16(local + 28);
        entries[entryCount].size = size;
        entryCount++;
    }
    return 1;
}

FN(jboolean, initOBBFile)(ARGS, jstring path, jint size)
{
    char p[1024];
    str(env, path, p, sizeof p);
    for (int n = 0; n < entryCount; n++)
        free(entries[n].name);
    free(entries);
    entries = NULL;
    entryCount = 0;
    FILE *f = path ? fopen(p, "rb") : NULL;
    unsigned char magic[4];
    int ok = f && fread(magic, 1, 4, f) == 4 && rd32(magic) == 0x04034b50 && indexZip(f);
    if (f)
        fclose(f);
    logLine(env, "initOBBFile(%s, %d) = %s", p, size, ok ? "true" : "false");
    return ok ? JNI_TRUE : JNI_FALSE;
}
FN(jint, getOBBIndex)(ARGS, jstring name)
{
    char a[1024];
    str(env, name, a, sizeof a);
    int found = -1;
    for (int n = 0; n < entryCount && found < 0; n++)
        if (strcmp(entries[n].name, a) == 0)
            found = n;
    logLine(env, "getOBBIndex(%s) = %d", a, found);
    return found;
}
FN(jint, getOBBSize)(ARGS, jint i)
{
    jint v = i >= 0 && i < entryCount ? entries[i].size : -1;
    logLine(env, "getOBBSize(%d) = %d", i, v);
    return v;
}
FN(jint, getOBBOffset)(ARGS, jint i)
{
    jint v = i >= 0 && i < entryCount ? entries[i].offset : -1;
    logLine(env, "getOBBOffset(%d) = %d", i, v);
    return v;
}

FN(void, addItemToInAppValidationQueue)(ARGS, jstring pkg, jstring product, jboolean purchased)
{
    char a[256], b[256];
    logLine(env, "addItemToInAppValidationQueue(%s, %s, %s)", str(env, pkg, a, sizeof a),
            str(env, product, b, sizeof b), purchased ? "true" : "false");
}
FN(jboolean, onBackPressed)(ARGS)
{
    logLine(env, "onBackPressed()");
    return JNI_FALSE;
}
FN(jboolean, isFinalBuild)(ARGS)
{
    logLine(env, "isFinalBuild()");
    return JNI_FALSE;
}
FN(void, requestRenderingFeatures)(ARGS, jboolean hq, jboolean post, jboolean ms)
{
    logLine(env, "requestRenderingFeatures(%s, %s, %s)", hq ? "true" : "false", post ? "true" : "false",
            ms ? "true" : "false");
}
FN(void, onRoomConnected)(ARGS, jboolean owner) { logLine(env, "onRoomConnected(%s)", owner ? "true" : "false"); }
FN(void, onDataReceived)(ARGS, jint from, jbyteArray buffer, jint size)
{
    char h[4096];
    logLine(env, "onDataReceived(%d, %s, %d)", from, hex(env, buffer, size, h, sizeof h), size);
}
FN(void, onPeerLeft)(ARGS) { logLine(env, "onPeerLeft()"); }
FN(void, onGoogleServicesSignedIn)(ARGS, jboolean sync)
{
    logLine(env, "onGoogleServicesSignedIn(%s)", sync ? "true" : "false");
}
FN(void, onGoogleServicesSignedOut)(ARGS) { logLine(env, "onGoogleServicesSignedOut()"); }
FN(void, onMultiplayerRoomCreated)(ARGS) { logLine(env, "onMultiplayerRoomCreated()"); }
FN(jbyteArray, resolveCloudConflict)(ARGS, jbyteArray local, jbyteArray remote)
{
    char a[2048], b[2048];
    logLine(env, "resolveCloudConflict(%s, %s)", hex(env, local, -1, a, sizeof a), hex(env, remote, -1, b, sizeof b));
    return local;
}

JNIEXPORT void JNICALL Java_com_android_Game11Bits_GameActivity_initNativeInterface(JNIEnv *env, jobject self)
{
    logLine(env, "initNativeInterface()");
}
