/*
 * Bundles the four model results and sums their scores into one total, which is computed once at
 * construction.
 */
package com.talrobex.dorvizo.ai.score

import androidx.annotation.Keep

@Keep
data class Snapshot(
    val inceptionV3: Poly<ClassifyRecord>,
    val resnet34: Poly<ClassifyRecord>,
    val ssd: Poly<DetectRecord>,
    val evrerex: Poly<SegmentRecord>
) {
    val score: Double =
        inceptionV3.score + resnet34.score + ssd.score + evrerex.score
}
