/*
 * Stand-in, written for this project: SamsungBridge's half of libEdenAI (Samsung Eden's JNI as
 * com.talrobex.dorvizo.ai.infer.bridge.SamsungBridge calls it; PreparingActivity loads "EdenAI"
 * for it). Meant to be included by stubs/native/EdenAI.c. No NPU here: the model is the bytes
 * given to OpenModelFromMemory, and the network's name in them (resnet, inception, ssd, evrerex)
 * tells the network; a run computes its outputs from the input with the maths of older_nets.h.
 *
 * Buffers are float32 in native order: input side x side x 3 (RGB per pixel, row by row, values
 * in [-1, 1]); output as in older_nets.h. Sizes are in bytes. One image per batch.
 */
#ifndef SAMSUNGBRIDGE_JNI_H
#define SAMSUNGBRIDGE_JNI_H

#include <jni.h>
#include <string.h>

#include "older_nets.h"

static int sb_kind;
static int sb_side;

static int sb_contains(const jbyte *bytes, jsize n, const char *word) {
    size_t len = strlen(word);
    for (jsize i = 0; i + (jsize) len <= n; i++) {
        if (memcmp(bytes + i, word, len) == 0) return 1;
    }
    return 0;
}

JNIEXPORT jboolean JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_SamsungBridge_Initialize(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_SamsungBridge_Shutdown(JNIEnv *env, jclass cls) {
    sb_kind = NET_NONE;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_SamsungBridge_OpenModelFromMemory(JNIEnv *env, jclass cls, jbyteArray model,
                                                                            jint mode, jint batch) {
    jsize n = (*env)->GetArrayLength(env, model);
    jbyte *bytes = (*env)->GetByteArrayElements(env, model, NULL);
    int kind = NET_NONE, side = 0;
    if (sb_contains(bytes, n, "ssd")) kind = NET_DETECT, side = 300;
    else if (sb_contains(bytes, n, "evrerex")) kind = NET_SEGMENT, side = 257;
    else if (sb_contains(bytes, n, "inception")) kind = NET_CLASSIFY, side = 299;
    else if (sb_contains(bytes, n, "resnet")) kind = NET_CLASSIFY, side = 224;
    (*env)->ReleaseByteArrayElements(env, model, bytes, JNI_ABORT);
    if (kind == NET_NONE || batch != 1) return JNI_FALSE;
    sb_kind = kind;
    sb_side = side;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_SamsungBridge_CloseModel(JNIEnv *env, jclass cls) {
    if (sb_kind == NET_NONE) return JNI_FALSE;
    sb_kind = NET_NONE;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_SamsungBridge_getInputSize(JNIEnv *env, jclass cls) {
    return sb_kind == NET_NONE ? 0 : sb_side * sb_side * 3 * (jint) sizeof(float);
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_SamsungBridge_getOutputSize(JNIEnv *env, jclass cls) {
    return net_output_size(sb_kind, sb_side) * (jint) sizeof(float);
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_SamsungBridge_getOutputBufferSize(JNIEnv *env, jclass cls, jint idx) {
    return idx == 0 ? net_output_size(sb_kind, sb_side) * (jint) sizeof(float) : 0;
}

JNIEXPORT jboolean JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_SamsungBridge_ExecuteModelBatch(JNIEnv *env, jclass cls, jbyteArray input,
                                                                          jbyteArray output, jint inBufSize,
                                                                          jint outBufSize, jint batch) {
    int out_size = net_output_size(sb_kind, sb_side) * (int) sizeof(float);
    if (sb_kind == NET_NONE || batch != 1 || inBufSize != sb_side * sb_side * 3 * (jint) sizeof(float)
        || outBufSize < out_size || (*env)->GetArrayLength(env, input) < inBufSize
        || (*env)->GetArrayLength(env, output) < out_size) {
        return JNI_FALSE;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    net_run(sb_kind, (const float *) in, sb_side, (float *) out);
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_SamsungBridge_getEdenVersion(JNIEnv *env, jclass cls, jintArray versions) {
    return 0;
}

#endif
