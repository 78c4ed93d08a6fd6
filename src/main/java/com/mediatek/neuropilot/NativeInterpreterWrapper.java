/*
 * Owns the native error reporter, model and interpreter handles for one model and caches Java
 * Tensor wrappers for its inputs and outputs. The constructor creates the reporter and model, then
 * initialize creates the interpreter, applies options and delegates and allocates tensors.
 * runInference resizes inputs whose shape changed, reallocates, copies inputs in, runs, refreshes
 * output shapes and copies outputs out. close releases the cached tensors first, then all three
 * native handles, and resets them to 0.
 */
package com.mediatek.neuropilot;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NativeInterpreterWrapper implements AutoCloseable {
    private long errorReporter;
    private long modelHandle;
    private long interpreterHandle;
    /**
     * Holds each applied delegate until close clears the list.
     */
    private final List<Delegate> delegates = new ArrayList<>();
    private Tensor[] inputTensors;
    private Tensor[] outputTensors;
    NativeInterpreterWrapper(String path, Interpreter.Options options){
        // 512 is the reporter's buffer size.
        long errorHandle = createErrorReporter(512);
        long modelHandle = createModel(path,errorHandle);
        try {
            // If createInterpreter throws, interpreterHandle is still 0 when the catch block
            // deletes the handles.
            initialize(errorHandle,modelHandle,options);
        } catch (RuntimeException e) {
            // No close() can reach the handles of a wrapper whose constructor throws.
            delete(errorHandle, modelHandle, this.interpreterHandle);
            throw e;
        }
    }

    /**
     * Options and delegates are applied to the new interpreter before allocateTensors runs;
     * options left null, 0 or -1 (kUndefined) are skipped, so native defaults stand.
     */
    private void initialize(long errorHandle,long modelHandle,Interpreter.Options options){
        // A null Options becomes the all-default object, so no optional native setter is called.
        if (options == null) {
            options = new Interpreter.Options();
        }

        this.errorReporter = errorHandle;
        this.modelHandle = modelHandle;
        // Must run before the count calls and setters below, which all use this.interpreterHandle.
        this.interpreterHandle = createInterpreter(this.modelHandle,errorHandle,options.numThreads);
        int inputCount = getInputCount(this.interpreterHandle);
        int outputCount = getOutputCount(this.interpreterHandle);
        // Sized to the model's counts but filled lazily by getInputTensor and getOutputTensor.
        this.inputTensors = new Tensor[inputCount];
        this.outputTensors = new Tensor[outputCount];
        Boolean useNnapi = options.useNnapi;
        if (useNnapi != null)
            setUseNnapi(useNnapi);
        Boolean allowFp16PrecisionForFp32 = options.allowFp16PrecisionForFp32;
        if (allowFp16PrecisionForFp32 != null)
            allowFp16PrecisionForFp32(this.interpreterHandle,allowFp16PrecisionForFp32);
        String cacheDir = options.cacheDir;
        if (cacheDir!= null)
            setCacheDir(this.interpreterHandle,cacheDir);

        int encryptionLevel = options.encryptionLevel;
        if (encryptionLevel!= 0)
            setEncryptionLevel(this.interpreterHandle,encryptionLevel);

        int preference = options.preference;
        if (preference!= Interpreter.Options.ExecutionPreference.kUndefined.getValue())
            setPreference(this.interpreterHandle,preference);

        Boolean allowBufferHandleOutput = options.allowBufferHandleOutput;
        if (allowBufferHandleOutput != null)
            allowBufferHandleOutput(this.interpreterHandle,allowBufferHandleOutput);

        for (Delegate delegate : options.delegates) {
            // A delegate is recorded only after applyDelegate returns, so one that throws is not
            // kept.
            applyDelegate(this.interpreterHandle, this.errorReporter, delegate.getNativeHandle());
            this.delegates.add(delegate);
        }
        allocateTensors(this.interpreterHandle,errorHandle);
        ByteBuffer[] testInput = new ByteBuffer[this.inputTensors.length];
        ByteBuffer[] testLabel = new ByteBuffer[this.outputTensors.length];
        // Calling getInputTensor for every index fills inputTensors, so close later releases each
        // one; each buffer is direct, in native byte order and sized to the tensor's byte count.
        for (int i = 0; i < this.inputTensors.length; i++) {
            Tensor inputTensor = getInputTensor(i);
            int byteNum = inputTensor.numBytes();
            testInput[i] = ByteBuffer.allocateDirect(byteNum);
            testInput[i].order(ByteOrder.nativeOrder());
            testInput[i].rewind();

        }

        Map<Integer,Object> outputs = new HashMap<>();
        // The same pass over outputs fills outputTensors, with each buffer stored in outputs under
        // its index.
        for (int j = 0; j < this.outputTensors.length; j++) {
            Tensor outputTensor = getOutputTensor(j);
            int outByteNum = outputTensor.numBytes();
            testLabel[j] = ByteBuffer.allocateDirect(outByteNum);
            testLabel[j].order(ByteOrder.nativeOrder());
            testLabel[j].rewind();
            outputs.put(j, testLabel[j]);

        }

    }


    /**
     * Checks 0 <= inputIndex < count, e.g. index 2 with two inputs throws; on first use it asks
     * native code for the interpreter tensor index and caches the Tensor it builds.
     */
    Tensor getInputTensor(int inputIndex) {
        if (inputIndex < 0 || inputIndex >= this.inputTensors.length) {
            throw new IllegalArgumentException("Invalid input Tensor index: " + inputIndex);
        }

        Tensor inputTensor = this.inputTensors[inputIndex];
        if (inputTensor == null) {
            inputTensor = Tensor.fromIndex(this.interpreterHandle, getInputTensorIndex(this.interpreterHandle, inputIndex));
            this.inputTensors[inputIndex] = inputTensor;
        }
        return inputTensor;
    }

    /**
     * Same bounds check and lazy caching as getInputTensor, for outputs.
     */
    Tensor getOutputTensor(int outputIndex) {
        if (outputIndex < 0 || outputIndex >= this.outputTensors.length) {
            throw new IllegalArgumentException("Invalid output Tensor index: " + outputIndex);
        }

        Tensor outputTensor = this.outputTensors[outputIndex];
        if (outputTensor == null) {
            outputTensor =
                    Tensor.fromIndex(this.interpreterHandle, getOutputTensorIndex(this.interpreterHandle, outputIndex));
            this.outputTensors[outputIndex] = outputTensor;
        }
        return outputTensor;
    }

    @Override
    public void close(){
        for (int i = 0; i < this.inputTensors.length; i++) {
            if (this.inputTensors[i] != null) {
                this.inputTensors[i].close();
                this.inputTensors[i] = null;
            }
        }
        for (int i = 0; i < this.outputTensors.length; i++) {
            if (this.outputTensors[i] != null) {
                this.outputTensors[i].close();
                this.outputTensors[i] = null;
            }
        }
        delete(this.errorReporter, this.modelHandle, this.interpreterHandle);
        this.errorReporter = 0L;
        this.modelHandle = 0L;
        this.interpreterHandle = 0L;
        this.delegates.clear();
    }

    /**
     * The cached Tensor rereads its shape only when resizeInput returns true and the tensor has
     * already been created.
     */
    void resizeInputTensor(int inputIndex, int[] dims) {
        if (resizeInput(this.interpreterHandle, this.errorReporter, inputIndex, dims) &&
                this.inputTensors[inputIndex] != null)
            this.inputTensors[inputIndex].refreshShape();
    }

    /**
     * Input i goes to input tensor i; outputs maps an output index to the object that receives
     * that output.
     */
    void runInference(Object[] inputs, Map<Integer, Object> outputs) {
        Log.d("test", "run");
        if (inputs == null || inputs.length == 0)
            throw new IllegalArgumentException("Input error: Inputs should not be null or empty.");
        if (outputs == null || outputs.isEmpty()) {
            throw new IllegalArgumentException("Input error: Outputs should not be null or empty.");
        }
        // A null shape from getInputShapeIfDifferent means no resize; an input array longer than
        // the model's inputs throws IllegalArgumentException from getInputTensor.
        for (int i = 0; i < inputs.length; i++) {
            int[] newShape = getInputTensor(i).getInputShapeIfDifferent(inputs[i]);
            if (newShape != null)
                resizeInputTensor(i, newShape);
        }

        // Runs after all resizes and before setTo copies any input.
        allocateTensors(this.interpreterHandle, this.errorReporter);
        for (int i = 0; i < inputs.length; i++) {
            getInputTensor(i).setTo(inputs[i]);
        }
        System.nanoTime();
        run(this.interpreterHandle, this.errorReporter);
        System.nanoTime();
        // Only output tensors already cached are refreshed; the copy loop below creates any others
        // on demand.
        for (int i = 0; i < this.outputTensors.length; i++) {
            if (this.outputTensors[i] != null) {
                this.outputTensors[i].refreshShape();
            }
        }
        // Only the indices present in outputs are copied; a key outside the output range throws
        // IllegalArgumentException, and a null key fails on unboxing.
        for (Map.Entry<Integer, Object> output : outputs.entrySet()) {
            getOutputTensor(output.getKey()).copyTo(output.getValue());
            if(output.getValue() instanceof byte[][]) {
                byte[][] x = (byte[][]) output.getValue();
                Log.d("test",new String(x[0]));
            }
        }

    }

    void setUseNnapi(boolean useNnapi) {
        useNNAPI(this.interpreterHandle, useNnapi);
    }

    private static native void useNNAPI(long interpreterHandle, boolean useNnapi);

    private static native long createErrorReporter(int bufferSize);

    private static native long createModel(String modelPath, long errorHandle);

    private static native long createInterpreter(long modelHandle, long errorHandle, int numThreads);

    private static native void run(long interpreterHandle, long errorHandle);

    private static native void delete(long errorHandle, long modelHandle, long interpreterHandle);

    private static native int getInputCount(long interpreterHandle);

    private static native int getOutputCount(long interpreterHandle);

    /**
     * Its boolean result decides whether resizeInputTensor refreshes the cached shape.
     */
    private static native boolean resizeInput(long interpreterHandle, long errorHandle, int inputIndex, int[] dims);

    private static native void setCacheDir(long interpreterHandle, String cacheDir);

    private static native void setEncryptionLevel(long interpreterHandle, int level);

    private static native void setPreference(long interpreterHandle, int preference);

    private static native void allowBufferHandleOutput(long interpreterHandle, boolean allow);

    private static native void allowFp16PrecisionForFp32(long interpreterHandle, boolean value);

    private static native void applyDelegate(long interpreterHandle, long errorHandle, long delegateHandle);

    private static native long allocateTensors(long interpreterHandle, long errorHandle);

    private static native int getInputTensorIndex(long interpreterHandle, int inputIndex);

    private static native int getOutputTensorIndex(long interpreterHandle, int outputIndex);

    static {
        // Loads the JNI library before any of the native methods above can be called.
        TensorFlowLite.loadNativeLibrary();
    }
}
