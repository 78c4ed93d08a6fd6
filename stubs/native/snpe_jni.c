/*
 * Stand-in, written for this project, for libsnpe_jni, the Qualcomm SNPE runtime library of
 * QualImageClassifier: a .dlc model file is loaded, the input comes as S x S x 3 interleaved
 * floats, and the output is one probability per class (softmax of the scores of the shared
 * stand-in model in classify_standin.h, computed from the input). It is not Qualcomm's code.
 */
#include <jni.h>
#include "classify_standin.h"

static int outputs, offset, input_length;
static float *input;

/* 1: the stand-in runtime is always there once this library is loaded. */
JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_classifier_QualImageClassifier_snpeRuntimeAvailable(
        JNIEnv *env, jclass type, jstring native_library_path) {
    return 1;
}

/* Throws IllegalStateException when the model file cannot be read. */
JNIEXPORT jstring JNICALL
Java_com_talrobex_dorvizo_ai_classifier_QualImageClassifier_snpeLoadModel(
        JNIEnv *env, jobject self, jstring dlc_path) {
    const char *path = (*env)->GetStringUTFChars(env, dlc_path, NULL);
    char message[512];
    int status = cs_read_model(path, &outputs, &offset);
    snprintf(message, sizeof message, "%s %s: %d outputs", status == 0 ? "loaded" : "cannot load", path, outputs);
    (*env)->ReleaseStringUTFChars(env, dlc_path, path);
    if (status != 0) {
        outputs = 0;
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
        return NULL;
    }
    return (*env)->NewStringUTF(env, message);
}

JNIEXPORT jstring JNICALL
Java_com_talrobex_dorvizo_ai_classifier_QualImageClassifier_snpeLoadInput(
        JNIEnv *env, jobject self, jstring input_name, jfloatArray values) {
    jsize length = values ? (*env)->GetArrayLength(env, values) : 0;
    free(input);
    input = malloc(sizeof(float) * (length > 0 ? length : 1));
    input_length = length;
    if (length > 0) (*env)->GetFloatArrayRegion(env, values, 0, length, input);
    return (*env)->NewStringUTF(env, length > 0 ? "ok" : "empty input");
}

/* One probability per output; an empty array without a model or an input. */
JNIEXPORT jfloatArray JNICALL
Java_com_talrobex_dorvizo_ai_classifier_QualImageClassifier_snpeExecute(
        JNIEnv *env, jobject self, jstring output_name) {
    int size = (int) sqrt((double) input_length / 3), i;
    float *scores, max;
    double sum = 0;
    jfloatArray result;
    if (outputs <= 0 || !input || size <= 0) return (*env)->NewFloatArray(env, 0);
    scores = malloc(sizeof(float) * outputs);
    cs_scores(input, size, outputs, offset, scores);
    max = scores[0];
    for (i = 1; i < outputs; i++) if (scores[i] > max) max = scores[i];
    for (i = 0; i < outputs; i++) sum += exp(scores[i] - max);
    for (i = 0; i < outputs; i++) scores[i] = (float) (exp(scores[i] - max) / sum);
    result = (*env)->NewFloatArray(env, outputs);
    (*env)->SetFloatArrayRegion(env, result, 0, outputs, scores);
    free(scores);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_talrobex_dorvizo_ai_classifier_QualImageClassifier_snpeRelease(JNIEnv *env, jobject self) {
    int had = outputs > 0;
    outputs = 0;
    free(input);
    input = NULL;
    input_length = 0;
    return (*env)->NewStringUTF(env, had ? "released" : "nothing loaded");
}
