/*
 * Wraps native model runtime functions that query usable runtimes, load a model, fill inputs,
 * execute and release, with one path for single-model groups and one for bulk runs. The library
 * loads in init, before any native call runs.
 */
package com.talrobex.dorvizo.ai.infer.bridge

import com.talrobex.dorvizo.App
import kotlin.jvm.JvmStatic

object QualBridge {

    @JvmStatic
    val runtime: List<Int> by lazy {
        val nativeLibDir = App.instance.applicationInfo.nativeLibraryDir
        runtime(nativeLibDir).filter {
            it > 0
        }
    }

    @JvmStatic
    val bulkRuntime: List<Int> by lazy {
        val nativeLibDir = App.instance.applicationInfo.nativeLibraryDir
        bulkRuntime(nativeLibDir).filter {
            it > 0
        }
    }

    init {
        System.loadLibrary("snpe_jni")
    }

    @JvmStatic
    external fun runtime(libPath: String): IntArray

    @JvmStatic
    external fun bulkRuntime(libPath: String): IntArray

    // 未指定的 targetRuntime / groupId 取当前线程的 implicitGroupId
    @JvmStatic
    @Synchronized
    external fun load(
        modelPath: String,
        retainLayers: String,
        targetRuntime: Int = implicitGroupId.get(),
        groupId: Int = implicitGroupId.get()
    ): Int

    @JvmStatic
    external fun loadBulk(
        modelPath: String,
        retainLayers: String,
        runtimes: IntArray
    ): Int

    @JvmStatic
    external fun fill(inputNode: String, bmp: FloatArray, groupId: Int = implicitGroupId.get()): Int

    @JvmStatic
    external fun execute(outputNode: String, groupId: Int = implicitGroupId.get()): FloatArray

    @JvmStatic
    external fun batchExecute(outputNode: String, groupId: Int = implicitGroupId.get()): Array<FloatArray>

    /**
     * @param inputNum 输入张数
     */
    @JvmStatic
    external fun bulkInitInputBuffer(inputNum: Int): Int

    @JvmStatic
    external fun bulkLoopFillFloat(input: FloatArray, inputId: Int, uf8ub: Int): Int

    @JvmStatic
    external fun bulkExecute(outputNode: String, batchSize: Int): Array<FloatArray>

    @JvmStatic
    external fun bulkMultiExecute(outputNode: String, batchSize: Int): Array<FloatArray>

    @JvmStatic
    external fun bulkRelease()

    @JvmStatic
    external fun bulkDynamicRelease()

    @JvmStatic
    @Synchronized
    external fun release(groupId: Int = implicitGroupId.get())

    /**
     * Values are kept per thread, so each thread that relies on the defaults must set its own
     * group id first.
     */
    val implicitGroupId = ThreadLocal<Int>()
}
