/*
 * Stand-in, not MediaTek code: the neuropilot_S SDK's interpreter (Android R and later), under the SDK's
 * minified names as its callers use them: c_2(File, c_2.a_2), a_2.a(Delegate) adds a delegate,
 * b(i) / c(i) input / output tensor, tensor r() shape, e(input, output) run, close(). The model file is
 * a placeholder whose operation and shapes are described in com.mediatek.standin.PlaceholderModel;
 * outputs are computed from the input.
 */
package com.mediatek.neuropilot_S;

import com.mediatek.standin.PlaceholderModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class c_2 implements AutoCloseable {
    /** The interpreter's options. */
    public static class a_2 {
        final List<Delegate> delegates = new ArrayList<>();

        /** Adds a delegate (NeuronDelegate) the model runs through. */
        public a_2 a(Delegate delegate) {
            delegates.add(delegate);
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
        public int[] r() {
            return shape.clone();
        }
    }

    private PlaceholderModel model;
    private final List<Delegate> delegates = new ArrayList<>();

    public c_2(File modelFile, a_2 options) {
        if (options != null) {
            for (Delegate delegate : options.delegates) {
                if (delegate == null || delegate.getNativeHandle() == 0) {
                    throw new IllegalArgumentException("Internal error: Failed to apply delegate (closed or not created).");
                }
                delegates.add(delegate);
            }
        }
        this.model = PlaceholderModel.load(modelFile);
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
    public void e(Object input, Object output) {
        if (input == null || output == null) throw new IllegalArgumentException("Input error: input and output must not be null.");
        model().run(input, output);
    }

    @Override
    public void close() {
        model = null;
        delegates.clear();
    }
}
