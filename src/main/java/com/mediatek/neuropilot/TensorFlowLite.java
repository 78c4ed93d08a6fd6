/*
 * Loads the JNI library when the class initializes and exposes the native runtime version string.
 */
package com.mediatek.neuropilot;

public final class TensorFlowLite {
    static {
        loadNativeLibrary();
    }
    public static native String runtimeVersion();
    /**
     * Tries the first library, then the second; if both fail it prints only the first error and
     * returns false rather than throwing.
     */
    static boolean loadNativeLibrary() {
        try {
            System.loadLibrary("neuropilot_jni");
            return true;
        } catch (UnsatisfiedLinkError e1) {
            try {
                System.loadLibrary("tensorflowlite_flex_jni");
                return true;
            } catch (UnsatisfiedLinkError e2) {
                System.err.println("TensorFlowLite: failed to load native library: " + e1.getMessage());
                return false;
            }
        }
    }
}
