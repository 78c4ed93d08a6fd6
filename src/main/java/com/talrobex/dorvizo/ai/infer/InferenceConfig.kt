package com.talrobex.dorvizo.ai.infer

import dorvizo.BenchManager

/**
 * Which engine runs the older benchmark, chosen by the phone's chip as the app's resource choice
 * (BenchManager.deviceTypeName) names it.
 */
object InferenceConfig {
    /** Qualcomm: SNPE (QualBridge); each screen of the run has a process of its own. */
    const val MODE_SNPE = 8888
    /** Kirin: HiAI (HiaiBridge). */
    const val MODE_HIAI = 6666
    /** Exynos 9925 and 8825: Eden (SamsungBridge, in libEdenAI). */
    const val MODE_EDEN_9925 = 7777
    const val MODE_EDEN_8825 = 7771
    /** No NPU engine: SNPE's CPU runtime, on the last four samples only. */
    const val MODE_CPU = 4444

    private val mode: Int by lazy {
        val type = BenchManager.deviceTypeName
        when {
            type.startsWith("qual") -> MODE_SNPE
            type.startsWith("hiai") -> MODE_HIAI
            type.startsWith("samsung") -> if (BenchManager.isExynos9925) MODE_EDEN_9925 else MODE_EDEN_8825
            else -> MODE_CPU
        }
    }

    fun currentMode(): Int = mode
}
