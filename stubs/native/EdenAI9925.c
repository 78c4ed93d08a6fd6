/*
 * Stand-in for the device runtime libEdenAI9925.so (Samsung Eden on Exynos 9925), which this
 * machine does not have. It implements the native methods of
 * com.talrobex.dorvizo.ai.model.Eden9925Bridge that the benchmark tasks call, on stand-in models
 * (.nnc, format: stub_model.h; buffers: eden_stub.h), and computes every output from the input it
 * was given. The output is a direct ByteBuffer.
 */
#include "eden_stub.h"

JNIEXPORT jboolean JNICALL
Java_com_talrobex_dorvizo_ai_model_Eden9925Bridge_initialize(JNIEnv *env, jobject thiz) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_talrobex_dorvizo_ai_model_Eden9925Bridge_openModelFromMemory(JNIEnv *env, jobject thiz,
                                                                     jbyteArray model, jint device,
                                                                     jint batch, jboolean block) {
    return eden_open(env, model, batch);
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_model_Eden9925Bridge_getInputSize(JNIEnv *env, jobject thiz) {
    return eden_input_size();
}

JNIEXPORT jint JNICALL
Java_com_talrobex_dorvizo_ai_model_Eden9925Bridge_getOutputSize(JNIEnv *env, jobject thiz) {
    return eden_output_size();
}

JNIEXPORT jboolean JNICALL
Java_com_talrobex_dorvizo_ai_model_Eden9925Bridge_executeModel(JNIEnv *env, jobject thiz, jbyteArray input,
                                                              jobject output, jint input_size,
                                                              jint output_size, jint batch) {
    if (input == NULL || output == NULL || (*env)->GetArrayLength(env, input) < input_size) return JNI_FALSE;
    char *out = (char *) (*env)->GetDirectBufferAddress(env, output);
    if (out == NULL || (*env)->GetDirectBufferCapacity(env, output) < output_size) return JNI_FALSE;
    char *in = (char *) malloc((size_t) input_size);
    (*env)->GetByteArrayRegion(env, input, 0, input_size, (jbyte *) in);
    jboolean ok = eden_execute(env, in, input_size, out, output_size, batch);
    free(in);
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_talrobex_dorvizo_ai_model_Eden9925Bridge_closeModel(JNIEnv *env, jobject thiz, jboolean block) {
    jboolean was_open = g_open ? JNI_TRUE : JNI_FALSE;
    g_open = 0;
    return was_open;
}

JNIEXPORT jboolean JNICALL
Java_com_talrobex_dorvizo_ai_model_Eden9925Bridge_shutdown(JNIEnv *env, jobject thiz) {
    g_open = 0;
    return JNI_TRUE;
}
