/*
 * Loads a chain of bundled native libraries, then a synchronous and an asynchronous bridge
 * library, and routes native completion events to callbacks set from Kotlin. Load, run and unload
 * results each go to one stored callback, which each setter replaces, while timeout, error and
 * service death throw instead. A callback should be set before its async call, because a result
 * that arrives with none set is only logged.
 */
package com.talrobex.dorvizo.ai.infer.bridge

import android.os.Process
import androidx.annotation.Keep
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.ai.infer.async.kirin.LoadCallback
import com.talrobex.dorvizo.ai.infer.async.kirin.RunCallback
import com.talrobex.dorvizo.ai.infer.async.kirin.UnloadCallback
import reflectutil.Logger
import java.io.File

/**
 * 回调都存储在这里
 */
object KirinBridge {

    /**
     * Each slot holds one listener at a time, and setting null clears it, so later results are
     * only logged.
     */
    private var loadCallback: LoadCallback<in Int>? = null
    private var runCallback: RunCallback<in Array<FloatArray>>? = null
    private var unloadCallback: UnloadCallback<in Int>? = null

    private val libNames = "ld-android cpp dl_android base png lzma vndksupport unwind backtrace cutils utils hidlbase"
        .split("\\s+".toRegex()).toMutableList()

    init {
        val direct = File(App.instance.filesDir, "lib")
        val is64Bit = Process.is64Bit()
        if (!is64Bit) {
            libNames.removeAt(0)
        }
        if (direct.isDirectory && direct.list()?.size == libNames.size) {
            // 注意加载顺序
            val list = direct.listFiles()
            // ld-android goes first, then dl_android, then the rest in libNames order. The last
            // pass loads every file again, these two included.
            list.forEach {
                // Matches on a substring of the file name, so every file containing it is loaded
                // in this pass.
                if (it.name.contains("ld-android")) {
                    System.load(it.absolutePath)
                }
            }

            list.forEach {
                if (it.name.contains("dl_android")) {
                    System.load(it.absolutePath)
                }
            }

            libNames.map {
                File(direct, "$it.so").path
            }.forEach {
                System.load(it)
            }
        } else {
            direct.delete()
            direct.mkdir()
            val assetManager = App.instance.assets
            libNames.map {
                // ld-android is copied only on 64-bit, because it was removed from libNames
                // otherwise.
                val source = (if (is64Bit) "lib64/lib" else "lib/lib") + "$it.so"
                val target = File(direct, "$it.so")
                assetManager.open(source).use { input -> target.outputStream().use { input.copyTo(it) } }
                target.path
            }.forEach {
                System.load(it)
            }
        }

        // Both load from the app's own native library path, not from the copied set, and only
        // after that set is loaded.
        System.loadLibrary("kirinsync")
        System.loadLibrary("kirinasync")
    }

    fun setLoadCallback(callback: LoadCallback<in Int>?) {
        loadCallback = callback
    }

    fun setRunCallback(callback: RunCallback<in Array<FloatArray>>?) {
        runCallback = callback
    }


    fun setUnloadCallback(callback: UnloadCallback<in Int>?) {
        unloadCallback = callback
    }

    external fun asyncLoad(name: String, path: String): Int

    external fun asyncRun(name: String): Int

    external fun asyncUnload(): Int

    external fun asyncFill(data: FloatArray): Boolean

    external fun asyncRegisterListener(listener: KirinBridge)

    @Keep
    fun didRun(taskId: Int, data: Array<FloatArray>) {
        // Read once into a local so that a setter running between the check and the call cannot
        // change which callback receives the result.
        val callback = runCallback
        if (callback != null) {
            callback.onResult(taskId, data)
        } else {
            Logger.log("onRunModelDone", "error: no callback")
        }
    }

    @Keep
    fun didLoad(taskId: Int) {
        val callback = loadCallback
        if (callback != null) {
            callback.onLoaded(taskId)
        } else {
            Logger.log("onLoadModelDone", "error: no callback")
        }
    }

    @Keep
    fun didUnload(taskId: Int) {
        val callback = unloadCallback
        if (callback != null) {
            callback.onUnloaded(taskId)
        } else {
            Logger.log("onUnloadModelDone", "error: no callback")
        }
    }


    @Keep
    fun didTimeout(taskId: Int) {
        Logger.log("onTimeout", "onTimeout taskId: $taskId")
        // The exception surfaces on the native callback thread and never reaches any stored
        // callback.
        throw RuntimeException("onTimeout taskId: $taskId")
    }
    @Keep
    fun didError(taskId: Int, errorCode: Int) {
        Logger.log("onError", "onError taskId:$taskId, errCode: $errorCode")
        throw RuntimeException("onError taskId:$taskId, errCode: $errorCode")
    }

    @Keep
    fun didServiceDied() {
        throw RuntimeException("onServiceDied")
    }
}
