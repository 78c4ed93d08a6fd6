/*
 * Stand-in, not MediaTek code: the NeuroPilot SDK's interpreter (below Android R), under the SDK's
 * minified names as its callers use them: c_2(File, c_2.a_2), b(i) / c(i) input / output tensor,
 * tensor n() shape, d(input, output) run, close(). The model file is a placeholder whose operation and
 * shapes are described in com.mediatek.standin.PlaceholderModel; outputs are computed from the input.
 */
package com.mediatek.neuropilot;

import com.mediatek.standin.PlaceholderModel;

import java.io.File;

public final class c_2 implements AutoCloseable {
    /** The interpreter's options. */
    public static class a_2 {
        boolean useNnapi;
        boolean allowFp16;

        /** Run on the APU through NNAPI. */
        public a_2 a(boolean useNnapi) {
            this.useNnapi = useNnapi;
            return this;
        }

        /** Allow FP16 precision for FP32 models. */
        public a_2 b(boolean allowFp16) {
            this.allowFp16 = allowFp16;
            return this;
        }
    }

    /** A tensor's description. */
    public static final class Tensor {
        private final int[] shape;

        Tensor(int[] shape) {
            this.shape = shape;
        }

        /** The shape. */
        public int[] n() {
            return shape.clone();
        }
    }

    private PlaceholderModel model;
    private final a_2 options;

    public c_2(File modelFile, a_2 options) {
        this.model = PlaceholderModel.load(modelFile);
        this.options = options == null ? new a_2() : options;
    }

    private PlaceholderModel model() {
        if (model == null) throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        return model;
    }

    /** Input tensor (the placeholder models have one). */
    public Tensor b(int index) {
        if (index != 0) throw new IllegalArgumentException("Invalid input Tensor index: " + index);
        return new Tensor(model().inputShape());
    }

    /** Output tensor (the placeholder models have one). */
    public Tensor c(int index) {
        if (index != 0) throw new IllegalArgumentException("Invalid output Tensor index: " + index);
        return new Tensor(model().outputShape());
    }

    /** Runs the model on one input into one output. */
    public void d(Object input, Object output) {
        if (input == null || output == null) throw new IllegalArgumentException("Input error: input and output must not be null.");
        model().run(input, output);
    }

    @Override
    public void close() {
        model = null;
    }
}
