/*
 * Stand-in for TensorFlow Lite's device runtime (org.tensorflow:tensorflow-lite), whose native code runs only on Android
 * devices. A tensor of a placeholder model (see Interpreter): its shape and element type.
 */
package org.tensorflow.lite;

public final class Tensor {
    private final int[] shape;
    private final DataType dataType;

    Tensor(int[] shape, DataType dataType) {
        this.shape = shape.clone();
        this.dataType = dataType;
    }

    public int[] shape() {
        return shape.clone();
    }

    public DataType dataType() {
        return dataType;
    }

    int numElements() {
        int n = 1;
        for (int d : shape) {
            n *= d;
        }
        return n;
    }

    int numBytes() {
        return numElements() * dataType.byteSize();
    }
}
