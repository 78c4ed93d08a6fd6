/*
 * Stand-in for TensorFlow Lite's device runtime (org.tensorflow:tensorflow-lite), whose native code runs only on Android
 * devices. A hardware delegate; the stand-in Interpreter runs every model on the CPU whatever delegate it is given.
 */
package org.tensorflow.lite;

public interface Delegate extends AutoCloseable {
    long getNativeHandle();

    @Override
    default void close() {
    }
}
