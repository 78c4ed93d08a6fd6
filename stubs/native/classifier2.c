/*
 * Stand-in, written for this project, for libclassifier2, the Huawei Kirin 980 (HiAI) asynchronous
 * runtime library of KirinImageAsyncClassifier: the model is loaded from its file with the label
 * file's bytes, a BMP image is read, and the results reach the registered ImageClassifierInterface
 * (onLoadModelDone, onRunModelDone with the top five labels, onUnloadModelDone, onError). This
 * stand-in calls the listener on the calling thread before returning. Scores come from the image
 * through the shared stand-in model in classify_standin.h. It is not Huawei's code.
 */
#include <jni.h>
#include "classify_standin.h"

static jobject listener;
static int input_size = 224;
static float mean_r, mean_g, mean_b, scale = 1;
static int outputs, offset, label_count;
static char **labels;
static float *image;

static void call_int(JNIEnv *env, const char *method, int value) {
    jclass type;
    jmethodID id;
    if (!listener) return;
    type = (*env)->GetObjectClass(env, listener);
    id = (*env)->GetMethodID(env, type, method, "(I)V");
    if (id) (*env)->CallVoidMethod(env, listener, id, value);
}

static void call_error(JNIEnv *env, int status, int event) {
    jclass type;
    jmethodID id;
    if (!listener) return;
    type = (*env)->GetObjectClass(env, listener);
    id = (*env)->GetMethodID(env, type, "onError", "(II)V");
    if (id) (*env)->CallVoidMethod(env, listener, id, status, event);
}

JNIEXPORT void JNICALL
Java_com_talrobex_dorvizo_ai_classifier_KirinImageAsyncClassifier_registerListenerJNINative(
        JNIEnv *env, jobject self, jobject new_listener, jboolean is980) {
    if (listener) (*env)->DeleteGlobalRef(env, listener);
    listener = new_listener ? (*env)->NewGlobalRef(env, new_listener) : NULL;
}

JNIEXPORT void JNICALL
Java_com_talrobex_dorvizo_ai_classifier_KirinImageAsyncClassifier_initModelParaAsyncNative(
        JNIEnv *env, jobject self, jstring name, jint size, jfloat r, jfloat g, jfloat b, jfloat s) {
    input_size = size > 0 ? size : 224;
    mean_r = r;
    mean_g = g;
    mean_b = b;
    scale = s;
}

JNIEXPORT void JNICALL
Java_com_talrobex_dorvizo_ai_classifier_KirinImageAsyncClassifier_startModelFromSdcardAsyncNative(
        JNIEnv *env, jobject self, jstring name, jbyteArray label_bytes, jstring model_path) {
    const char *model = (*env)->GetStringUTFChars(env, model_path, NULL);
    jsize length = label_bytes ? (*env)->GetArrayLength(env, label_bytes) : 0;
    jbyte *bytes = label_bytes ? (*env)->GetByteArrayElements(env, label_bytes, NULL) : NULL;
    int ok = cs_read_model(model, &outputs, &offset) == 0 && bytes != NULL;
    if (ok) {
        cs_free_lines(labels, label_count);
        labels = cs_lines((const char *) bytes, (size_t) length, &label_count);
        ok = label_count >= outputs;
    }
    if (bytes) (*env)->ReleaseByteArrayElements(env, label_bytes, bytes, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, model_path, model);
    if (ok) call_int(env, "onLoadModelDone", 0);
    else call_error(env, -1, 0);
}

JNIEXPORT jboolean JNICALL
Java_com_talrobex_dorvizo_ai_classifier_KirinImageAsyncClassifier_readImgAsyncNative(
        JNIEnv *env, jobject self, jstring file_name, jstring model_name) {
    const char *path = (*env)->GetStringUTFChars(env, file_name, NULL);
    unsigned char *rgb = NULL;
    int w, h;
    jboolean ok = JNI_FALSE;
    if (cs_read_bmp(path, &w, &h, &rgb) == 0) {
        free(image);
        image = cs_normalise(rgb, w, h, input_size, mean_r, mean_g, mean_b, scale);
        ok = image != NULL;
        free(rgb);
    }
    (*env)->ReleaseStringUTFChars(env, file_name, path);
    return ok;
}

/* Starts a run; its labels go to onRunModelDone. 0 when the run could start. */
JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_classifier_KirinImageAsyncClassifier_runModelAsyncNative(
        JNIEnv *env, jobject self, jstring name) {
    int top[5], n, i;
    float *scores;
    jobjectArray result;
    jclass type;
    jmethodID id;
    if (!image || !labels || outputs <= 0) {
        call_error(env, -1, 1);
        return -1;
    }
    scores = malloc(sizeof(float) * outputs);
    cs_scores(image, input_size, outputs, offset, scores);
    n = cs_top(scores, outputs, 5, top);
    free(scores);
    result = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, labels[top[i]]));
    }
    if (listener) {
        type = (*env)->GetObjectClass(env, listener);
        id = (*env)->GetMethodID(env, type, "onRunModelDone", "(I[Ljava/lang/String;)V");
        if (id) (*env)->CallVoidMethod(env, listener, id, 0, result);
    }
    return 0;
}

JNIEXPORT void JNICALL
Java_com_talrobex_dorvizo_ai_classifier_KirinImageAsyncClassifier_stopModelAsyncNative(JNIEnv *env, jobject self) {
    cs_free_lines(labels, label_count);
    labels = NULL;
    label_count = 0;
    outputs = 0;
    free(image);
    image = NULL;
    call_int(env, "onUnloadModelDone", 0);
}
