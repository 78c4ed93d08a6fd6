/*
 * Wraps the native EdenAI runtime in a singleton lifecycle: init, open a model from memory with a
 * modeCGN value and a batch size, runGreedy into a caller-supplied ByteArray, then close and
 * release. state moves only after the matching native call returns true, and runGreedy and close
 * act only while state is OPEN_EDEN. If the library fails to load, the error is only logged, so
 * the first native call is where the failure surfaces.
 */
package com.talrobex.dorvizo.ai.model

import app.zalronia.EdenState
import reflectutil.Logger

object EdenBridge {
    init {
        try {
            System.loadLibrary("EdenAI")
            Logger.e("EdenBridge", "load EdenAI suc")
        } catch (e: Throwable) {
            Logger.i("EdenBridge", "load EdenAI library error")
        }
    }

    /**
     * Read only by runGreedy and close; init, open and release proceed whatever its value.
     */
    private var state = EdenState.NONE_EDEN

    private external fun initialize(): Boolean

    private external fun openModelFromMemory(bufferNPU: ByteArray, modeCGN: Int, batch: Int): Boolean

    private external fun shutdown(): Boolean

    private external fun closeModel(): Boolean

    private external fun executeModelBatchGreedy(input: ByteArray, output: ByteArray, inputSize: Int, outputSize: Int, batch: Int): Boolean

    external fun getInputSize(): Int

    external fun getOutputSize(): Int

    fun init(): Boolean {
        return if (initialize()) {
            state = EdenState.INIT_EDEN
            true
        } else {
            Logger.i("EdenBridge", "cannot init a Eden NN API")
            false
        }
    }

    /**
     * Does not require init to have succeeded first; a true result alone moves state to OPEN_EDEN.
     */
    fun open(bufferNPU: ByteArray, modeCGN: Int, batch: Int): Boolean {
        return if (openModelFromMemory(bufferNPU, modeCGN, batch)) {
            state = EdenState.OPEN_EDEN
            true
        } else {
            Logger.i("EdenBridge", "cannot open model")
            false
        }
    }

    /**
     * Sizes and batch go straight to native code; no Kotlin-side check ties them to the lengths of
     * input or output.
     */
    fun runGreedy(input: ByteArray, output: ByteArray, inputSize: Int, outputSize: Int, batch: Int): Boolean {
        return if (state == EdenState.OPEN_EDEN) {
            Logger.e("EdenBridge", "nativeExecuteModelGreedy")
            if (executeModelBatchGreedy(input, output, inputSize, outputSize, batch)) {
                true
            } else {
                Logger.i("EdenBridge", "cannot run a Eden NN API")
                false
            }
        } else {
            Logger.i("EdenBridge", "cannot run. The Eden NN API has not been initialized")
            false
        }
    }

    /**
     * If closeModel fails, state stays OPEN_EDEN, so a later close retries.
     */
    fun close() {
        if (state != EdenState.OPEN_EDEN) {
            Logger.i("EdenBridge", "The Eden NN API has not been initialized")
            return
        }

        if (closeModel()) {
            state = EdenState.CLOSE_EDEN
        } else {
            Logger.i("EdenBridge", "cannot release a Eden NN API")
        }
    }

    /**
     * Runs shutdown in any state. A false result leaves state unchanged without logging.
     */
    fun release() {
        if (shutdown()) {
            state = EdenState.SHUTDOWN_EDEN
        }
    }
}
