/*
 * Stand-in for TensorFlow Lite's GPU delegate (org.tensorflow:tensorflow-lite-gpu), whose native code runs only on Android
 * devices. It has no GPU behind it: an Interpreter given it runs the model on the CPU.
 */
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {
    public GpuDelegate() {
    }

    @Override
    public long getNativeHandle() {
        return 0L;
    }
}
