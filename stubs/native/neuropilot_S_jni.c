/*
 * Stand-in, not MediaTek code: the neuropilot_S runtime's native side for the in-tree
 * com.mediatek.neuropilot_S.neuron.NeuronDelegate and nnapi.NnApiDelegate (loaded by the stand-in
 * com.mediatek.neuropilot_S.TensorFlowLite.init()). createDelegate keeps the options it is given in a
 * delegate record and returns the record's address as the handle; deleteDelegate frees it. The models
 * themselves run in the Java stand-in (com.mediatek.neuropilot_S.c_2), which refuses a 0 handle.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char kind[8];          /* "neuron" or "nnapi" */
    int version, thread_count, priority, device_index, max_partitions;
    jboolean fallback, allow_fp16, use_nchw, enable_cache, use_nnapi, verbose;
    jlong memory_limit, buffer_limit, cache_limit;
    char *model_path, *cache_dir, *temp_dir, *cache_prefix, *accelerator;
} delegate_t;

static char *copy_string(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    if (utf == NULL) return NULL;
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

static void free_delegate(jlong handle) {
    delegate_t *d = (delegate_t *) (intptr_t) handle;
    if (d == NULL) return;
    free(d->model_path);
    free(d->cache_dir);
    free(d->temp_dir);
    free(d->cache_prefix);
    free(d->accelerator);
    free(d);
}

JNIEXPORT jlong JNICALL Java_com_mediatek_neuropilot_1S_neuron_NeuronDelegate_createDelegate(
        JNIEnv *env, jclass clazz, jint version, jstring modelPath, jstring cacheDir, jstring tempDir,
        jint threadCount, jboolean fallbackEnabled, jint priority, jboolean allowFp16, jboolean useNchw,
        jboolean enableCache, jint deviceIndex, jint memoryLimit, jstring cachePrefix, jboolean useNnapi,
        jboolean verbose) {
    delegate_t *d = calloc(1, sizeof(delegate_t));
    if (d == NULL) return 0;
    strcpy(d->kind, "neuron");
    d->version = version;
    d->model_path = copy_string(env, modelPath);
    d->cache_dir = copy_string(env, cacheDir);
    d->temp_dir = copy_string(env, tempDir);
    d->thread_count = threadCount;
    d->fallback = fallbackEnabled;
    d->priority = priority;
    d->allow_fp16 = allowFp16;
    d->use_nchw = useNchw;
    d->enable_cache = enableCache;
    d->device_index = deviceIndex;
    d->memory_limit = memoryLimit;
    d->cache_prefix = copy_string(env, cachePrefix);
    d->use_nnapi = useNnapi;
    d->verbose = verbose;
    return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL Java_com_mediatek_neuropilot_1S_neuron_NeuronDelegate_deleteDelegate(
        JNIEnv *env, jclass clazz, jlong handle) {
    free_delegate(handle);
}

JNIEXPORT jlong JNICALL Java_com_mediatek_neuropilot_1S_nnapi_NnApiDelegate_createDelegate(
        JNIEnv *env, jclass clazz, jint deviceIndex, jstring acceleratorName, jstring cacheDir,
        jstring tempDir, jint maxThreads, jboolean allowFp16, jboolean noUseNnapi, jboolean useNchw,
        jint maxPartitions, jlong memoryLimit, jlong bufferLimit, jlong cacheLimit) {
    delegate_t *d = calloc(1, sizeof(delegate_t));
    if (d == NULL) return 0;
    strcpy(d->kind, "nnapi");
    d->device_index = deviceIndex;
    d->accelerator = copy_string(env, acceleratorName);
    d->cache_dir = copy_string(env, cacheDir);
    d->temp_dir = copy_string(env, tempDir);
    d->thread_count = maxThreads;
    d->allow_fp16 = allowFp16;
    d->use_nnapi = !noUseNnapi;
    d->use_nchw = useNchw;
    d->max_partitions = maxPartitions;
    d->memory_limit = memoryLimit;
    d->buffer_limit = bufferLimit;
    d->cache_limit = cacheLimit;
    return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL Java_com_mediatek_neuropilot_1S_nnapi_NnApiDelegate_deleteDelegate(
        JNIEnv *env, jclass clazz, jlong handle) {
    free_delegate(handle);
}
