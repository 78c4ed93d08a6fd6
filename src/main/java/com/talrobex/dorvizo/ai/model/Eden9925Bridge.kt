/*
 * Wraps the native EdenAI9925 runtime in a singleton whose private state tracks a fixed order of
 * calls: init, open with an in-memory model, run as often as needed, then close and release. Each
 * wrapper changes state only when its native call returns true. If the library fails to load, the
 * error is only logged, so the object still initialises and the failure shows up at the first
 * native call.
 */
package com.talrobex.dorvizo.ai.model

import app.zalronia.EdenState
import java.nio.ByteBuffer
import reflectutil.Logger

object Eden9925Bridge {
    init {
        try {
            System.loadLibrary("EdenAI9925")
            Logger.e("Eden9925Bridge", "load EdenAI suc")
        } catch (e: Throwable) {
            Logger.i("Eden9925Bridge", "load EdenAI library error")
        }
    }

    /**
     * Only the wrappers below change this, and only after a native success. run and close read it;
     * init, open and release do not check it.
     */
    private var state = EdenState.NONE_EDEN

    private external fun initialize(): Boolean

    private external fun openModelFromMemory(
        bufferNPU: ByteArray,
        device: Int,
        batch: Int,
        block: Boolean
    ): Boolean

    private external fun shutdown(): Boolean

    private external fun closeModel(block: Boolean): Boolean

    private external fun executeModel(
        input: ByteArray,
        output: ByteBuffer,
        inputSize: Int,
        outputSize: Int,
        batch: Int
    ): Boolean

    external fun getInputSize(): Int

    external fun getOutputSize(): Int

    fun init(): Boolean {
        return if (initialize()) {
            state = EdenState.INIT_EDEN
            true
        } else {
            Logger.i("Eden9925Bridge", "cannot init a Eden NN API")
            false
        }
    }

    /**
     * block defaults to true and device to 1. The native call takes device before batch, which
     * differs from this method's parameter order.
     */
    fun open(bufferNPU: ByteArray, batch: Int, block: Boolean = true, device: Int = 1): Boolean {
        return if (openModelFromMemory(bufferNPU, device, batch, block)) {
            state = EdenState.OPEN_EDEN
            true
        } else {
            Logger.i("Eden9925Bridge", "cannot open model")
            false
        }
    }

    /**
     * inputSize, outputSize and batch go to native code unchanged; nothing here checks them
     * against input's length or output's capacity.
     */
    fun run(input: ByteArray, output: ByteBuffer, inputSize: Int, outputSize: Int, batch: Int): Boolean {
        if (state == EdenState.OPEN_EDEN) {
            Logger.e("Eden9925Bridge", "nativeExecuteModel")
            return if (executeModel(input, output, inputSize, outputSize, batch)) {
                true
            } else {
                Logger.i("Eden9925Bridge", "cannot run a Eden NN API")
                false
            }
        } else {
            Logger.i("Eden9925Bridge", "cannot run. The Eden NN API has not been initialized")
            return false
        }
    }

    /**
     * Does nothing unless state is OPEN_EDEN. A failed closeModel leaves state at OPEN_EDEN, so
     * close can be called again.
     */
    fun close(block: Boolean = true) {
        if (state != EdenState.OPEN_EDEN) {
            Logger.i("Eden9925Bridge", "The Eden NN API has not been initialized")
            return
        }

        if (closeModel(block)) {
            state = EdenState.CLOSE_EDEN
        } else {
            Logger.i("Eden9925Bridge", "cannot release a Eden NN API")
        }
    }

    /**
     * Calls shutdown whatever the state. On failure, state stays as it was and nothing is logged.
     */
    fun release() {
        if (shutdown()) {
            state = EdenState.SHUTDOWN_EDEN
        }
    }
}
