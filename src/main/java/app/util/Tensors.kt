package app.util

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.ceil

/**
 * Splits the list into [n] groups of ceil(size / n) items, in order; the last group may be shorter. With [looping] the
 * list is repeated from its start until every group is full, e.g. 5 items in 2 groups give [0,1,2] and [3,4,0].
 */
fun <T> List<T>.chunkList(n: Int, looping: Boolean = false): List<List<T>> {
    if (isEmpty() || n <= 0) return emptyList()
    val groupSize = ceil(size / n.toDouble()).toInt()
    val items = if (looping) List(groupSize * n) { this[it % size] } else this
    return items.chunked(groupSize)
}

/** [chunkList] written as a plain call; [groupCount] is the number of groups. */
@JvmName("chunkListOf")
fun <T> chunkList(list: List<T>, groupCount: Int, isLooping: Boolean = false): List<List<T>> =
    list.chunkList(groupCount, isLooping)

/** Consecutive pieces of [pieceLen] values; the last piece holds what is left. */
fun FloatArray.splitFloatArray(pieceLen: Int): List<FloatArray> {
    if (pieceLen <= 0) return emptyList()
    return (indices step pieceLen).map { copyOfRange(it, minOf(it + pieceLen, size)) }
}

@JvmName("splitFloatArrayOf")
fun splitFloatArray(array: FloatArray, pieceLen: Int): List<FloatArray> = array.splitFloatArray(pieceLen)

/** The pixels of a [size] x [size] image (the bitmap scaled when it has another size), row by row. */
private fun Bitmap.squarePixels(size: Int): IntArray {
    val source = if (width == size && height == size) this else Bitmap.createScaledBitmap(this, size, size, true)
    val pixels = IntArray(size * size)
    source.getPixels(pixels, 0, size, 0, 0, size, size)
    if (source !== this) source.recycle()
    return pixels
}

private fun red(pixel: Int) = pixel shr 16 and 0xff
private fun green(pixel: Int) = pixel shr 8 and 0xff
private fun blue(pixel: Int) = pixel and 0xff
private fun alpha(pixel: Int) = pixel ushr 24

/** Planar bytes, one plane per channel in the order R, G, B (A): [channels] * [side] * [side] bytes. */
fun Bitmap.toPlanarRgbBytes(side: Int, channels: Int): ByteArray {
    val pixels = squarePixels(side)
    val planes = arrayOf(::red, ::green, ::blue, ::alpha)
    val bytes = ByteArray(channels * pixels.size)
    for (c in 0 until channels) {
        val plane = planes[c]
        for (i in pixels.indices) {
            bytes[c * pixels.size + i] = plane(pixels[i]).toByte()
        }
    }
    return bytes
}

@JvmName("toPlanarRgbBytesOf")
fun toPlanarRgbBytes(bitmap: Bitmap, side: Int, channels: Int): ByteArray = bitmap.toPlanarRgbBytes(side, channels)

/** Interleaved R, G, B floats, each (value - its channel's mean) / [std]. */
fun Bitmap.toNormalizedRgbArray(modelSize: Int, meanR: Float, meanG: Float, meanB: Float, std: Float): FloatArray {
    val pixels = squarePixels(modelSize)
    val out = FloatArray(pixels.size * 3)
    for (i in pixels.indices) {
        out[i * 3] = (red(pixels[i]) - meanR) / std
        out[i * 3 + 1] = (green(pixels[i]) - meanG) / std
        out[i * 3 + 2] = (blue(pixels[i]) - meanB) / std
    }
    return out
}

@JvmName("toNormalizedRgbArrayOf")
fun toNormalizedRgbArray(bitmap: Bitmap, modelSize: Int, meanR: Float, meanG: Float, meanB: Float, std: Float): FloatArray =
    bitmap.toNormalizedRgbArray(modelSize, meanR, meanG, meanB, std)

/** Interleaved B, G, R floats, each (value - its channel's mean) / [std]. */
fun Bitmap.toNormalizedBgrArray(size: Int, meanB: Float, meanG: Float, meanR: Float, std: Float): FloatArray {
    val pixels = squarePixels(size)
    val out = FloatArray(pixels.size * 3)
    for (i in pixels.indices) {
        out[i * 3] = (blue(pixels[i]) - meanB) / std
        out[i * 3 + 1] = (green(pixels[i]) - meanG) / std
        out[i * 3 + 2] = (red(pixels[i]) - meanR) / std
    }
    return out
}

private fun directBuffer(bytes: Int): ByteBuffer = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder())

private fun FloatArray.toFloatBuffer(): ByteBuffer {
    val buffer = directBuffer(size * 4)
    buffer.asFloatBuffer().put(this)
    return buffer
}

/** [toNormalizedRgbArray] as float32 values in a direct native-order buffer at position 0. */
fun Bitmap.toNormalizedRgbBuffer(size: Int, meanR: Float, meanG: Float, meanB: Float, std: Float): ByteBuffer =
    toNormalizedRgbArray(size, meanR, meanG, meanB, std).toFloatBuffer()

/** [toNormalizedBgrArray] as float32 values in a direct native-order buffer at position 0. */
fun Bitmap.toNormalizedBgrBuffer(size: Int, meanB: Float, meanG: Float, meanR: Float, std: Float): ByteBuffer =
    toNormalizedBgrArray(size, meanB, meanG, meanR, std).toFloatBuffer()

private fun Bitmap.toByteBuffer(size: Int, vararg channels: (Int) -> Int): ByteBuffer {
    val pixels = squarePixels(size)
    val buffer = directBuffer(pixels.size * channels.size)
    for (pixel in pixels) {
        for (channel in channels) {
            buffer.put(channel(pixel).toByte())
        }
    }
    buffer.rewind()
    return buffer
}

/** Interleaved R, G, B bytes (uint8) in a direct buffer at position 0. */
fun Bitmap.toRgbBuffer(size: Int): ByteBuffer = toByteBuffer(size, ::red, ::green, ::blue)

/** Interleaved B, G, R bytes (uint8) in a direct buffer at position 0. */
fun Bitmap.toBgrBuffer(size: Int): ByteBuffer = toByteBuffer(size, ::blue, ::green, ::red)

/** The interleaved R, G, B bytes of a uint8 image input, in a direct buffer at position 0 as the interpreter takes it. */
fun Bitmap.toRgbBytes(size: Int): ByteBuffer = toRgbBuffer(size)

/** Interleaved A, R, G, B bytes, 4 * [size] * [size] of them. */
fun Bitmap.toArgbBytes(size: Int): ByteArray {
    val pixels = squarePixels(size)
    val bytes = ByteArray(pixels.size * 4)
    for (i in pixels.indices) {
        bytes[i * 4] = alpha(pixels[i]).toByte()
        bytes[i * 4 + 1] = red(pixels[i]).toByte()
        bytes[i * 4 + 2] = green(pixels[i]).toByte()
        bytes[i * 4 + 3] = blue(pixels[i]).toByte()
    }
    return bytes
}

/** Element-wise this - [other], over the shorter length. */
fun FloatArray.subtractArrays(other: FloatArray): FloatArray = FloatArray(minOf(size, other.size)) { this[it] - other[it] }

private val punctuation = Regex("[!\"#$%&'()*+,\\-./:;<=>?@\\[\\\\\\]^_`{|}~]")
private val articles = Regex("\\b(a|an|the)\\b")

/** SQuAD answer normalisation: lower case, no punctuation, no articles (a, an, the), single spaces. */
fun normalizeText(text: String): String =
    text.lowercase().replace(punctuation, "").replace(articles, " ").split(Regex("\\s+")).filter { it.isNotEmpty() }
        .joinToString(" ")
