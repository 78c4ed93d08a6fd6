/*
 * Scores face embeddings against labelled image pairs. Pairs are read from the pairs.txt asset and
 * kept in a companion list shared by every instance. For each pair, `evaluate` looks up both
 * embeddings in a map keyed by file name and computes their squared distance. `computeThreshold`
 * then picks a cut-off from the sorted distances of differing pairs and measures how many same
 * pairs fall at or below it. Subclasses set `fps` before calling `evaluate`, which fills `result`
 * and hands it to `BenchManager`.
 */
package app.facenet

import dorvizo.BenchManager
import app.util.subtractArrays
import bench.base.BenchTask
import com.talrobex.dorvizo.ai.page.data.SingleBenchResult
import reflectutil.Logger
import com.talrobex.dorvizo.App

abstract class FaceNetBenchmark : BenchTask<FaceNetResult>() {

    companion object {
        /**
         * Process-wide cache filled by the first `loadPairs` call; while it stays empty, each call
         * reads the asset again.
         */
        private val pairs = mutableListOf<PairData>()

        fun loadPairs(): List<PairData> {
            return if (pairs.isEmpty()) {
                val list = mutableListOf<PairData>()
                App.instance.assets.open("pairs.txt").bufferedReader().use {
                    // Each line: name1,name2,isSame
                    it.lineSequence().forEach {
                        // A line with fewer than three comma-separated fields, a blank line
                        // included, makes `info[1]` or `info[2]` throw.
                        val info = it.split(",")
                        list.add(
                            PairData(
                                name1 = info[0],
                                name2 = info[1],
                                isSame = info[2]
                            )
                        )
                    }
                }
                pairs.addAll(list)
                list
            } else {
                pairs
            }
        }
    }

    /**
     * Holds the first value returned by `computeThreshold`, the share of same pairs accepted at
     * the threshold, not a classification accuracy.
     */
    var accuracy = 0f
        protected set

    var threshold = 0f
        protected set

    override val result: SingleBenchResult = SingleBenchResult.createFaceNet()
    override val imageSetPath: String = "face_net_set"

    /**
     * `FaceNetRunner` also uses this as its batch size and as the denominator for progress.
     */
    final override val expectedCount: Int = 214

    // Returns the validation rate and the distance threshold at which the
    // false accept rate lies between 0.05% and 0.15%.
    private fun computeThreshold(
        actualIssame: List<Boolean>,
        dist: List<Float>,
    ): Pair<Float, Float> {
        val falseDistList = mutableListOf<Float>()
        val trueDistList = mutableListOf<Float>()
        for (n in actualIssame.indices) {
            if (actualIssame[n]) {
                trueDistList.add(dist[n])
            } else {
                falseDistList.add(dist[n])
            }
        }
        Logger.e(
            "jdoe",
            "falseDists is ${falseDistList.size} trueDists is ${trueDistList.size} "
        )
        val farUpperLimit = 0.0015
        val farLowerLimit = 0.0005
        falseDistList.sort()
        // The window search runs only when there are at least 667 differing pairs, since 1/n <
        // 0.0015 needs n > 666.7. Otherwise the smallest false distance is used. With n = 1000,
        // index 0 gives 0 and index 1 gives 0.001, so index 1 is chosen.
        val thresholdIndex =
            if (1 / falseDistList.size.toDouble() < farUpperLimit) {
                var firstIndex = 0
                for (index in 0 until falseDistList.size) {
                    val far = index / falseDistList.size.toDouble()
                    val isMeetRequest =
                        far > farLowerLimit && far < farUpperLimit
                    if (isMeetRequest) {
                        firstIndex = index
                        break
                    }
                }
                firstIndex
            } else {
                0
            }
        // Needs at least one differing pair, because an empty list has no index 0.
        val thresholdResult: Float = falseDistList[thresholdIndex]
        val trueDistListDetectSuccess: MutableList<Float> = mutableListOf()
        for (trueDist in trueDistList) {
            // A same-pair distance equal to the threshold counts as accepted; only strictly larger
            // ones count as misses.
            if (trueDist > thresholdResult) {
                trueDistListDetectSuccess.add(trueDist)
            }
        }
        // With 100 same pairs and 5 above the threshold, valPart is 0.05 and the result is 0.95.
        // With no same pairs this is 0/0, giving NaN.
        val valPart = trueDistListDetectSuccess.size.toFloat() / trueDistList.size
        val valResult = 1 - valPart
        return Pair(valResult, thresholdResult)
    }

    /**
     * Returns null when either name has no inference result, so `evaluate` skips that pair.
     */
    private fun makeEmbeddingPair(pair: PairData, resultMap: Map<String, FaceNetResult>): Embedding? {
        val result1 = resultMap[pair.name1]?.inferResult ?: return null
        val result2 = resultMap[pair.name2]?.inferResult ?: return null
        // Only the exact string "1" marks a same pair; any other value counts as different.
        val isSameResult = pair.isSame == "1"
        return Embedding(result1, result2, isSameResult)
    }

    /**
     * Map keys must be bare file names matching those in pairs.txt. `fps` must already be set,
     * since it is copied into the result.
     */
    protected fun evaluate(inferResults: Map<String, FaceNetResult>) {
        val dists = mutableListOf<Float>()
        val actuals = mutableListOf<Boolean>()
        loadPairs().forEach {
            val pair = makeEmbeddingPair(it, inferResults) ?: return@forEach
            // Squared euclidean distance between the two embeddings
            val result = pair.output1.subtractArrays(pair.output2).map {
                it * it
            }.sum()
            // Both lists are appended together, so index n in `dists` and `actuals` always refers
            // to the same pair.
            dists.add(result)
            actuals.add(pair.isSame)
        }
        Logger.e(
            "jdoe",
            "output actuals is ${actuals.size} output dists is ${dists.size} "
        )
        val pair = computeThreshold(actuals, dists)
        accuracy = pair.first
        threshold = pair.second
        Logger.e("asmith", "fps:${fps} calc end: VAL = $accuracy, threshold = $threshold")
        result.p1 = accuracy
        result.p2 = 0.001f
        result.fps = fps
        // Called only after p1, p2 and fps are written.
        BenchManager.addResult(result)
    }
}
