/*
 * Wraps native Eden NN API calls in a singleton that tracks a lifecycle state. init, openModel,
 * closeModel and shutdown each call a native function and change state only when it returns true.
 * executeBatch refuses to run unless state is OPEN_EDEN, so callers must run init and openModel
 * first, then closeModel and shutdown. The size queries go straight to native code and never check
 * state.
 */
package com.talrobex.dorvizo.ai.infer.bridge

import reflectutil.Logger as Log

object SamsungBridge {
    /**
     * Starts as NONE_EDEN; only closeModel and executeBatch read it, and only the lifecycle
     * methods change it.
     */
    private var state = EdenState.NONE_EDEN

    fun init(): Boolean {
        return if (Initialize()) {
            state = EdenState.INIT_EDEN
            true
        } else {
            Log.error("EdenNNAPI", "Cannot init a Eden NN API")
            false
        }
    }

    /**
     * On failure, state keeps its previous value.
     */
    fun openModel(bufferNPU: ByteArray, mode: Int, batch: Int): Boolean {
        return if (OpenModelFromMemory(bufferNPU, mode, batch)) {
            state = EdenState.OPEN_EDEN
            true
        } else {
            Log.error("EdenNNAPI", "Cannot init a Eden NN API")
            false
        }
    }

    fun closeModel() {
        // Only logs here: CloseModel is still called when no model is open.
        if (state != EdenState.OPEN_EDEN) {
            Log.error("EdenNNAPI", "The Eden NN API has not been initialized.")
        }

        if (CloseModel()) {
            state = EdenState.CLOSE_EDEN
        } else {
            Log.error("EdenNNAPI", "Cannot release a Eden NN API Image Classifier.")
        }
    }

    fun shutdown() {
        // A failed Shutdown leaves state unchanged and logs nothing.
        if (Shutdown()) {
            state = EdenState.SHUTDOWN_EDEN
        }
    }

    @JvmStatic
    external fun getEdenVersion(versions: IntArray): Int

    fun inputSize(): Int {
        return getInputSize()
    }

    fun outputSize(): Int {
        return getOutputSize()
    }

    fun outputBufferSize(idx: Int): Int {
        return getOutputBufferSize(idx)
    }

    fun executeBatch(input: ByteArray, output: ByteArray, inBufSize: Int, outBufSize: Int, batch: Int): Boolean {
        // Without an open model, this returns false and native execution is never reached.
        return if (state == EdenState.OPEN_EDEN) {//OPEN_EDEN
            Log.debug("EdenNNAPI", "nativeExecuteModel =>")
            ExecuteModelBatch(input, output, inBufSize, outBufSize, batch).also { result ->
                if (!result) {
                    Log.error("EdenNNAPI", "Cannot run a Eden NN API Image Classifier.")
                }
            }
        } else {
            Log.error("EdenNNAPI", "Cannot run. The Eden NN API has not been initialized.")
            false
        }
    }

    @JvmStatic
    private external fun Initialize(): Boolean

    @JvmStatic
    private external fun Shutdown(): Boolean

    @JvmStatic
    private external fun OpenModelFromMemory(bufferNPU: ByteArray, mode: Int, batch: Int): Boolean

    @JvmStatic
    private external fun CloseModel(): Boolean

    @JvmStatic
    private external fun getInputSize(): Int

    @JvmStatic
    private external fun getOutputSize(): Int

    @JvmStatic
    private external fun getOutputBufferSize(idx: Int): Int

    @JvmStatic
    private external fun ExecuteModelBatch(
        input: ByteArray,
        output: ByteArray,
        inBufSize: Int,
        outBufSize: Int,
        batch: Int
    ): Boolean

    /**
     * The order of the lifecycle: NONE, INIT, OPEN, CLOSE, SHUTDOWN.
     */
    enum class EdenState {
        NONE_EDEN,
        INIT_EDEN,
        OPEN_EDEN,
        CLOSE_EDEN,
        SHUTDOWN_EDEN
    }
}
