package com.talrobex.dorvizo.ai.model

import android.support.annotation.Keep

@Keep
data class DetectSolution(val elapsed: Double, val detections: List<Detections>)
