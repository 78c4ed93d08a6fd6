/*
 * Stand-in for TensorFlow Lite's device runtime (org.tensorflow:tensorflow-lite), whose native code runs only on Android
 * devices. Only what this app and tensorflow-lite-support call is here; see Interpreter for the placeholder models it runs.
 */
package org.tensorflow.lite;

/** Element types of a tensor, with the byte size each element takes. */
public enum DataType {
    FLOAT32(4),
    INT32(4),
    UINT8(1),
    INT64(8),
    STRING(-1),
    BOOL(1),
    INT16(2),
    INT8(1);

    private final int byteSize;

    DataType(int byteSize) {
        this.byteSize = byteSize;
    }

    /** Bytes one element takes; -1 for STRING, which has no fixed size. */
    public int byteSize() {
        return byteSize;
    }
}
