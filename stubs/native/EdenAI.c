/*
 * Stand-in for the device runtime libEdenAI.so (Samsung Eden on Exynos 8825), which this machine
 * does not have. It implements the native methods of com.talrobex.dorvizo.ai.model.EdenBridge that
 * the benchmark tasks call, on stand-in models (.nnc, format: stub_model.h; buffers: eden_stub.h),
 * and computes every output from the input it was given.
 */
#include "eden_stub.h"
#include "samsungbridge_jni.h"

JNIEXPORT jboolean JNICALL
Java_com_talrobex_dorvizo_ai_model_EdenBridge_initialize(JNIEnv *env, jobject thiz) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_talrobex_dorvizo_ai_model_EdenBridge_openModelFromMemory(JNIEnv *env, jobject thiz, jbyteArray model,
                                                                 jint mode, jint batch) {
    return eden_open(env, model, batch);
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_model_EdenBridge_getInputSize(JNIEnv *env, jobject thiz) {
    return eden_input_size();
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_model_EdenBridge_getOutputSize(JNIEnv *env, jobject thiz) {
    return eden_output_size();
}

JNIEXPORT jboolean JNICALL
Java_com_talrobex_dorvizo_ai_model_EdenBridge_executeModelBatchGreedy(JNIEnv *env, jobject thiz, jbyteArray input,
                                                                     jbyteArray output, jint input_size,
                                                                     jint output_size, jint batch) {
    if (input == NULL || output == NULL) return JNI_FALSE;
    if ((*env)->GetArrayLength(env, input) < input_size || (*env)->GetArrayLength(env, output) < output_size) {
        return JNI_FALSE;
    }
    char *in = (char *) malloc((size_t) input_size);
    char *out = (char *) calloc((size_t) output_size, 1);
    (*env)->GetByteArrayRegion(env, input, 0, input_size, (jbyte *) in);
    jboolean ok = eden_execute(env, in, input_size, out, output_size, batch);
    if (ok) (*env)->SetByteArrayRegion(env, output, 0, output_size, (const jbyte *) out);
    free(out);
    free(in);
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_talrobex_dorvizo_ai_model_EdenBridge_closeModel(JNIEnv *env, jobject thiz) {
    jboolean was_open = g_open ? JNI_TRUE : JNI_FALSE;
    g_open = 0;
    return was_open;
}

JNIEXPORT jboolean JNICALL
Java_com_talrobex_dorvizo_ai_model_EdenBridge_shutdown(JNIEnv *env, jobject thiz) {
    g_open = 0;
    return JNI_TRUE;
}
