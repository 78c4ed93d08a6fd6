/*
 * Shared part of the Samsung Eden stand-ins EdenAI.c and EdenAI9925.c (stand-ins for the device
 * runtimes libEdenAI.so / libEdenAI9925.so, which this machine does not have); included by them,
 * not built on its own. One model is open at a time, read from the model bytes given to open
 * (.nnc, format: stub_model.h) with the batch given to open.
 *
 * Input and output buffers hold each tensor's items back to back (tensor after tensor), in the
 * model's dtypes and the machine's byte order. getInputSize / getOutputSize are those buffers'
 * sizes in bytes for the opened batch.
 */
#ifndef EDEN_STUB_H
#define EDEN_STUB_H

#include <jni.h>

#include "stub_model.h"

static sm_model g_model;
static int g_open;
static int g_batch;

static long eden_bytes(const sm_tensor *tensors, int count, int batch) {
    long total = 0;
    for (int t = 0; t < count; t++) total += batch * sm_item_bytes(&tensors[t]);
    return total;
}

static jboolean eden_open(JNIEnv *env, jbyteArray model_bytes, jint batch) {
    g_open = 0;
    if (model_bytes == NULL || batch < 1) return JNI_FALSE;
    jsize len = (*env)->GetArrayLength(env, model_bytes);
    jbyte *bytes = (*env)->GetByteArrayElements(env, model_bytes, NULL);
    int ret = sm_parse((const char *) bytes, (size_t) len, &g_model);
    (*env)->ReleaseByteArrayElements(env, model_bytes, bytes, JNI_ABORT);
    if (ret != 0) return JNI_FALSE;
    g_batch = batch;
    g_open = 1;
    return JNI_TRUE;
}

static jint eden_input_size(void) {
    return g_open ? (jint) eden_bytes(g_model.in, g_model.n_in, g_batch) : 0;
}

static jint eden_output_size(void) {
    return g_open ? (jint) eden_bytes(g_model.out, g_model.n_out, g_batch) : 0;
}

/*
 * Runs `batch` items from input (input_size bytes) into output (at least output_size bytes). The
 * callers time a run with android.os.SystemClock, so it moves that clock on by the run time.
 */
static jboolean eden_execute(JNIEnv *env, const char *input, long input_size, char *output, long output_size,
                             int batch) {
    if (!g_open || batch < 1 || batch > g_batch) return JNI_FALSE;
    if (input_size != eden_bytes(g_model.in, g_model.n_in, batch)) return JNI_FALSE;
    if (output_size < eden_bytes(g_model.out, g_model.n_out, batch)) return JNI_FALSE;
    const void *ins[SM_MAX_TENSORS];
    void *outs[SM_MAX_TENSORS];
    long offset = 0;
    for (int t = 0; t < g_model.n_in; t++) {
        ins[t] = input + offset;
        offset += batch * sm_item_bytes(&g_model.in[t]);
    }
    offset = 0;
    for (int t = 0; t < g_model.n_out; t++) {
        outs[t] = output + offset;
        offset += batch * sm_item_bytes(&g_model.out[t]);
    }
    double start = sm_now_ms();
    sm_run(&g_model, ins, outs, batch);
    sm_advance_clock(env, start);
    return JNI_TRUE;
}

#endif
