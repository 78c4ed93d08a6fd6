/*
 * Public entry point that builds a NativeInterpreterWrapper from a model file's absolute path and
 * an Options object, then forwards tensor lookups and inference to it. Options only collects
 * settings, and the wrapper reads them once, at construction. Closing nulls the wrapper, after
 * which tensor and run calls throw IllegalStateException, while a second close does nothing;
 * finalize calls close as a fallback.
 */
package com.mediatek.neuropilot;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Interpreter implements AutoCloseable {
    public static class Options {
        /**
         * -1 is handed unchanged to createInterpreter.
         */
        int numThreads = -1;
        Boolean useNnapi;
        String cacheDir;
        int encryptionLevel = 0;

        /**
         * Left at kUndefined (-1), no preference is sent to native code.
         */
        int preference = ExecutionPreference.kUndefined.getValue();

        public enum ExecutionPreference {
            kUndefined(-1),
            kLowPower(0),
            kFastSingleAnswer(1),
            kSustainedSpeed(2);

            private int value;

            ExecutionPreference(int value) {
                this.value = value;
            }

            public int getValue() {
                return this.value;
            }
        }

        Boolean allowBufferHandleOutput;
        Boolean allowFp16PrecisionForFp32;
        /**
         * Applied in list order by the wrapper, after the other options.
         */
        final List<Delegate> delegates = new ArrayList<>();

        public Options setAllowFp16PrecisionForFp32(boolean allow) {
            this.allowFp16PrecisionForFp32 = allow;
            return this;
        }

        public Options setUseNnapi(boolean useNnapi) {
            this.useNnapi = useNnapi;
            return this;
        }
    }

    public Interpreter(File modelFile, Options options) {
        this.nativeWrapper = new NativeInterpreterWrapper(modelFile.getAbsolutePath(), options);
    }

    private void checkNotClosed() {
        if (this.nativeWrapper == null)
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
    }

    public Tensor getInputTensor(int inputIndex) {
        checkNotClosed();
        return this.nativeWrapper.getInputTensor(inputIndex);
    }

    public Tensor getOutputTensor(int outputIndex) {
        checkNotClosed();
        return this.nativeWrapper.getOutputTensor(outputIndex);
    }

    public void close() {
        if (nativeWrapper != null) {
            nativeWrapper.close();
            this.nativeWrapper = null;
        }
    }

    /**
     * Wraps one input as position 0 and one output under key 0, e.g. run(in, out) becomes inputs
     * [in] and outputs {0: out}.
     */
    public void run(Object input, Object output) {
        Object[] inputs = new Object[]{input};
        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(Integer.valueOf(0), output);
        runForMultipleInputsOutputs(inputs, outputs);
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        checkNotClosed();
        this.nativeWrapper.runInference(inputs, outputs);
    }

    /**
     * Null marks the closed state that checkNotClosed tests.
     */
    NativeInterpreterWrapper nativeWrapper;

    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }
}
