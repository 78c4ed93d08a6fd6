/*
 * Stand-in, written for this project: QualImageClassifier's part of libsnpe_jni (Qualcomm SNPE's
 * JNI library), included by snpe_jni.c. A .dlc model file is loaded, the input comes as S x S x 3
 * interleaved floats, and the output is one probability per class: the softmax of the scores of
 * the shared stand-in model in classify_standin.h, computed from the input. It is not Qualcomm's
 * code.
 */
#ifndef QUALIMAGE_JNI_H
#define QUALIMAGE_JNI_H

#include <jni.h>
#include "classify_standin.h"

static int qi_outputs, qi_offset, qi_input_length;
static float *qi_input;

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
    int status = cs_read_model(path, &qi_outputs, &qi_offset);
    snprintf(message, sizeof message, "%s %s: %d outputs", status == 0 ? "loaded" : "cannot load", path, qi_outputs);
    (*env)->ReleaseStringUTFChars(env, dlc_path, path);
    if (status != 0) {
        qi_outputs = 0;
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
        return NULL;
    }
    return (*env)->NewStringUTF(env, message);
}

JNIEXPORT jstring JNICALL
Java_com_talrobex_dorvizo_ai_classifier_QualImageClassifier_snpeLoadInput(
        JNIEnv *env, jobject self, jstring input_name, jfloatArray values) {
    jsize length = values ? (*env)->GetArrayLength(env, values) : 0;
    free(qi_input);
    qi_input = malloc(sizeof(float) * (length > 0 ? length : 1));
    qi_input_length = length;
    if (length > 0) (*env)->GetFloatArrayRegion(env, values, 0, length, qi_input);
    return (*env)->NewStringUTF(env, length > 0 ? "ok" : "empty input");
}

/* One probability per output; an empty array without a model or an input. */
JNIEXPORT jfloatArray JNICALL
Java_com_talrobex_dorvizo_ai_classifier_QualImageClassifier_snpeExecute(
        JNIEnv *env, jobject self, jstring output_name) {
    int size = (int) sqrt((double) qi_input_length / 3), i;
    float *scores, max;
    double sum = 0;
    jfloatArray result;
    if (qi_outputs <= 0 || !qi_input || size <= 0) return (*env)->NewFloatArray(env, 0);
    scores = malloc(sizeof(float) * qi_outputs);
    cs_scores(qi_input, size, qi_outputs, qi_offset, scores);
    max = scores[0];
    for (i = 1; i < qi_outputs; i++) if (scores[i] > max) max = scores[i];
    for (i = 0; i < qi_outputs; i++) sum += exp(scores[i] - max);
    for (i = 0; i < qi_outputs; i++) scores[i] = (float) (exp(scores[i] - max) / sum);
    result = (*env)->NewFloatArray(env, qi_outputs);
    (*env)->SetFloatArrayRegion(env, result, 0, qi_outputs, scores);
    free(scores);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_talrobex_dorvizo_ai_classifier_QualImageClassifier_snpeRelease(JNIEnv *env, jobject self) {
    int had = qi_outputs > 0;
    qi_outputs = 0;
    free(qi_input);
    qi_input = NULL;
    qi_input_length = 0;
    return (*env)->NewStringUTF(env, had ? "released" : "nothing loaded");
}

#endif
