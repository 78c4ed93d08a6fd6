/*
 * Base for classification benchmarks. Subclasses add one ClassifierInferResult per image to
 * mutableResults, with a rank from findRank, and then call computeAccuracy. computeAccuracy turns
 * those ranks into top-1 and top-5 ratios, copies fps into result and passes result to
 * BenchManager.
 */
package app.classify

import dorvizo.BenchManager
import assets.AssetLoader
import bench.base.BenchTask
import com.talrobex.dorvizo.ai.page.data.SingleBenchResult
import com.talrobex.dorvizo.App
import reflectutil.Logger

/**
 * Common base for classification benchmark tasks.
 * Handles label loading, accuracy computation, and result aggregation.
 */
abstract class ClassifierBenchTask : BenchTask<ClassifierInferResult>() {

    /**
     * Label list addressed by index: val.txt entries and model output indices both point into it.
     */
    protected val labels by lazy { AssetLoader.loadLabels(App.instance, "labels_without_background.txt") }
    // Maps a lower-cased image file name to its expected label.
    private val labelMap: Map<String, String> by lazy { AssetLoader.loadLabels(App.instance, "val.txt").asSequence().map { it.split(" ").run{ Pair(get(0).lowercase(), labels[get(1).toInt()]) } }.toMap() }

    override val imageSetPath: String = "classify_image_set"
    final override val expectedCount: Int = 100

    var inferTime = 0.0f
        protected set

    override val result = SingleBenchResult.createClassifier()

    /**
     * Rank 1 counts toward both totals and rank 5 only toward top-5. For example, 100 results with
     * 70 at rank 1 and 15 at rank 5 give 0.70 and 0.85. With no results both ratios are 0/0, which
     * is NaN.
     */
    protected fun computeAccuracy() {
        var top1 = 0
        var top5 = 0
        for (inferResult in mutableResults) {
            if (inferResult.rank == 1) {
                top1 += 1
                top5 += 1
            }
            if (inferResult.rank == 5) {
                top5 += 1
            }
        }
        Logger.e("fzp", " top1: $top1, top5: $top5")
        val p1 = top1.toFloat() / mutableResults.size
        val p5 = top5.toFloat() / mutableResults.size
        result.p1 = p1
        // The top-5 ratio goes into p2.
        result.p2 = p5
        result.fps = this.fps
        BenchManager.addResult(result)
    }

    /** Returns 1 if the expected label is the top guess, 5 if it is among the others, -1 if missing. */
    fun findRank(imagePath: String, labels: List<String>): Int {
        // Keeps only the text after the last slash, lower-cased to match the labelMap keys. A file
        // that is not in labelMap looks up null, so indexOf returns -1.
        val fileName = imagePath.replace(Regex("^.*/"), "").lowercase()
        val index = labels.indexOf(labelMap.get(fileName))
        if (index != -1) {
            return if (index == 0) {
                1
            } else {
                5
            }
        } else {
            return -1
        }
    }

    companion object {
        /**
         * Sorts indices by confidence, highest first, and keeps at most five. sortedWith is
         * stable, so ties keep the lower index first; for example [0.1, 0.7, 0.2] gives [1, 2, 0].
         */
        fun topFiveIndices(inference: FloatArray): List<Int> {
            return inference.mapIndexed { index, confidence ->
                ClassifierRecognition(index, "", confidence)
            }.sortedWith(Comparator { o1, o2 ->
                compareValues(o2.confidence, o1.confidence)
            }).let { it.subList(0, minOf(5, it.size)) }.map { it.id }
        }
    }
}
