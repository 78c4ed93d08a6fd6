/*
 * Stand-in, written for this project, for libmtk_nn, the MediaTek NeuroPilot runtime library of
 * MtkImageClassifier: a model file is loaded into a group slot, an image comes as a direct buffer
 * of S x S x 3 bytes, and the answer is one byte per output (a quantised score: 128 + 4 x score,
 * clamped to 0..255), scored from the image by the shared stand-in model in classify_standin.h.
 * It is not MediaTek's code.
 */
#include <jni.h>
#include "classify_standin.h"

#define GROUPS 16

static int group_outputs[GROUPS], group_offset[GROUPS];

JNIEXPORT jstring JNICALL
Java_com_talrobex_dorvizo_ai_classifier_MtkImageClassifier_getVersion(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, "stand-in mtk_nn 1.0");
}

/* 0 when the model is loaded into the group, -1 otherwise. */
JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_classifier_MtkImageClassifier_initModel(
        JNIEnv *env, jobject self, jstring model_path, jint group) {
    const char *path = (*env)->GetStringUTFChars(env, model_path, NULL);
    int status = -1;
    if (group >= 0 && group < GROUPS) {
        status = cs_read_model(path, &group_outputs[group], &group_offset[group]);
        if (status != 0) group_outputs[group] = 0;
    }
    (*env)->ReleaseStringUTFChars(env, model_path, path);
    return status;
}

/* One byte per output, or null without a loaded model or a usable buffer. */
JNIEXPORT jbyteArray JNICALL
Java_com_talrobex_dorvizo_ai_classifier_MtkImageClassifier_inferenceImage(
        JNIEnv *env, jobject self, jobject buffer, jint group) {
    const unsigned char *bytes = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    jlong capacity = buffer ? (*env)->GetDirectBufferCapacity(env, buffer) : 0;
    int size = (int) sqrt((double) capacity / 3), outputs, i;
    float *image, *scores;
    jbyte *quantised;
    jbyteArray result;
    if (group < 0 || group >= GROUPS || group_outputs[group] <= 0 || !bytes || size <= 0) return NULL;
    outputs = group_outputs[group];
    image = malloc(sizeof(float) * size * size * 3);
    scores = malloc(sizeof(float) * outputs);
    quantised = malloc(outputs);
    for (i = 0; i < size * size * 3; i++) image[i] = bytes[i];
    cs_scores(image, size, outputs, group_offset[group], scores);
    for (i = 0; i < outputs; i++) {
        float q = 128 + 4 * scores[i];
        quantised[i] = (jbyte) (unsigned char) (q < 0 ? 0 : q > 255 ? 255 : lrintf(q));
    }
    result = (*env)->NewByteArray(env, outputs);
    (*env)->SetByteArrayRegion(env, result, 0, outputs, quantised);
    free(image);
    free(scores);
    free(quantised);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_classifier_MtkImageClassifier_releaseModel(JNIEnv *env, jobject self, jint group) {
    if (group < 0 || group >= GROUPS || group_outputs[group] <= 0) return -1;
    group_outputs[group] = 0;
    return 0;
}
