/*
 * Stand-in, written for this project, for libclassifier, the Huawei Kirin (HiAI) runtime library
 * of KirinImageClassifier: the synchronous calls load a model file and its label file, read a BMP
 * image and return the top five labels, scored from the image by the shared stand-in model in
 * classify_standin.h. It is not Huawei's code.
 */
#include <jni.h>
#include "classify_standin.h"

static int input_size = 224;
static float mean_r, mean_g, mean_b, scale = 1;
static int outputs, offset, label_count;
static char **labels;
static float *image;

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_classifier_KirinImageClassifier_initModelParaNative(
        JNIEnv *env, jobject self, jstring name, jint size, jfloat r, jfloat g, jfloat b, jfloat s) {
    input_size = size > 0 ? size : 224;
    mean_r = r;
    mean_g = g;
    mean_b = b;
    scale = s;
    return 0;
}

/* 2 when the model and its labels are loaded, -1 otherwise. */
JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_classifier_KirinImageClassifier_startModelnative(
        JNIEnv *env, jobject self, jstring name, jstring model_path, jstring synset_path) {
    const char *model = (*env)->GetStringUTFChars(env, model_path, NULL);
    const char *synset = (*env)->GetStringUTFChars(env, synset_path, NULL);
    size_t length = 0;
    char *text = cs_read_file(synset, &length);
    int status = -1;
    if (text && cs_read_model(model, &outputs, &offset) == 0) {
        cs_free_lines(labels, label_count);
        labels = cs_lines(text, length, &label_count);
        status = label_count >= outputs ? 2 : -1;
    }
    free(text);
    (*env)->ReleaseStringUTFChars(env, model_path, model);
    (*env)->ReleaseStringUTFChars(env, synset_path, synset);
    return status;
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_classifier_KirinImageClassifier_readImgNative(
        JNIEnv *env, jobject self, jstring file_name) {
    const char *path = (*env)->GetStringUTFChars(env, file_name, NULL);
    unsigned char *rgb = NULL;
    int w, h, status = -1;
    if (cs_read_bmp(path, &w, &h, &rgb) == 0) {
        free(image);
        image = cs_normalise(rgb, w, h, input_size, mean_r, mean_g, mean_b, scale);
        status = image ? 0 : -1;
        free(rgb);
    }
    (*env)->ReleaseStringUTFChars(env, file_name, path);
    return status;
}

/* The top five labels, each followed by a newline; "" without a model or an image. */
JNIEXPORT jstring JNICALL
Java_com_talrobex_dorvizo_ai_classifier_KirinImageClassifier_runModelnative(JNIEnv *env, jobject self) {
    char result[4096] = "";
    int top[5], n, i;
    float *scores;
    if (!image || !labels || outputs <= 0) return (*env)->NewStringUTF(env, "");
    scores = malloc(sizeof(float) * outputs);
    cs_scores(image, input_size, outputs, offset, scores);
    n = cs_top(scores, outputs, 5, top);
    for (i = 0; i < n; i++) {
        strncat(result, labels[top[i]], sizeof result - strlen(result) - 2);
        strcat(result, "\n");
    }
    free(scores);
    return (*env)->NewStringUTF(env, result);
}

/* 4 when the model is unloaded. */
JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_classifier_KirinImageClassifier_stopModelnative(JNIEnv *env, jobject self) {
    cs_free_lines(labels, label_count);
    labels = NULL;
    label_count = 0;
    outputs = 0;
    free(image);
    image = NULL;
    return 4;
}
