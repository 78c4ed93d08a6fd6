/*
 * Stand-in for the device runtime libzalronia-android.so (Qualcomm SNPE, "zalronia"), which this
 * machine does not have. It implements the native methods of com.qualcomm.qti.zalronia.ZALRONIAManager
 * that the benchmark tasks call, on stand-in model files (format: stub_model.h), and computes every
 * output from the inputs it was given.
 *
 * buildFromFile(config) reads config.modelFile; the batch is config.runtimeConfigs[0].batch and
 * the images of a run, config.bulkSize, are loaded in ceil(bulkSize / batch) batches:
 * loadBatchData(map, i, batch) fills batch i (each model input by its name, float32, items back
 * to back), executeSync() runs every loaded batch, getOutputSync(i) returns batch i's outputs
 * (output name -> float[batch * item size]). SNPE models are float32 throughout. The callers time
 * executeSync with android.os.SystemClock, so it moves that clock on by its run time.
 */
#include <jni.h>

#include "stub_model.h"

static sm_model g_model;
static int g_loaded;
static int g_batch;
static int g_slots;
static float **g_in;   /* [slot * n_in + t], batch * item floats, NULL until loaded */
static float **g_out;  /* [slot * n_out + t] */
static char *g_filled; /* slot has inputs */
static char *g_ready;  /* slot has outputs computed from its current inputs */

static void release_all(void) {
    if (g_in) {
        for (int i = 0; i < g_slots * g_model.n_in; i++) free(g_in[i]);
        free(g_in);
    }
    if (g_out) {
        for (int i = 0; i < g_slots * g_model.n_out; i++) free(g_out[i]);
        free(g_out);
    }
    free(g_filled);
    free(g_ready);
    g_in = NULL;
    g_out = NULL;
    g_filled = NULL;
    g_ready = NULL;
    g_slots = 0;
    g_loaded = 0;
}

static jobjectArray names(JNIEnv *env, const sm_tensor *tensors, int count) {
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jobjectArray array = (*env)->NewObjectArray(env, g_loaded ? count : 0, string_class, NULL);
    for (int i = 0; g_loaded && i < count; i++) {
        jstring name = (*env)->NewStringUTF(env, tensors[i].name);
        (*env)->SetObjectArrayElement(env, array, i, name);
        (*env)->DeleteLocalRef(env, name);
    }
    return array;
}

JNIEXPORT jboolean JNICALL
Java_com_qualcomm_qti_zalronia_ZALRONIAManager_init(JNIEnv *env, jclass cls, jstring dl_lib_path) {
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL
Java_com_qualcomm_qti_zalronia_ZALRONIAManager_getSnpeVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "zalronia stand-in 1.0");
}

JNIEXPORT jboolean JNICALL
Java_com_qualcomm_qti_zalronia_ZALRONIAManager_buildFromFile(JNIEnv *env, jclass cls, jobject config) {
    release_all();
    jclass config_class = (*env)->GetObjectClass(env, config);
    jstring model_file = (jstring) (*env)->GetObjectField(env, config,
            (*env)->GetFieldID(env, config_class, "modelFile", "Ljava/lang/String;"));
    jint bulk = (*env)->GetIntField(env, config, (*env)->GetFieldID(env, config_class, "bulkSize", "I"));
    jobjectArray runtimes = (jobjectArray) (*env)->GetObjectField(env, config,
            (*env)->GetFieldID(env, config_class, "runtimeConfigs", "[Lcom/qualcomm/qti/zalronia/RuntimeConfig;"));
    if (model_file == NULL || runtimes == NULL || (*env)->GetArrayLength(env, runtimes) == 0) return JNI_FALSE;
    jobject runtime = (*env)->GetObjectArrayElement(env, runtimes, 0);
    jint batch = (*env)->GetIntField(env, runtime,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, runtime), "batch", "I"));

    const char *path = (*env)->GetStringUTFChars(env, model_file, NULL);
    int ret = sm_load_file(path, &g_model);
    (*env)->ReleaseStringUTFChars(env, model_file, path);
    if (ret != 0 || batch < 1) return JNI_FALSE;
    for (int t = 0; t < g_model.n_in; t++) if (g_model.in[t].dtype != SM_F32) return JNI_FALSE;
    for (int t = 0; t < g_model.n_out; t++) if (g_model.out[t].dtype != SM_F32) return JNI_FALSE;
    for (int t = 0; t < g_model.n_in; t++) g_model.in[t].dims[0] = batch;
    for (int t = 0; t < g_model.n_out; t++) g_model.out[t].dims[0] = batch;

    g_batch = batch;
    g_slots = bulk > batch ? (bulk + batch - 1) / batch : 1;
    g_in = (float **) calloc((size_t) g_slots * g_model.n_in, sizeof(float *));
    g_out = (float **) calloc((size_t) g_slots * g_model.n_out, sizeof(float *));
    g_filled = (char *) calloc((size_t) g_slots, 1);
    g_ready = (char *) calloc((size_t) g_slots, 1);
    g_loaded = 1;
    return JNI_TRUE;
}

JNIEXPORT jintArray JNICALL
Java_com_qualcomm_qti_zalronia_ZALRONIAManager_getInputDimensions__(JNIEnv *env, jclass cls) {
    if (!g_loaded) return (*env)->NewIntArray(env, 0);
    const sm_tensor *t = &g_model.in[0];
    jintArray dims = (*env)->NewIntArray(env, t->ndims);
    (*env)->SetIntArrayRegion(env, dims, 0, t->ndims, t->dims);
    return dims;
}

JNIEXPORT jobjectArray JNICALL
Java_com_qualcomm_qti_zalronia_ZALRONIAManager_getInputTensorNames(JNIEnv *env, jclass cls) {
    return names(env, g_model.in, g_model.n_in);
}

JNIEXPORT jobjectArray JNICALL
Java_com_qualcomm_qti_zalronia_ZALRONIAManager_getOutputTensorNames(JNIEnv *env, jclass cls) {
    return names(env, g_model.out, g_model.n_out);
}

JNIEXPORT jboolean JNICALL
Java_com_qualcomm_qti_zalronia_ZALRONIAManager_loadBatchData(JNIEnv *env, jclass cls, jobject data,
                                                             jint index, jint batch_size) {
    if (!g_loaded || data == NULL || index < 0 || index >= g_slots) return JNI_FALSE;
    jclass map_class = (*env)->FindClass(env, "java/util/Map");
    jmethodID get = (*env)->GetMethodID(env, map_class, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    for (int t = 0; t < g_model.n_in; t++) {
        jstring key = (*env)->NewStringUTF(env, g_model.in[t].name);
        jfloatArray values = (jfloatArray) (*env)->CallObjectMethod(env, data, get, key);
        (*env)->DeleteLocalRef(env, key);
        if (values == NULL) return JNI_FALSE;
        long size = (long) g_batch * sm_item_elems(&g_model.in[t]);
        float **slot = &g_in[index * g_model.n_in + t];
        if (*slot == NULL) *slot = (float *) malloc(sizeof(float) * size);
        long given = (*env)->GetArrayLength(env, values);
        long copied = given < size ? given : size;
        (*env)->GetFloatArrayRegion(env, values, 0, (jsize) copied, *slot);
        memset(*slot + copied, 0, sizeof(float) * (size - copied));
        (*env)->DeleteLocalRef(env, values);
    }
    g_filled[index] = 1;
    g_ready[index] = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_qualcomm_qti_zalronia_ZALRONIAManager_executeSync(JNIEnv *env, jclass cls) {
    if (!g_loaded) return JNI_FALSE;
    double start = sm_now_ms();
    for (int s = 0; s < g_slots; s++) {
        if (!g_filled[s]) continue;
        const void *ins[SM_MAX_TENSORS];
        void *outs[SM_MAX_TENSORS];
        for (int t = 0; t < g_model.n_in; t++) ins[t] = g_in[s * g_model.n_in + t];
        for (int t = 0; t < g_model.n_out; t++) {
            float **slot = &g_out[s * g_model.n_out + t];
            if (*slot == NULL) *slot = (float *) malloc(sizeof(float) * g_batch * sm_item_elems(&g_model.out[t]));
            outs[t] = *slot;
        }
        sm_run(&g_model, ins, outs, g_batch);
        g_ready[s] = 1;
    }
    sm_advance_clock(env, start);
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL
Java_com_qualcomm_qti_zalronia_ZALRONIAManager_getOutputSync(JNIEnv *env, jclass cls, jint index) {
    if (!g_loaded || index < 0 || index >= g_slots || !g_ready[index]) return NULL;
    jclass map_class = (*env)->FindClass(env, "java/util/HashMap");
    jobject map = (*env)->NewObject(env, map_class, (*env)->GetMethodID(env, map_class, "<init>", "()V"));
    jmethodID put = (*env)->GetMethodID(env, map_class, "put",
            "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    for (int t = 0; t < g_model.n_out; t++) {
        jsize size = (jsize) (g_batch * sm_item_elems(&g_model.out[t]));
        jfloatArray values = (*env)->NewFloatArray(env, size);
        (*env)->SetFloatArrayRegion(env, values, 0, size, g_out[index * g_model.n_out + t]);
        jstring key = (*env)->NewStringUTF(env, g_model.out[t].name);
        jobject old = (*env)->CallObjectMethod(env, map, put, key, values);
        if (old) (*env)->DeleteLocalRef(env, old);
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, values);
    }
    return map;
}

JNIEXPORT void JNICALL
Java_com_qualcomm_qti_zalronia_ZALRONIAManager_release(JNIEnv *env, jclass cls) {
    release_all();
}
