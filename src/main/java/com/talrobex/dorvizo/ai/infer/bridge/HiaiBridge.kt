/*
 * Loads the native libraries for asynchronous model runs and exposes their functions, with
 * callback methods the native side invokes on timeout, error or service death. On first access,
 * the init block copies three bundled libraries into the app's files directory, or reuses copies
 * already there, and then loads the asynchronous bridge library. Buffer creation, model loading,
 * filling, running and output reads are all native calls.
 */
package com.talrobex.dorvizo.ai.infer.bridge

import android.os.Process
import androidx.annotation.Keep
import com.talrobex.dorvizo.App
import reflectutil.Logger
import java.io.File

/**
 * 这里为了适配异步调用
 */
object HiaiBridge {

    /**
     * Splitting on whitespace gives three names, each used both as the asset name and as the
     * copied file name.
     */
    private val libNames = "cpp base png"
        .split("\\s+".toRegex())

    init {
        val direct = File(App.instance.filesDir, "lib")
        // The extracted copies are reused only when the file count equals libNames, and load in
        // libNames order as on extraction. Any other count extracts every library again from
        // assets.
        if (direct.isDirectory && direct.list()?.size == libNames.size) {
            libNames
                .map {
                    File(direct, "$it.so").path
                }.forEach {
                    System.load(it)
                }
        } else {
            // delete succeeds only on a plain file or an empty directory, and the copies below
            // overwrite same-named files either way.
            direct.delete()
            direct.mkdir()
            val assetManager = App.instance.assets
            libNames.map {
                // On a 64-bit process "base" is read from lib64/libbase.so, and otherwise from
                // lib/libbase.so.
                val source = (if (Process.is64Bit()) "lib64/lib" else "lib/lib") + "$it.so"
                val target = File(direct, "$it.so")
                assetManager.open(source).use { input -> target.outputStream().use { input.copyTo(it) } }
                target.path
            }.forEach {
                System.load(it)
            }
        }
        System.loadLibrary("hiaiasync")
    }

    external fun createCycleAsyncBuffer(bufNum: Int): Int

    external fun createCycleAsyncBufferUint8(bufNum: Int): Int
    external fun createCycleAsyncBufferDP(bufNum: Int): Int
    external fun createCycleAsyncBufferMulti(bufNum: Int): Int

    external fun asyncLoad(name: String, path: String): Int

    external fun asyncRun(bufId: Int): Int

    external fun asyncRunOBDT(buf_idx: Int): Int

    external fun asyncRelease(): Int

    external fun asyncRegisterListener(listener: HiaiBridge)
    external fun asyncFillNative(imglist: String, channel: Int, width: Int, height: Int, buf_idx: Int): Int
    external fun asyncFillRaw(imglist: String, channel: Int, width: Int, height: Int, buf_idx: Int): Int
    external fun asyncFillOBDT(in_imglist: String, channel: Int, width: Int, height: Int, buf_idx: Int): Int
    external fun getOutputAsync(bufId: Int): Map<String, FloatArray>
    external fun getOutputAsyncInt64(bufId: Int): Map<String, LongArray>

    external fun getOBDTOutputAsync(bufId: Int): Map<String, FloatArray>

    external fun getBatchNumAsync(): Int

    @Keep
    fun didTimeout(taskId: Int) {
        Logger.log("onTimeout", "onTimeout taskId: $taskId")
        // The exception is thrown on whatever thread the native side calls from.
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
