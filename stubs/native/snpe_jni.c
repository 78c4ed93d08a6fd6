/*
 * Stand-in, written for this project: libsnpe_jni, Qualcomm SNPE's JNI library. Every class that
 * loads "snpe_jni" finds its natives here: QualBridge's are in qualbridge_jni.h.
 */
#include "qualbridge_jni.h"
