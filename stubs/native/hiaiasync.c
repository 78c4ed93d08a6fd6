/*
 * Stand-in, written for this project: libhiaiasync, Huawei HiAI's asynchronous JNI as
 * com.talrobex.dorvizo.ai.infer.bridge.HiaiBridge calls it. No NPU here: a "model" is its file (it
 * must exist; its name tells the network, see older_nets.h), a run computes the network's outputs
 * from the filled buffer with the maths of older_nets.h, at once.
 *
 * Buffers 0..7 (createCycleAsyncBuffer* hand out the first of bufNum). Filling reads raw image
 * files: the list is comma-separated paths, each width x height x channel bytes (R, G, B per pixel,
 * row by row); only the first is used (batch 1). Encoded images (asyncFillNative) are not
 * supported here. Outputs are maps with one entry, "output": getOutputAsync the floats of the last
 * asyncRun, getOBDTOutputAsync those of the last asyncRunOBDT, getOutputAsyncInt64 the segmenter's
 * labels (1 foreground, 0 background). Status codes: 0 ok (runs return their task id), -1 bad
 * buffer, -2 model file unreadable, -3 unknown network, -4 bad input, -5 unsupported input, -6
 * nothing loaded. A failed run also calls the listener's didError(taskId, code).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "older_nets.h"

#define BUFFERS 8

typedef struct {
    float *input;
    int side;
    float *output;
    int output_len;
} Buffer;

static Buffer buffers[BUFFERS];
static int next_buffer;
static int model_kind;
static int task_count;
static jobject listener;

static Buffer *buffer_at(jint id) {
    return id >= 0 && id < BUFFERS ? &buffers[id] : NULL;
}

static jint create_buffers(jint bufNum) {
    if (bufNum <= 0 || next_buffer + bufNum > BUFFERS) return -1;
    jint first = next_buffer;
    next_buffer += bufNum;
    return first;
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_HiaiBridge_createCycleAsyncBuffer(JNIEnv *env, jobject thiz, jint bufNum) {
    return create_buffers(bufNum);
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_HiaiBridge_createCycleAsyncBufferUint8(JNIEnv *env, jobject thiz, jint bufNum) {
    return create_buffers(bufNum);
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_HiaiBridge_createCycleAsyncBufferDP(JNIEnv *env, jobject thiz, jint bufNum) {
    return create_buffers(bufNum);
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_HiaiBridge_createCycleAsyncBufferMulti(JNIEnv *env, jobject thiz, jint bufNum) {
    return create_buffers(bufNum);
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_HiaiBridge_asyncLoad(JNIEnv *env, jobject thiz, jstring name, jstring path) {
    const char *file_path = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(file_path, "rb");
    int kind = net_kind(file_path);
    (*env)->ReleaseStringUTFChars(env, path, file_path);
    if (!file) return -2;
    fclose(file);
    if (kind == NET_NONE) return -3;
    model_kind = kind;
    return 0;
}

static void buffer_clear(Buffer *b) {
    free(b->input);
    free(b->output);
    memset(b, 0, sizeof *b);
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_HiaiBridge_asyncRelease(JNIEnv *env, jobject thiz) {
    for (int i = 0; i < BUFFERS; i++) buffer_clear(&buffers[i]);
    next_buffer = 0;
    model_kind = NET_NONE;
    return 0;
}

JNIEXPORT void JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_HiaiBridge_asyncRegisterListener(JNIEnv *env, jobject thiz, jobject l) {
    if (listener) (*env)->DeleteGlobalRef(env, listener);
    listener = l ? (*env)->NewGlobalRef(env, l) : NULL;
}

/* Reads the first raw image of the list into the buffer as floats in [-1, 1]. */
static jint fill_raw(JNIEnv *env, jstring imglist, jint channel, jint width, jint height, jint buf) {
    Buffer *b = buffer_at(buf);
    if (!b) return -1;
    if (channel != 3 || width <= 0 || width != height) return -4;
    const char *list = (*env)->GetStringUTFChars(env, imglist, NULL);
    char path[4096];
    size_t n = strcspn(list, ",");
    if (n >= sizeof path) n = sizeof path - 1;
    memcpy(path, list, n);
    path[n] = 0;
    (*env)->ReleaseStringUTFChars(env, imglist, list);
    size_t size = (size_t) width * height * channel;
    unsigned char *bytes = malloc(size);
    FILE *file = fopen(path, "rb");
    size_t read = file ? fread(bytes, 1, size, file) : 0;
    if (file) fclose(file);
    if (read != size) {
        free(bytes);
        return -4;
    }
    free(b->input);
    b->input = malloc(sizeof(float) * size);
    for (size_t i = 0; i < size; i++) b->input[i] = (bytes[i] - 127.5f) / 127.5f;
    b->side = width;
    free(bytes);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_HiaiBridge_asyncFillNative(JNIEnv *env, jobject thiz, jstring imglist,
                                                                    jint channel, jint width, jint height, jint buf) {
    return -5;
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_HiaiBridge_asyncFillRaw(JNIEnv *env, jobject thiz, jstring imglist,
                                                                 jint channel, jint width, jint height, jint buf) {
    return fill_raw(env, imglist, channel, width, height, buf);
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_HiaiBridge_asyncFillOBDT(JNIEnv *env, jobject thiz, jstring imglist,
                                                                  jint channel, jint width, jint height, jint buf) {
    return fill_raw(env, imglist, channel, width, height, buf);
}

static jint run(JNIEnv *env, jint buf, int detector) {
    int task = task_count++;
    Buffer *b = buffer_at(buf);
    int code = !b ? -1 : model_kind == NET_NONE ? -6 : !b->input ? -4
             : (model_kind == NET_DETECT) != detector ? -5 : 0;
    if (code == 0) {
        free(b->output);
        b->output_len = net_output_size(model_kind, b->side);
        b->output = malloc(sizeof(float) * b->output_len);
        net_run(model_kind, b->input, b->side, b->output);
        return task;
    }
    if (listener) {
        jclass cls = (*env)->GetObjectClass(env, listener);
        jmethodID did_error = (*env)->GetMethodID(env, cls, "didError", "(II)V");
        if (did_error) (*env)->CallVoidMethod(env, listener, did_error, task, code);
    }
    return code;
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_HiaiBridge_asyncRun(JNIEnv *env, jobject thiz, jint bufId) {
    return run(env, bufId, 0);
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_HiaiBridge_asyncRunOBDT(JNIEnv *env, jobject thiz, jint buf_idx) {
    return run(env, buf_idx, 1);
}

static jobject single_map(JNIEnv *env, jobject value) {
    jclass map_class = (*env)->FindClass(env, "java/util/HashMap");
    jobject map = (*env)->NewObject(env, map_class, (*env)->GetMethodID(env, map_class, "<init>", "()V"));
    if (value) {
        jmethodID put = (*env)->GetMethodID(env, map_class, "put",
                                            "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
        (*env)->CallObjectMethod(env, map, put, (*env)->NewStringUTF(env, "output"), value);
    }
    return map;
}

static jobject float_output(JNIEnv *env, jint bufId, int detector) {
    Buffer *b = buffer_at(bufId);
    if (!b || !b->output || (model_kind == NET_DETECT) != detector) return single_map(env, NULL);
    jfloatArray values = (*env)->NewFloatArray(env, b->output_len);
    (*env)->SetFloatArrayRegion(env, values, 0, b->output_len, b->output);
    return single_map(env, values);
}

JNIEXPORT jobject JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_HiaiBridge_getOutputAsync(JNIEnv *env, jobject thiz, jint bufId) {
    return float_output(env, bufId, 0);
}

JNIEXPORT jobject JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_HiaiBridge_getOBDTOutputAsync(JNIEnv *env, jobject thiz, jint bufId) {
    return float_output(env, bufId, 1);
}

JNIEXPORT jobject JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_HiaiBridge_getOutputAsyncInt64(JNIEnv *env, jobject thiz, jint bufId) {
    Buffer *b = buffer_at(bufId);
    if (!b || !b->output || model_kind != NET_SEGMENT) return single_map(env, NULL);
    jlong *labels = malloc(sizeof(jlong) * b->output_len);
    for (int i = 0; i < b->output_len; i++) labels[i] = b->output[i] >= 0.5f ? 1 : 0;
    jlongArray values = (*env)->NewLongArray(env, b->output_len);
    (*env)->SetLongArrayRegion(env, values, 0, b->output_len, labels);
    free(labels);
    return single_map(env, values);
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_HiaiBridge_getBatchNumAsync(JNIEnv *env, jobject thiz) {
    return 1;
}
