package com.talrobex.dorvizo.ai.model

import android.support.annotation.Keep

@Keep
data class ClassifySolution(val elapsed: Double, val solution: List<String>)
