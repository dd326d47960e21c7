/* Stands in for the project's native libraries: librtvutils.so (Encoder.c_crypt, SubProcess.create)
 * and, as the backend stand-in serves this same file for every engine library, ONScripter's natives.
 * Built without jni.h: the few JNI types and function-table slots it uses are declared here. */
#include <stdint.h>
#include <stdlib.h>
#include <unistd.h>

typedef int32_t jint;
typedef int8_t jbyte;
typedef uint8_t jboolean;
typedef void *jobject;
typedef jobject jclass;
typedef jobject jbyteArray;
typedef void *jmethodID;
typedef void *jfieldID;
typedef void *const *JNIEnv;

/* Slots of JNINativeInterface (jni.h). */
#define JNI(env, slot, type) ((type)(*(env))[slot])
#define NEW_OBJECT 28
#define GET_METHOD_ID 33
#define CALL_VOID_METHOD 61
#define GET_FIELD_ID 94
#define SET_OBJECT_FIELD 104
#define SET_INT_FIELD 109
#define NEW_BYTE_ARRAY 176
#define GET_BYTE_ARRAY_REGION 200
#define SET_BYTE_ARRAY_REGION 208
#define EXCEPTION_CHECK 228

/* The meta.data cipher: each byte XOR 0x5A, so crypting twice gives the input back. */
jbyteArray Java_com_seltatro_utils_encoder_Encoder_c_1crypt(JNIEnv *env, jclass cls, jbyteArray source, jint start, jint len)
{
    jbyte *buf = malloc(len > 0 ? len : 1);
    jbyteArray out = NULL;
    jint i;

    JNI(env, GET_BYTE_ARRAY_REGION, void (*)(JNIEnv *, jbyteArray, jint, jint, jbyte *))(env, source, start, len, buf);
    if (!JNI(env, EXCEPTION_CHECK, jboolean (*)(JNIEnv *))(env)) {
        for (i = 0; i < len; i++)
            buf[i] ^= 0x5A;
        out = JNI(env, NEW_BYTE_ARRAY, jbyteArray (*)(JNIEnv *, jint))(env, len);
        if (out != NULL)
            JNI(env, SET_BYTE_ARRAY_REGION, void (*)(JNIEnv *, jbyteArray, jint, jint, const jbyte *))(env, out, 0, len, buf);
    }
    free(buf);
    return out;
}

/* Runs the subprocess class's work in this process: a new instance with the parent's pid and the
 * context set, then runOnSubProcess(). */
void Java_com_seltatro_utils_nativesubprocess_SubProcess_create(JNIEnv *env, jclass cls, jobject context, jclass clazz)
{
    jmethodID (*getMethodID)(JNIEnv *, jclass, const char *, const char *) =
        JNI(env, GET_METHOD_ID, jmethodID (*)(JNIEnv *, jclass, const char *, const char *));
    jfieldID (*getFieldID)(JNIEnv *, jclass, const char *, const char *) =
        JNI(env, GET_FIELD_ID, jfieldID (*)(JNIEnv *, jclass, const char *, const char *));
    jmethodID init, run;
    jfieldID pid, ctx;
    jobject process;

    init = getMethodID(env, clazz, "<init>", "()V");
    run = getMethodID(env, clazz, "runOnSubProcess", "()V");
    pid = getFieldID(env, clazz, "mParentPid", "I");
    ctx = getFieldID(env, clazz, "mContext", "Landroid/content/Context;");
    if (!init || !run || !pid || !ctx)
        return;
    process = JNI(env, NEW_OBJECT, jobject (*)(JNIEnv *, jclass, jmethodID, ...))(env, clazz, init);
    if (process == NULL)
        return;
    JNI(env, SET_INT_FIELD, void (*)(JNIEnv *, jobject, jfieldID, jint))(env, process, pid, (jint) getpid());
    JNI(env, SET_OBJECT_FIELD, void (*)(JNIEnv *, jobject, jfieldID, jobject))(env, process, ctx, context);
    JNI(env, CALL_VOID_METHOD, void (*)(JNIEnv *, jobject, jmethodID, ...))(env, process, run);
}

/* ONScripter: the engine's callbacks need no setup here; the screen is ONScripter's default 640x480. */
jint Java_jp_dorvavia_onscripter_ONScripter_nativeInitJavaCallbacks(JNIEnv *env, jobject thiz)
{
    return 0;
}

jint Java_jp_dorvavia_onscripter_ONScripter_nativeGetWidth(JNIEnv *env, jobject thiz)
{
    return 640;
}

jint Java_jp_dorvavia_onscripter_ONScripter_nativeGetHeight(JNIEnv *env, jobject thiz)
{
    return 480;
}
