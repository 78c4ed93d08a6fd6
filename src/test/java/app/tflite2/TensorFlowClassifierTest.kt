/*
 * Checks the image classifier's top-1 and top-5 accuracy against val.txt. For each of the 100
 * listed files, a 224x224 PNG is written whose count of bright pixels encodes a chosen class.
 * Before that, a model header with one 1x224x224x3 FLOAT32 input and one 1xN FLOAT32 output is
 * written, where N is the label count. After isComplete, setup and run, the task must return one
 * result per image, score 0.70 and 0.80, and rank the first val.txt image's true label first.
 */
package app.tflite2

import assets.AssetLoader
import bench.base.BenchData
import com.talrobex.dorvizo.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class TensorFlowClassifierTest {
    /** The stand-in's class k image: round((k + 0.5) * pixels / classes) bright pixels, then dark ones. */
    private fun picture(k: Int, classes: Int): IntArray {
        // The 0.5 centres each class in its band: with classes = 1000, class 3 gives round(3.5 *
        // 50176 / 1000) = 176 bright pixels.
        val bright = ((k + 0.5) * 224 * 224 / classes).roundToInt()
        return IntArray(224 * 224) { if (it < bright) BenchData.grey(230) else BenchData.grey(20) }
    }

    @Test
    fun accuracyIsCountedAgainstValTxt() {
        val labels = AssetLoader.loadLabels(App.instance, "labels_without_background.txt")
        // Each val.txt line is a file name and a class index separated by a space; the
        // destructuring takes the first two parts.
        val expected = AssetLoader.loadLabels(App.instance, "val.txt").map { it.split(" ").let { (name, index) -> name to index.toInt() } }
        assertEquals(100, expected.size)
        BenchData.writeModel("resnet50.tflite", "classification",
            listOf(listOf(1, 224, 224, 3) to "FLOAT32"), listOf(listOf(1, labels.size) to "FLOAT32"))
        val images = BenchData.dir("classify_image_set")
        expected.forEachIndexed { i, (name, k) ->
            // 70 pictures of their val.txt class, 10 two classes off (still in the top 5), 20 ten classes off
            val shown = when {
                i < 70 -> k
                // Shifting down when k + 2 would pass the last label keeps every shown class a
                // valid index; the ten-off case does the same with 10.
                i < 80 -> if (k + 2 < labels.size) k + 2 else k - 2
                else -> if (k + 10 < labels.size) k + 10 else k - 10
            }
            BenchData.writePng(File(images, name), 224, 224, picture(shown, labels.size))
        }

        val task = TensorFlowClassifier()
        assertTrue(task.isComplete())
        task.setup()
        task.run()

        assertEquals(100, task.getResults().size)
        assertEquals(0.70f, task.result.p1, 1e-4f)
        // Top-5 counts the 70 exact pictures plus the 10 two-off ones: 80 / 100 = 0.80.
        assertEquals(0.80f, task.result.p2, 1e-4f)
        val first = task.getResults().first { File(it.imagePath).name == expected[0].first }
        assertEquals(labels[expected[0].second], first.labels[0])
        assertTrue(task.result.fps > 0f && task.result.fps.isFinite())
        task.reset()
    }
}
