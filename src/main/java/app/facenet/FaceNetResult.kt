/*
 * Embedding output and source image path for one inferred image, plus the batch inference time.
 */
package app.facenet

data class FaceNetResult(
    val inferResult: FloatArray,
    val imagePath: String,
    val inferTime: Long,
)
