/*
 * Stand-in, written for this project: libsnpe_jni, Qualcomm SNPE's JNI as
 * com.talrobex.dorvizo.ai.infer.bridge.QualBridge calls it. No SNPE here: a "model" is its file
 * (it must exist; its name tells the network, see older_nets.h), "running" it computes the
 * network's outputs from the filled input with the maths of older_nets.h.
 *
 * Runtimes: 0 CPU, 1 GPU, 2 DSP; runtime()/bulkRuntime() list them best first (all compute alike
 * here). Groups 0..15 each hold one loaded model and its last input. Status codes: 0 ok,
 * -1 bad group or nothing loaded, -2 model file unreadable, -3 unknown network, -4 bad input.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "older_nets.h"

#define GROUPS 16

typedef struct {
    int kind;
    float *input;
    int len;
} Group;

static Group groups[GROUPS];
static Group bulk_model;
static float **bulk_inputs;
static int *bulk_lens;
static int bulk_count;

static const jint RUNTIMES[] = {2, 1, 0};

static jintArray runtimes(JNIEnv *env) {
    jint n = (jint) (sizeof RUNTIMES / sizeof RUNTIMES[0]);
    jintArray result = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, result, 0, n, RUNTIMES);
    return result;
}

static void group_clear(Group *g) {
    free(g->input);
    memset(g, 0, sizeof *g);
}

static jint group_load(JNIEnv *env, Group *g, jstring modelPath) {
    const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
    FILE *file = fopen(path, "rb");
    int kind = net_kind(path);
    (*env)->ReleaseStringUTFChars(env, modelPath, path);
    if (!file) return -2;
    fclose(file);
    if (kind == NET_NONE) return -3;
    group_clear(g);
    g->kind = kind;
    return 0;
}

static int store(JNIEnv *env, jfloatArray data, float **buffer, int *len) {
    jsize n = (*env)->GetArrayLength(env, data);
    if (net_side(n) == 0) return -4;
    free(*buffer);
    *buffer = malloc(sizeof(float) * n);
    (*env)->GetFloatArrayRegion(env, data, 0, n, *buffer);
    *len = n;
    return 0;
}

/* The network's output for one input, or an empty array when there is none. */
static jfloatArray run(JNIEnv *env, int kind, const float *input, int len) {
    int side = input ? net_side(len) : 0;
    int size = side ? net_output_size(kind, side) : 0;
    float *out = malloc(sizeof(float) * (size ? size : 1));
    if (size && net_run(kind, input, side, out) != 0) size = 0;
    jfloatArray result = (*env)->NewFloatArray(env, size);
    (*env)->SetFloatArrayRegion(env, result, 0, size, out);
    free(out);
    return result;
}

static Group *group_at(jint groupId) {
    return groupId >= 0 && groupId < GROUPS ? &groups[groupId] : NULL;
}

JNIEXPORT jintArray JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_runtime(JNIEnv *env, jclass cls, jstring libPath) {
    return runtimes(env);
}

JNIEXPORT jintArray JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_bulkRuntime(JNIEnv *env, jclass cls, jstring libPath) {
    return runtimes(env);
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_load(JNIEnv *env, jclass cls, jstring modelPath,
                                                          jstring retainLayers, jint targetRuntime, jint groupId) {
    Group *g = group_at(groupId);
    if (!g || targetRuntime < 0 || targetRuntime > 2) return -1;
    return group_load(env, g, modelPath);
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_loadBulk(JNIEnv *env, jclass cls, jstring modelPath,
                                                              jstring retainLayers, jintArray runtimes) {
    return group_load(env, &bulk_model, modelPath);
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_fill(JNIEnv *env, jclass cls, jstring inputNode,
                                                          jfloatArray bmp, jint groupId) {
    Group *g = group_at(groupId);
    if (!g || g->kind == NET_NONE) return -1;
    return store(env, bmp, &g->input, &g->len);
}

JNIEXPORT jfloatArray JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_execute(JNIEnv *env, jclass cls, jstring outputNode, jint groupId) {
    Group *g = group_at(groupId);
    return g ? run(env, g->kind, g->input, g->len) : run(env, NET_NONE, NULL, 0);
}

JNIEXPORT jobjectArray JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_batchExecute(JNIEnv *env, jclass cls, jstring outputNode,
                                                                  jint groupId) {
    jclass floats = (*env)->FindClass(env, "[F");
    jobjectArray result = (*env)->NewObjectArray(env, 1, floats, NULL);
    Group *g = group_at(groupId);
    jfloatArray out = g ? run(env, g->kind, g->input, g->len) : run(env, NET_NONE, NULL, 0);
    (*env)->SetObjectArrayElement(env, result, 0, out);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_bulkInitInputBuffer(JNIEnv *env, jclass cls, jint inputNum) {
    if (inputNum <= 0) return -4;
    for (int i = 0; i < bulk_count; i++) free(bulk_inputs[i]);
    free(bulk_inputs);
    free(bulk_lens);
    bulk_inputs = calloc(inputNum, sizeof(float *));
    bulk_lens = calloc(inputNum, sizeof(int));
    bulk_count = inputNum;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_bulkLoopFillFloat(JNIEnv *env, jclass cls, jfloatArray input,
                                                                       jint inputId, jint uf8ub) {
    if (inputId < 0 || inputId >= bulk_count) return -1;
    return store(env, input, &bulk_inputs[inputId], &bulk_lens[inputId]);
}

static jobjectArray bulk_execute(JNIEnv *env, jint batchSize) {
    jclass floats = (*env)->FindClass(env, "[F");
    int n = batchSize < 0 ? 0 : batchSize > bulk_count ? bulk_count : batchSize;
    jobjectArray result = (*env)->NewObjectArray(env, n, floats, NULL);
    for (int i = 0; i < n; i++) {
        jfloatArray out = run(env, bulk_model.kind, bulk_inputs[i], bulk_lens[i]);
        (*env)->SetObjectArrayElement(env, result, i, out);
        (*env)->DeleteLocalRef(env, out);
    }
    return result;
}

JNIEXPORT jobjectArray JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_bulkExecute(JNIEnv *env, jclass cls, jstring outputNode,
                                                                 jint batchSize) {
    return bulk_execute(env, batchSize);
}

JNIEXPORT jobjectArray JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_bulkMultiExecute(JNIEnv *env, jclass cls, jstring outputNode,
                                                                      jint batchSize) {
    return bulk_execute(env, batchSize);
}

static void bulk_free(void) {
    for (int i = 0; i < bulk_count; i++) free(bulk_inputs[i]);
    free(bulk_inputs);
    free(bulk_lens);
    bulk_inputs = NULL;
    bulk_lens = NULL;
    bulk_count = 0;
}

JNIEXPORT void JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_bulkRelease(JNIEnv *env, jclass cls) {
    bulk_free();
    group_clear(&bulk_model);
}

JNIEXPORT void JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_bulkDynamicRelease(JNIEnv *env, jclass cls) {
    bulk_free();
}

JNIEXPORT void JNICALL
Java_com_talrobex_dorvizo_ai_infer_bridge_QualBridge_release(JNIEnv *env, jclass cls, jint groupId) {
    Group *g = group_at(groupId);
    if (g) group_clear(g);
}
