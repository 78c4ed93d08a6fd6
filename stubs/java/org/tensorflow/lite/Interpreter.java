/*
 * Stand-in for TensorFlow Lite's device runtime (org.tensorflow:tensorflow-lite): its native interpreter runs only on
 * Android devices. This Interpreter runs placeholder model files instead (format in PlaceholderModel) and computes every
 * output from the input it is given. Each run moves android.os.SystemClock on by the time the computation took, so the
 * app's timings (SystemClock.uptimeMillis, which Robolectric's clock only moves when told) measure the real work.
 */
package org.tensorflow.lite;

import android.os.SystemClock;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Each run copies every input into a double array, using the matching input tensor's type and
 * element count. It hands these to PlaceholderModel.compute and writes each requested output index
 * back into the caller's buffer or array. A wrong input count, output index or size fails with
 * IllegalArgumentException. close and setCancelled only set flags that later calls check, so a
 * closed interpreter rejects runs and tensor lookups.
 */
public final class Interpreter implements AutoCloseable {

    public static class Options {
        int numThreads = -1;
        boolean useNNAPI;
        boolean cancellable;
        final List<Delegate> delegates = new ArrayList<>();

        public Options() {
        }

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }

        public Options setUseNNAPI(boolean useNNAPI) {
            this.useNNAPI = useNNAPI;
            return this;
        }

        public Options setCancellable(boolean allow) {
            this.cancellable = allow;
            return this;
        }

        public Options addDelegate(Delegate delegate) {
            delegates.add(delegate);
            return this;
        }
    }

    private final PlaceholderModel model;
    private final boolean cancellable;
    private volatile boolean cancelled;
    private volatile boolean closed;

    public Interpreter(File modelFile) {
        this(modelFile, null);
    }

    /**
     * Only the cancellable option is read. The thread count, the NNAPI flag and any delegates are
     * kept in Options but never used, unlike TensorFlow Lite, which applies them when it builds
     * the interpreter.
     */
    public Interpreter(File modelFile, Options options) {
        model = PlaceholderModel.read(modelFile);
        cancellable = options != null && options.cancellable;
    }

    public void run(Object input, Object output) {
        runForMultipleInputsOutputs(new Object[] {input}, Collections.singletonMap(0, output));
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        checkNotClosed();
        if (inputs == null || inputs.length != model.inputs.length) {
            throw new IllegalArgumentException("Expected " + model.inputs.length + " inputs, got "
                    + (inputs == null ? 0 : inputs.length));
        }
        if (outputs == null || outputs.isEmpty()) {
            throw new IllegalArgumentException("Input error: Outputs should not be null or empty.");
        }
        double[][] values = new double[inputs.length][];
        for (int i = 0; i < inputs.length; i++) {
            values[i] = read(inputs[i], model.inputs[i]);
        }
        if (cancelled) {
            throw new IllegalStateException("Internal error: Failed to run on the given Interpreter: Client requested cancel during Invoke()");
        }
        long start = System.nanoTime();
        double[][] results = model.compute(values);
        long elapsedNanos = System.nanoTime() - start;
        for (Map.Entry<Integer, Object> entry : outputs.entrySet()) {
            int index = entry.getKey();
            if (index < 0 || index >= model.outputs.length) {
                throw new IllegalArgumentException("Invalid output Tensor index: " + index);
            }
            write(results[index], model.outputs[index], entry.getValue());
        }
        SystemClock.sleep(Math.max(1L, (elapsedNanos + 999_999L) / 1_000_000L));
    }

    public Tensor getInputTensor(int inputIndex) {
        checkNotClosed();
        if (inputIndex < 0 || inputIndex >= model.inputs.length) {
            throw new IllegalArgumentException("Invalid input Tensor index: " + inputIndex);
        }
        return model.inputs[inputIndex];
    }

    public Tensor getOutputTensor(int outputIndex) {
        checkNotClosed();
        if (outputIndex < 0 || outputIndex >= model.outputs.length) {
            throw new IllegalArgumentException("Invalid output Tensor index: " + outputIndex);
        }
        return model.outputs[outputIndex];
    }

    public void setCancelled(boolean cancelled) {
        if (!cancellable) {
            throw new IllegalStateException("Cannot cancel the inference. Have you called Interpreter.Options.setCancellable?");
        }
        this.cancelled = cancelled;
    }

    @Override
    public void close() {
        // Only marks the interpreter closed; unlike TensorFlow Lite, no native resources are
        // released here, and any delegates are not touched.
        closed = true;
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
    }

    /** A tensor's values from a ByteBuffer (raw bytes, native order, as the runtime copies them) or a Java array. */
    private static double[] read(Object src, Tensor tensor) {
        int n = tensor.numElements();
        double[] values = new double[n];
        if (src instanceof ByteBuffer) {
            ByteBuffer source = (ByteBuffer) src;
            // the runtime takes a direct buffer in native order from its first byte, any other from its position
            int start = source.isDirect() && source.order() == ByteOrder.nativeOrder() ? 0 : source.position();
            ByteBuffer bytes = source.duplicate().order(ByteOrder.nativeOrder());
            if (bytes.limit() - start < tensor.numBytes()) {
                throw new IllegalArgumentException("Cannot copy to a TensorFlowLite tensor with " + tensor.numBytes()
                        + " bytes from a Java Buffer with " + (bytes.limit() - start) + " bytes.");
            }
            int size = tensor.dataType().byteSize();
            for (int i = 0; i < n; i++) {
                int at = start + i * size;
                switch (tensor.dataType()) {
                    case FLOAT32: values[i] = bytes.getFloat(at); break;
                    case INT32: values[i] = bytes.getInt(at); break;
                    case INT64: values[i] = bytes.getLong(at); break;
                    case INT16: values[i] = bytes.getShort(at); break;
                    case UINT8: values[i] = bytes.get(at) & 0xff; break;
                    default: values[i] = bytes.get(at); break;
                }
            }
            return values;
        }
        if (src == null || !src.getClass().isArray()) {
            throw new IllegalArgumentException("DataType error: cannot resolve DataType of " + (src == null ? "null" : src.getClass().getName()));
        }
        List<Double> flat = new ArrayList<>(n);
        flatten(src, flat, tensor.dataType() == DataType.UINT8);
        if (flat.size() != n) {
            throw new IllegalArgumentException("Cannot copy to a TensorFlowLite tensor with " + n
                    + " elements from a Java array with " + flat.size() + " elements.");
        }
        for (int i = 0; i < n; i++) {
            values[i] = flat.get(i);
        }
        return values;
    }

    private static void flatten(Object array, List<Double> out, boolean unsignedBytes) {
        int length = Array.getLength(array);
        for (int i = 0; i < length; i++) {
            Object element = Array.get(array, i);
            if (element != null && element.getClass().isArray()) {
                flatten(element, out, unsignedBytes);
            } else if (element instanceof Byte) {
                out.add((double) (unsignedBytes ? ((Byte) element) & 0xff : (Byte) element));
            } else if (element instanceof Boolean) {
                out.add((Boolean) element ? 1.0 : 0.0);
            } else {
                out.add(((Number) element).doubleValue());
            }
        }
    }

    /** Writes values the way the runtime copies an output: raw native-order bytes put at a buffer's position, or into an array. */
    private static void write(double[] values, Tensor tensor, Object dst) {
        if (dst instanceof ByteBuffer) {
            ByteBuffer target = (ByteBuffer) dst;
            if (target.remaining() < tensor.numBytes()) {
                throw new IllegalArgumentException("Cannot copy from a TensorFlowLite tensor with " + tensor.numBytes()
                        + " bytes to a Java Buffer with " + target.remaining() + " bytes.");
            }
            ByteBuffer bytes = ByteBuffer.allocate(tensor.numBytes()).order(ByteOrder.nativeOrder());
            for (double v : values) {
                switch (tensor.dataType()) {
                    case FLOAT32: bytes.putFloat((float) v); break;
                    case INT32: bytes.putInt((int) Math.round(v)); break;
                    case INT64: bytes.putLong(Math.round(v)); break;
                    case INT16: bytes.putShort((short) Math.round(v)); break;
                    case UINT8: bytes.put((byte) Math.max(0, Math.min(255, Math.round(v)))); break;
                    default: bytes.put((byte) Math.max(-128, Math.min(127, Math.round(v)))); break;
                }
            }
            bytes.flip();
            target.put(bytes);
            return;
        }
        if (dst == null || !dst.getClass().isArray()) {
            throw new IllegalArgumentException("DataType error: cannot resolve DataType of " + (dst == null ? "null" : dst.getClass().getName()));
        }
        int[] next = {0};
        fill(dst, values, next);
        if (next[0] != values.length) {
            throw new IllegalArgumentException("Cannot copy from a TensorFlowLite tensor with " + values.length
                    + " elements to a Java array with " + next[0] + " elements.");
        }
    }

    private static void fill(Object array, double[] values, int[] next) {
        int length = Array.getLength(array);
        Class<?> type = array.getClass().getComponentType();
        for (int i = 0; i < length; i++) {
            if (type.isArray()) {
                fill(Array.get(array, i), values, next);
                continue;
            }
            if (next[0] >= values.length) {
                throw new IllegalArgumentException("Cannot copy from a TensorFlowLite tensor with " + values.length
                        + " elements to a larger Java array.");
            }
            double v = values[next[0]++];
            if (type == float.class) Array.setFloat(array, i, (float) v);
            else if (type == double.class) Array.setDouble(array, i, v);
            else if (type == int.class) Array.setInt(array, i, (int) Math.round(v));
            else if (type == long.class) Array.setLong(array, i, Math.round(v));
            else if (type == short.class) Array.setShort(array, i, (short) Math.round(v));
            else if (type == byte.class) Array.setByte(array, i, (byte) Math.round(v));
            else if (type == boolean.class) Array.setBoolean(array, i, v != 0);
            else throw new IllegalArgumentException("DataType error: cannot resolve DataType of " + type.getName());
        }
    }
}
