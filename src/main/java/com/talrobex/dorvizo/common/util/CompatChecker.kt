package com.talrobex.dorvizo.common.util

import com.talrobex.dorvizo.ai.infer.InferenceConfig
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Compat mode: on a Qualcomm phone SNPE runs each screen of the older benchmark in a process of its
 * own (the *NewProcess screens), and the result page, back in the main process, reports the run.
 */
object CompatChecker {
    fun isCompatible(): Boolean = InferenceConfig.currentMode() == InferenceConfig.MODE_SNPE

    /** Resumes the continuation unless it was resumed or cancelled already. */
    fun <T> resumeSafely(continuation: CancellableContinuation<T>, value: T) {
        try {
            continuation.resume(value)
        } catch (e: IllegalStateException) {
            // resumed already
        }
    }
}
