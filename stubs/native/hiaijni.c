/*
 * Stand-in for the device runtime libhiaijni.so (Huawei HiAI on Kirin), which this machine does
 * not have. It implements the native methods of com.talrobex.dorvizo.ai.model.HiaiBridge that the
 * benchmark tasks call, on stand-in offline models (.om, format: stub_model.h), and computes every
 * output from the input it was given.
 *
 * modelCompatibilityProcessFromFileV2(path) accepts a file that reads as a stand-in model and
 * refuses any other. loadModelSync / loadModelSyncEvrerex load modelSaveDir + offlineModel for each
 * ModelInfo, fill its input_N/C/H/W (first input), output_N/C/H/W (first output), input_Number /
 * output_Number (how many inputs / outputs), offlineModelVersion and framework, and return the
 * ModelInfos that loaded. runModelSync[Evrerex](info, buffers) runs the model loaded under
 * info.offlineModelName: buffers[t] holds input t's N items as raw bytes in the model's dtype;
 * it returns one array per output (float[] / long[] for Evrerex) of N items, or null when a
 * buffer has the wrong size. getTimeUseSync[Evrerex]() is the last run's time in whole
 * milliseconds, rounded up.
 */
#include <jni.h>
#include <time.h>

#include "stub_model.h"

#define MAX_MODELS 4

typedef struct {
    char name[128];
    sm_model model;
} hiai_model;

typedef struct {
    hiai_model models[MAX_MODELS];
    int count;
    jlong time_use;
} hiai_session;

static hiai_session g_sync;
static hiai_session g_evrerex;

static char *string_field(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jstring value = (jstring) (*env)->GetObjectField(env, obj,
            (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"));
    if (value == NULL) return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static void set_int(JNIEnv *env, jobject obj, const char *name, int value) {
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"), value);
}

static void set_string(JNIEnv *env, jobject obj, const char *name, const char *value) {
    jstring s = (*env)->NewStringUTF(env, value);
    (*env)->SetObjectField(env, obj,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;"), s);
    (*env)->DeleteLocalRef(env, s);
}

static void fill_info(JNIEnv *env, jobject info, const sm_model *m) {
    int c, h, w;
    sm_geometry(&m->in[0], &c, &h, &w);
    set_int(env, info, "input_N", m->in[0].dims[0]);
    set_int(env, info, "input_C", c);
    set_int(env, info, "input_H", h);
    set_int(env, info, "input_W", w);
    set_int(env, info, "input_Number", m->n_in);
    sm_geometry(&m->out[0], &c, &h, &w);
    set_int(env, info, "output_N", m->out[0].dims[0]);
    set_int(env, info, "output_C", c);
    set_int(env, info, "output_H", h);
    set_int(env, info, "output_W", w);
    set_int(env, info, "output_Number", m->n_out);
    set_string(env, info, "offlineModelVersion", m->version);
    set_string(env, info, "framework", m->framework);
}

static jobject load_models(JNIEnv *env, jobject infos, hiai_session *session) {
    jclass list_class = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID size = (*env)->GetMethodID(env, list_class, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, list_class, "get", "(I)Ljava/lang/Object;");
    jmethodID add = (*env)->GetMethodID(env, list_class, "add", "(Ljava/lang/Object;)Z");
    jobject loaded = (*env)->NewObject(env, list_class, (*env)->GetMethodID(env, list_class, "<init>", "()V"));
    jint count = infos ? (*env)->CallIntMethod(env, infos, size) : 0;
    for (jint i = 0; i < count; i++) {
        jobject info = (*env)->CallObjectMethod(env, infos, get, i);
        char *dir = string_field(env, info, "modelSaveDir");
        char *file = string_field(env, info, "offlineModel");
        char *name = string_field(env, info, "offlineModelName");
        char *path = (char *) malloc(strlen(dir) + strlen(file) + 1);
        strcpy(path, dir);
        strcat(path, file);
        sm_model model;
        if (sm_load_file(path, &model) == 0) {
            int slot = 0;
            while (slot < session->count && strcmp(session->models[slot].name, name) != 0) slot++;
            if (slot < MAX_MODELS) {
                if (slot == session->count) session->count++;
                snprintf(session->models[slot].name, sizeof(session->models[slot].name), "%s", name);
                session->models[slot].model = model;
                fill_info(env, info, &model);
                (*env)->CallBooleanMethod(env, loaded, add, info);
            }
        }
        free(path);
        free(name);
        free(file);
        free(dir);
        (*env)->DeleteLocalRef(env, info);
    }
    return loaded;
}

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

/* Runs the model; returns malloc'ed outputs in outs (caller frees) or 0 when the input is wrong. */
static const sm_model *run_model(JNIEnv *env, jobject info, jobject buffers, hiai_session *session,
                                 void **outs) {
    char *name = string_field(env, info, "offlineModelName");
    const sm_model *m = NULL;
    for (int i = 0; i < session->count; i++) {
        if (strcmp(session->models[i].name, name) == 0) m = &session->models[i].model;
    }
    free(name);
    if (m == NULL || buffers == NULL) return NULL;
    jclass list_class = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID size = (*env)->GetMethodID(env, list_class, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, list_class, "get", "(I)Ljava/lang/Object;");
    if ((*env)->CallIntMethod(env, buffers, size) < m->n_in) return NULL;
    int batch = m->in[0].dims[0];
    void *ins[SM_MAX_TENSORS] = {0};
    int ok = 1;
    for (int t = 0; t < m->n_in; t++) {
        jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, buffers, get, t);
        long expected = batch * sm_item_bytes(&m->in[t]);
        if (bytes == NULL || (*env)->GetArrayLength(env, bytes) != expected) {
            ok = 0;
        } else {
            ins[t] = malloc((size_t) expected);
            (*env)->GetByteArrayRegion(env, bytes, 0, (jsize) expected, (jbyte *) ins[t]);
        }
        if (bytes) (*env)->DeleteLocalRef(env, bytes);
    }
    if (ok) {
        for (int t = 0; t < m->n_out; t++) outs[t] = malloc((size_t) (batch * sm_item_bytes(&m->out[t])));
        double start = now_ms();
        sm_run(m, (const void *const *) ins, outs, batch);
        session->time_use = (jlong) ceil(now_ms() - start);
    }
    for (int t = 0; t < m->n_in; t++) free(ins[t]);
    return ok ? m : NULL;
}

static jobject run_to_list(JNIEnv *env, jobject info, jobject buffers, hiai_session *session, int as_long) {
    void *outs[SM_MAX_TENSORS] = {0};
    const sm_model *m = run_model(env, info, buffers, session, outs);
    if (m == NULL) return NULL;
    jclass list_class = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID add = (*env)->GetMethodID(env, list_class, "add", "(Ljava/lang/Object;)Z");
    jobject list = (*env)->NewObject(env, list_class, (*env)->GetMethodID(env, list_class, "<init>", "()V"));
    int batch = m->in[0].dims[0];
    for (int t = 0; t < m->n_out; t++) {
        long n = batch * sm_item_elems(&m->out[t]);
        jarray array;
        if (as_long) {
            jlong *values = (jlong *) malloc(sizeof(jlong) * n);
            for (long i = 0; i < n; i++) values[i] = (jlong) llround(sm_get(outs[t], m->out[t].dtype, i));
            array = (*env)->NewLongArray(env, (jsize) n);
            (*env)->SetLongArrayRegion(env, (jlongArray) array, 0, (jsize) n, values);
            free(values);
        } else {
            jfloat *values = (jfloat *) malloc(sizeof(jfloat) * n);
            for (long i = 0; i < n; i++) values[i] = (jfloat) sm_get(outs[t], m->out[t].dtype, i);
            array = (*env)->NewFloatArray(env, (jsize) n);
            (*env)->SetFloatArrayRegion(env, (jfloatArray) array, 0, (jsize) n, values);
            free(values);
        }
        (*env)->CallBooleanMethod(env, list, add, array);
        (*env)->DeleteLocalRef(env, array);
        free(outs[t]);
    }
    return list;
}

JNIEXPORT jboolean JNICALL
Java_com_talrobex_dorvizo_ai_model_HiaiBridge_modelCompatibilityProcessFromFileV2(JNIEnv *env, jobject thiz,
                                                                                 jstring path) {
    if (path == NULL) return JNI_FALSE;
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    sm_model model;
    int ret = sm_load_file(chars, &model);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return ret == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobject JNICALL
Java_com_talrobex_dorvizo_ai_model_HiaiBridge_loadModelSync(JNIEnv *env, jobject thiz, jobject infos,
                                                           jobject context) {
    return load_models(env, infos, &g_sync);
}

JNIEXPORT jobject JNICALL
Java_com_talrobex_dorvizo_ai_model_HiaiBridge_runModelSync(JNIEnv *env, jobject thiz, jobject info,
                                                          jobject buffers) {
    return run_to_list(env, info, buffers, &g_sync, 0);
}

JNIEXPORT void JNICALL
Java_com_talrobex_dorvizo_ai_model_HiaiBridge_syncRelease(JNIEnv *env, jobject thiz) {
    g_sync.count = 0;
}

JNIEXPORT jlong JNICALL
Java_com_talrobex_dorvizo_ai_model_HiaiBridge_getTimeUseSync(JNIEnv *env, jobject thiz) {
    return g_sync.time_use;
}

JNIEXPORT jobject JNICALL
Java_com_talrobex_dorvizo_ai_model_HiaiBridge_loadModelSyncEvrerex(JNIEnv *env, jobject thiz, jobject infos,
                                                                  jobject context) {
    return load_models(env, infos, &g_evrerex);
}

JNIEXPORT jobject JNICALL
Java_com_talrobex_dorvizo_ai_model_HiaiBridge_runModelSyncEvrerex(JNIEnv *env, jobject thiz, jobject info,
                                                                 jobject buffers) {
    return run_to_list(env, info, buffers, &g_evrerex, 1);
}

JNIEXPORT void JNICALL
Java_com_talrobex_dorvizo_ai_model_HiaiBridge_syncReleaseEvrerex(JNIEnv *env, jobject thiz) {
    g_evrerex.count = 0;
}

JNIEXPORT jlong JNICALL
Java_com_talrobex_dorvizo_ai_model_HiaiBridge_getTimeUseSyncEvrerex(JNIEnv *env, jobject thiz) {
    return g_evrerex.time_use;
}
