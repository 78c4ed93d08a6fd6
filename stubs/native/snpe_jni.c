/*
 * Stand-in, written for this project: libsnpe_jni, Qualcomm SNPE's JNI library. Every class that
 * loads "snpe_jni" finds its natives here: QualImageClassifier's are in qualimage_jni.h, and
 * QualBridge's in qualbridge_jni.h.
 */
#include "qualimage_jni.h"
#include "qualbridge_jni.h"
