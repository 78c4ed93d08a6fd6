/*
 * Stand-in, not MediaTek code: the neuropilot_S SDK's runtime loader. init() loads the native runtime,
 * here the stand-in library built from stubs/native/neuropilot_S_jni.c (libneuropilot_S_jni.so on
 * java.library.path), which holds NeuronDelegate's and NnApiDelegate's native methods.
 */
package com.mediatek.neuropilot_S;

public final class TensorFlowLite {
    private static volatile boolean loaded;

    private TensorFlowLite() {
    }

    public static void init() {
        if (loaded) return;
        synchronized (TensorFlowLite.class) {
            if (!loaded) {
                System.loadLibrary("neuropilot_S_jni");
                loaded = true;
            }
        }
    }
}
