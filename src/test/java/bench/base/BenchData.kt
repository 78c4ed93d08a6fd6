package bench.base

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Writes a run's data under ai_data/ the way BenchTask.resolvePath finds it. */
object BenchData {
    fun dir(relative: String): File = File(BenchTask.resolvePath(relative)).apply { mkdirs() }

    /** A placeholder model file for the TensorFlow Lite stand-in: its one-line JSON header. */
    fun writeModel(name: String, task: String, inputs: List<Pair<List<Int>, String>>, outputs: List<Pair<List<Int>, String>>) {
        fun tensors(list: List<Pair<List<Int>, String>>) =
            list.joinToString(",", "[", "]") { (shape, type) -> """{"shape":${shape.joinToString(",", "[", "]")},"type":"$type"}""" }
        File(BenchTask.resolvePath(name)).apply { parentFile?.mkdirs() }
            .writeText("""{"task":"$task","inputs":${tensors(inputs)},"outputs":${tensors(outputs)}}""" + "\n")
    }

    /** A PNG of [width] x [height] opaque RGB pixels (0xRRGGBB), row by row. */
    fun writePng(file: File, width: Int, height: Int, pixels: IntArray) {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, width, height, pixels, 0, width)
        file.parentFile?.mkdirs()
        ImageIO.write(image, "png", file)
    }

    fun grey(v: Int): Int {
        val c = v.coerceIn(0, 255)
        return (c shl 16) or (c shl 8) or c
    }

    fun rgb(r: Double, g: Double, b: Double): Int =
        (r.toInt().coerceIn(0, 255) shl 16) or (g.toInt().coerceIn(0, 255) shl 8) or b.toInt().coerceIn(0, 255)
}
