/*
 * Stand-in, written for this project: QualBridge's half of libsnpe_jni (Qualcomm SNPE's JNI as
 * com.talrobex.dorvizo.ai.infer.bridge.QualBridge calls it), included by snpe_jni.c. No SNPE here:
 * a "model" is its file (it must exist; its name tells the network, see older_nets.h), "running"
 * it computes the network's outputs from the filled input with the maths of older_nets.h.
 *
 * Runtimes: 0 CPU, 1 GPU, 2 DSP; runtime()/bulkRuntime() list them best first (all compute alike
 * here). Groups 0..15 each hold one loaded model and its last input. Status codes: 0 ok,
 * -1 bad group or nothing loaded, -2 model file unreadable, -3 unknown network, -4 bad input.
 */
#ifndef QUALBRIDGE_JNI_H
#define QUALBRIDGE_JNI_H

#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "older_nets.h"

#define QB_GROUPS 16

typedef struct {
    int kind;
    float *input;
    int len;
} QbGroup;

static QbGroup qb_groups[QB_GROUPS];
static QbGroup qb_bulk_model;
static float **qb_bulk_inputs;
static int *qb_bulk_lens;
static int qb_bulk_count;

static const jint QB_RUNTIMES[] = {2, 1, 0};

static jintArray qb_runtimes(JNIEnv *env) {
    jint n = (jint) (sizeof QB_RUNTIMES / sizeof QB_RUNTIMES[0]);
    jintArray result = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, result, 0, n, QB_RUNTIMES);
    return result;
}

static void qb_group_clear(QbGroup *g) {
    free(g->input);
    memset(g, 0, sizeof *g);
}

static jint qb_group_load(JNIEnv *env, QbGroup *g, jstring modelPath) {
    const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
    FILE *file = fopen(path, "rb");
    int kind = net_kind(path);
    (*env)->ReleaseStringUTFChars(env, modelPath, path);
    if (!file) return -2;
    fclose(file);
    if (kind == NET_NONE) return -3;
    qb_group_clear(g);
    g->kind = kind;
    return 0;
}

static int qb_store(JNIEnv *env, jfloatArray data, float **buffer, int *len) {
    jsize n = (*env)->GetArrayLength(env, data);
    if (net_side(n) == 0) return -4;
    free(*buffer);
    *buffer = malloc(sizeof(float) * n);
    (*env)->GetFloatArrayRegion(env, data, 0, n, *buffer);
    *len = n;
    return 0;
}

/* The network's output for one input, or an empty array when there is none. */
static jfloatArray qb_run(JNIEnv *env, int kind, const float *input, int len) {
    int side = input ? net_side(len) : 0;
    int size = side ? net_output_size(kind, side) : 0;
    float *out = malloc(sizeof(float) * (size ? size : 1));
    if (size && net_run(kind, input, side, out) != 0) size = 0;
    jfloatArray result = (*env)->NewFloatArray(env, size);
    (*env)->SetFloatArrayRegion(env, result, 0, size, out);
    free(out);
    return result;
}

static QbGroup *qb_group_at(jint groupId) {
    return groupId >= 0 && groupId < QB_GROUPS ? &qb_groups[groupId] : NULL;
}

JNIEXPORT jintArray JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_runtime(JNIEnv *env, jclass cls, jstring libPath) {
    return qb_runtimes(env);
}

JNIEXPORT jintArray JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_bulkRuntime(JNIEnv *env, jclass cls, jstring libPath) {
    return qb_runtimes(env);
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_load(JNIEnv *env, jclass cls, jstring modelPath,
                                                          jstring retainLayers, jint targetRuntime, jint groupId) {
    QbGroup *g = qb_group_at(groupId);
    if (!g || targetRuntime < 0 || targetRuntime > 2) return -1;
    return qb_group_load(env, g, modelPath);
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_loadBulk(JNIEnv *env, jclass cls, jstring modelPath,
                                                              jstring retainLayers, jintArray runtimeList) {
    return qb_group_load(env, &qb_bulk_model, modelPath);
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_fill(JNIEnv *env, jclass cls, jstring inputNode,
                                                          jfloatArray bmp, jint groupId) {
    QbGroup *g = qb_group_at(groupId);
    if (!g || g->kind == NET_NONE) return -1;
    return qb_store(env, bmp, &g->input, &g->len);
}

JNIEXPORT jfloatArray JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_execute(JNIEnv *env, jclass cls, jstring outputNode, jint groupId) {
    QbGroup *g = qb_group_at(groupId);
    return g ? qb_run(env, g->kind, g->input, g->len) : qb_run(env, NET_NONE, NULL, 0);
}

JNIEXPORT jobjectArray JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_batchExecute(JNIEnv *env, jclass cls, jstring outputNode,
                                                                  jint groupId) {
    jclass floats = (*env)->FindClass(env, "[F");
    jobjectArray result = (*env)->NewObjectArray(env, 1, floats, NULL);
    QbGroup *g = qb_group_at(groupId);
    jfloatArray out = g ? qb_run(env, g->kind, g->input, g->len) : qb_run(env, NET_NONE, NULL, 0);
    (*env)->SetObjectArrayElement(env, result, 0, out);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_bulkInitInputBuffer(JNIEnv *env, jclass cls, jint inputNum) {
    if (inputNum <= 0) return -4;
    for (int i = 0; i < qb_bulk_count; i++) free(qb_bulk_inputs[i]);
    free(qb_bulk_inputs);
    free(qb_bulk_lens);
    qb_bulk_inputs = calloc(inputNum, sizeof(float *));
    qb_bulk_lens = calloc(inputNum, sizeof(int));
    qb_bulk_count = inputNum;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_bulkLoopFillFloat(JNIEnv *env, jclass cls, jfloatArray input,
                                                                       jint inputId, jint uf8ub) {
    if (inputId < 0 || inputId >= qb_bulk_count) return -1;
    return qb_store(env, input, &qb_bulk_inputs[inputId], &qb_bulk_lens[inputId]);
}

static jobjectArray qb_bulk_execute(JNIEnv *env, jint batchSize) {
    jclass floats = (*env)->FindClass(env, "[F");
    int n = batchSize < 0 ? 0 : batchSize > qb_bulk_count ? qb_bulk_count : batchSize;
    jobjectArray result = (*env)->NewObjectArray(env, n, floats, NULL);
    for (int i = 0; i < n; i++) {
        jfloatArray out = qb_run(env, qb_bulk_model.kind, qb_bulk_inputs[i], qb_bulk_lens[i]);
        (*env)->SetObjectArrayElement(env, result, i, out);
        (*env)->DeleteLocalRef(env, out);
    }
    return result;
}

JNIEXPORT jobjectArray JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_bulkExecute(JNIEnv *env, jclass cls, jstring outputNode,
                                                                 jint batchSize) {
    return qb_bulk_execute(env, batchSize);
}

JNIEXPORT jobjectArray JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_bulkMultiExecute(JNIEnv *env, jclass cls, jstring outputNode,
                                                                      jint batchSize) {
    return qb_bulk_execute(env, batchSize);
}

static void qb_bulk_free(void) {
    for (int i = 0; i < qb_bulk_count; i++) free(qb_bulk_inputs[i]);
    free(qb_bulk_inputs);
    free(qb_bulk_lens);
    qb_bulk_inputs = NULL;
    qb_bulk_lens = NULL;
    qb_bulk_count = 0;
}

JNIEXPORT void JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_bulkRelease(JNIEnv *env, jclass cls) {
    qb_bulk_free();
    qb_group_clear(&qb_bulk_model);
}

JNIEXPORT void JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_bulkDynamicRelease(JNIEnv *env, jclass cls) {
    qb_bulk_free();
}

JNIEXPORT void JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_release(JNIEnv *env, jclass cls, jint groupId) {
    QbGroup *g = qb_group_at(groupId);
    if (g) qb_group_clear(g);
}

#endif
