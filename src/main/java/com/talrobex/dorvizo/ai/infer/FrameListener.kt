package com.talrobex.dorvizo.ai.infer

import com.talrobex.dorvizo.ai.score.Poly

/**
 * Hears one model's run over the samples: each image as it is done, with the run's progress in
 * percent, then the model's result, or an abort.
 */
interface FrameListener<T> {
    fun onFrameFinished(percent: Int, frame: T)

    fun onBenchFinished(recordPoly: Poly<T>)

    fun onBenchAborted()
}
