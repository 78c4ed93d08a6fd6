/*
 * Per-image record of top labels, timing, image path and findRank result.
 */
package app.classify

data class ClassifierInferResult(
    val labels: List<String>, var inferTime: Float, var imagePath: String, var rank: Int
)
