package com.talrobex.dorvizo.ai.preload

import com.talrobex.dorvizo.ai.model.ModelSamples
import com.talrobex.framework.sp.SharePre

/**
 * The samples chosen for this run. They are kept in the shared prefs, so the screens that run in a
 * process of their own read the same choice.
 */
object ModelPreloader {
    private const val FILE = "older_bench"
    private const val KEY = "samples"

    /** Chooses every sample image. */
    fun prepare() {
        select(ModelSamples.all())
    }

    fun select(paths: List<String>) {
        SharePre.putString(KEY, paths.joinToString("\n"), FILE)
    }

    fun selected(): List<String> =
        SharePre.getString(KEY, "", FILE).split("\n").filter { it.isNotEmpty() }
}
