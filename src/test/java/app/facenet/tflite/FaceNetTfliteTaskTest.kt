/*
 * Builds a face-verification set of 214 generated pictures, two per same-person pair in the pairs
 * asset, then runs FaceNetTfliteTask on it. The second picture of each pair is a slightly noisy
 * copy of the first for persons 0..79 and a negative of it for persons 80..106. The validation
 * rate is expected to be the share of noisy pairs, 80 of 107.
 */
package app.facenet.tflite

import app.facenet.FaceNetBenchmark
import bench.base.BenchData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class FaceNetTfliteTaskTest {
    /** Person [id]'s face: 8 x 8 blocks of grey levels drawn from the id. */
    private fun face(id: Int): IntArray {
        // Seeding with the id gives both pictures of a person the same blocks.
        val random = Random(id)
        // Levels run from 30 to 225, so noise of -3..3 or taking 255 - v stays inside 0..255.
        val blocks = IntArray(64) { 30 + random.nextInt(196) }
        // Pixel it sits at row it/64 and column it%64, and dividing each by 8 picks a block. For
        // example, pixel 600 is row 9, column 24, which is block 1*8+3 = 11.
        return IntArray(64 * 64) { blocks[(it / 64 / 8) * 8 + it % 64 / 8] }
    }

    @Test
    fun validationRateComesFromThePairs() {
        // Describes a model with one 1x160x160x3 float input and a 128-float output for the task
        // to load.
        BenchData.writeModel("facenet.tflite", "face_embedding",
            listOf(listOf(1, 160, 160, 3) to "FLOAT32"), listOf(listOf(1, 128) to "FLOAT32"))
        val pairs = FaceNetBenchmark.loadPairs()
        assertEquals(107, pairs.count { it.isSame == "1" })
        val dir = BenchData.dir("face_net_set")
        for (i in 0 until 214) {
            // Pictures 2k and 2k+1 belong to person k.
            val id = i / 2
            val levels = face(id)
            // persons 0..79: the second picture is the first with a little noise; persons 80..106: its negative
            val noise = Random(1000 + i)
            val pixels = levels.map { v ->
                when {
                    i % 2 == 0 -> BenchData.grey(v)
                    id < 80 -> BenchData.grey(v + noise.nextInt(-3, 4))
                    else -> BenchData.grey(255 - v)
                }
            }.toIntArray()
            BenchData.writePng(File(dir, "face_%03d.png".format(i)), 64, 64, pixels)
        }

        val task = FaceNetTfliteTask()
        assertTrue(task.isComplete())
        task.setup()
        task.run()

        assertEquals(214, task.getResults().size)
        // Only the 80 noisy pairs should match, giving 80/107 ≈ 0.748.
        assertEquals(80f / 107f, task.result.p1, 1e-4f)
        assertEquals(task.accuracy, task.result.p1, 0f)
        assertEquals(0.001f, task.result.p2, 0f)
        assertTrue(task.threshold > 0f)
        assertTrue(task.result.fps > 0f && task.result.fps.isFinite())
        task.reset()
    }
}
