/*
 * Data holder for a pair of embeddings and whether they show the same face.
 */
package app.facenet

data class Embedding(
    val output1: FloatArray,
    val output2: FloatArray,
    val isSame: Boolean,
)
