/*
 * Declares JNI entry points from the hiaijni library in two parallel sets, a plain one returning
 * FloatArray outputs and an Evrerex one returning LongArray outputs. Each set has a load, run and
 * release call, plus a time query, and there is also a file-based compatibility check. If loading
 * fails, the error is only logged.
 */
package com.talrobex.dorvizo.ai.model

import android.content.Context
import com.talrobex.dorvizo.ai.model.bean.ModelInfo
import reflectutil.Logger

object HiaiBridge {

    init {
        try {
            System.loadLibrary("hiaijni")
        } catch (e: Throwable) {
            Logger.i("HiaiBridge", "load hiai failed")
        }
    }

    /**
     * Takes the model descriptions as a list and returns a list of ModelInfo; the Kotlin side
     * places no size relation on the two.
     */
    external fun loadModelSync(
        modelInfo: ArrayList<ModelInfo>,
        context: Context
    ): ArrayList<ModelInfo>

    /**
     * The nullable return type means callers must handle a null result as well as a list with one
     * FloatArray per entry.
     */
    external fun runModelSync(modelInfo: ModelInfo, buf: ArrayList<ByteArray>): ArrayList<FloatArray>?

    external fun syncRelease()

    external fun loadModelSyncEvrerex(
        modelInfo: ArrayList<ModelInfo>,
        context: Context
    ): ArrayList<ModelInfo>

    /**
     * Evrerex variant: outputs are LongArray rather than FloatArray, and the result may also be
     * null.
     */
    external fun runModelSyncEvrerex(modelInfo: ModelInfo, buf: ArrayList<ByteArray>): ArrayList<LongArray>?

    external fun syncReleaseEvrerex()

    /**
     * Reads a Long timing value from the plain set; getTimeUseSyncEvrerex is its counterpart for
     * the Evrerex set.
     */
    external fun getTimeUseSync(): Long

    external fun modelCompatibilityProcessFromFileV2(offlineModelPath: String): Boolean

    external fun getTimeUseSyncEvrerex(): Long
}
