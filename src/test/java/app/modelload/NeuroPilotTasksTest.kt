/*
 * Runs the benchmark tasks chosen for a MediaTek phone on small generated data sets and checks
 * that their results follow from the pixels and text given. Each test writes placeholder model
 * files and inputs under the paths from BenchTask.resolvePath, then calls setup and run on the
 * task and inspects getResults and result. The @Before step presents the board as mt6893 and
 * reruns the static initializers of two bench classes, so the folders they hold are read again for
 * this test.
 */
package app.modelload

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import app.facenet.FaceNetBenchmark
import app.facenet2.FaceEmbeddingTask
import app.inference.MultiModelTask
import app.inference4.ModelBenchmark
import app.tflite.gpu.GpuTfliteBertModel
import bench.base.BenchTask
import bench.superres.SuperResolutionTask
import com.talrobex.dorvizo.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import app.bench.bokeh.BokehBenchmark
import app.superres.SuperResolutionBench
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A MediaTek phone (ro.board.platform / ro.hardware "mt6893") on Android 15: the tasks BenchManager picks
 * there (MediaTekChipTest) run on mtk_101_v1-style data made here (NeuroPilot placeholder models, see
 * com.mediatek.standin.PlaceholderModel) and give results computed from the images.
 */
@RunWith(RobolectricTestRunner::class)
class NeuroPilotTasksTest {

    @Before
    fun presentMediaTekPhone() {
        // Overridden before each test, so code that reads these properties sees a MediaTek board.
        ShadowSystemProperties.override("ro.board.platform", "mt6893")
        ShadowSystemProperties.override("ro.hardware", "mt6893")
        // each test has its own files folder: the benches read their folders again
        ReflectionHelpers.callStaticMethod<Any>(SuperResolutionBench::class.java, "__staticInitializer__")
        ReflectionHelpers.callStaticMethod<Any>(BokehBenchmark::class.java, "__staticInitializer__")
    }

    /**
     * Deletes and recreates the folder, so files from an earlier test or run are not picked up.
     */
    private fun dir(name: String) = File(BenchTask.resolvePath(name)).apply { deleteRecursively(); mkdirs() }

    /**
     * Writes the format line, then one key=value line per argument, such as op=upscale or
     * input=1,8,8,3.
     */
    private fun model(name: String, vararg lines: String) =
        File(BenchTask.resolvePath(name)).apply {
            parentFile!!.mkdirs()
            writeText((listOf("format=neuropilot-placeholder/1") + lines).joinToString("\n"))
        }

    /**
     * Fills a side x side bitmap pixel by pixel and saves it as PNG, which is lossless, so the
     * colors read back unchanged.
     */
    private fun png(file: File, side: Int, color: (x: Int, y: Int) -> Int) {
        val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        for (y in 0 until side) for (x in 0 until side) bitmap.setPixel(x, y, color(x, y))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun belowAndroidRTheFirstSdkRunsTheModel() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is set to 29 here and restored in finally, so later tests see the real level
        // even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            assertEquals(com.mediatek.neuropilot.Platform.b, com.mediatek.neuropilot.Platform.b())
            // The input shape 1,1,2,3 holds 6 bytes and the output 1,3,6,3 holds 3*6*3 = 54, which
            // sets the buffer sizes below.
            val path = model("sr_q.tflite", "op=upscale", "input=1,1,2,3", "output=1,3,6,3").path
            val (old, s) = createModelPair(path)
            // At SDK 29 only the first model of the pair is made.
            assertNull(s)
            val output = ByteBuffer.allocateDirect(54).order(ByteOrder.nativeOrder())
            // The input is one black pixel followed by one pixel of 90s. Output byte 51 starts the
            // last pixel (row 2, column 5), and column 5 comes from input column 1, so it reads
            // 90.
            old!!.d(ByteBuffer.allocateDirect(6).put(byteArrayOf(0, 0, 0, 90, 90, 90)), output)
            // A position of 54 means the whole output was written.
            assertEquals(54, output.position())
            assertEquals(0, output.get(0).toInt())
            assertEquals(90, output.get(51).toInt())
            old.close()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun superResolutionUpscalesEachImageThreefold() {
        model("super_resolution.tflite", "op=upscale", "input=1,8,8,3", "output=1,24,24,3")
        val images = dir("sr_image_set")
        val originals = dir("sr_ori_set")
        // Eight flat colors, one per image: red rises by 30 and green falls by 20 per index, so
        // index 2 is rgb(60, 160, 90).
        val colors = (0 until 8).map { Color.rgb(30 * it, 200 - 20 * it, 90) }
        colors.forEachIndexed { i, c ->
            png(File(images, "sr$i.png"), 8) { _, _ -> c }
            // Each 8x8 image gets a 24x24 original of the same color to compare against.
            png(File(originals, "sr$i.png"), 24) { _, _ -> c }
        }
        val task = SuperResolutionTask()
        task.setup()
        task.run()

        val results = task.getResults()
        assertTrue(results.isNotEmpty())
        for (r in results) {
            // Recovers the color index from the file name, so …/sr3.png gives 3.
            val i = r.imagePath.substringAfterLast("sr").substringBefore(".png").toInt()
            assertEquals(24, r.resultBitmap.width)
            // The center of a flat image must keep its exact color after upscaling.
            assertEquals(colors[i], r.resultBitmap.getPixel(12, 12))
            assertTrue(r.psnr > 40)
        }
        assertTrue(task.result.fps > 0 && task.result.fps.isFinite())
    }

    @Test
    fun faceEmbeddingsArePooledFromThePixels() {
        model("facenet.tflite", "op=embed", "input=1,16,16,3", "output=1,32")
        val images = dir("face_net_set")
        // pairs.txt (asset) names the images; one grey per identity (same-face pairs joined)
        val pairs = FaceNetBenchmark.loadPairs()
        val chosen = mutableListOf<app.facenet.PairData>()
        // Takes pairs from the start until there are at least two same-face pairs, two other pairs
        // and six pairs in all.
        for (p in pairs) {
            chosen += p
            if (chosen.count { it.isSame == "1" } >= 2 && chosen.count { it.isSame != "1" } >= 2 && chosen.size >= 6) break
        }
        val names = chosen.flatMap { listOf(it.name1, it.name2) }.distinct()
        // A union-find over image names: each name starts as its own root, and each same-face pair
        // joins two roots, so the pictures of one person share a root.
        val group = names.associateWith { it }.toMutableMap()
        fun root(n: String): String = if (group[n] == n) n else root(group[n]!!)
        // Scans all pairs, but only those whose two names were both chosen, so chosen names linked
        // by any such pair end up in one group.
        pairs.filter { it.isSame == "1" && it.name1 in group && it.name2 in group }.forEach { group[root(it.name1)] = root(it.name2) }
        val roots = names.map { root(it) }.distinct()
        // Spreads the groups evenly over greys 20..220, so three roots get 20, 120 and 220. maxOf
        // keeps a single root from dividing by zero.
        val grey = names.associateWith { 20 + 200 * roots.indexOf(root(it)) / maxOf(1, roots.size - 1) }
        names.forEach { n -> png(File(images, n), 16) { _, _ -> Color.rgb(grey[n]!!, grey[n]!!, grey[n]!!) } }

        val task = FaceEmbeddingTask()
        task.setup()
        task.run()

        assertTrue(task.getResults().isNotEmpty())
        for (r in task.getResults()) {
            val v = grey[r.imagePath.substringAfterLast(File.separator)]!!
            // the task quantizes each channel; the placeholder model averages runs of 24 bytes, minus 128
            val q = ((v - 127.5) / 128 / 0.007106984965503216 + 132).coerceIn(0.0, 255.0).toInt()
            r.inferResult.forEach { assertEquals((q - 128).toByte().toFloat(), it, 0f) }
        }
        assertTrue(task.result.p1 in 0f..1f)
    }

    @Test
    fun faceRunInterruptedBeforeSetupStillEvaluates() {
        // Runs the previous test first, to lay down the model and images.
        faceEmbeddingsArePooledFromThePixels()
        val task = FaceEmbeddingTask()
        // the screen's timed finish came first: what the runners give is still counted
        task.interrupt()
        // setup and run go ahead after the interrupt, and results must still appear.
        task.setup()
        task.run()
        assertTrue(task.getResults().isNotEmpty())
    }

    @Test
    fun bokehMaskFollowsBrightness() {
        // The segmentation model gives 21 classes per pixel. The second model reduces them to one
        // int64 class per pixel.
        model("deeplabv3.tflite", "op=segment", "input=1,32,32,3", "output=1,32,32,21", "foreground=15")
        model("evrerex_post.tflite", "op=argmax", "input=1,32,32,21", "output=1,32,32", "output.type=int64")
        // a bright checkerboard is all mask (kept sharp), a dark one is all background (blurred)
        fun runOn(low: Int, high: Int): Float {
            // Both folders get the same nine checkerboards, each shifted by i, so every image
            // matches its original.
            val images = dir("bokeh_image_set")
            val originals = dir("bokeh_ori_set")
            for (i in 0 until 9) {
                val draw = { x: Int, y: Int -> if ((x + y + i) % 2 == 0) Color.rgb(low, low, low) else Color.rgb(high, high, high) }
                png(File(images, "b$i.png"), 32, draw)
                png(File(originals, "b$i.png"), 32, draw)
            }
            // A new task for each call, so the second run reads only the dark images.
            val task = MultiModelTask()
            task.setup()
            task.run()
            assertTrue(task.getResults().isNotEmpty())
            return task.result.p1
        }
        val bright = runOn(170, 250)
        val dark = runOn(0, 100)
        assertTrue("bright $bright dark $dark", bright > dark + 10)
    }

    @Test
    fun classifierScoresComeFromThePixels() {
        // 1000 output classes; the labels in val.txt are compared against them.
        model("resnet50.tflite", "op=classify", "input=1,32,32,3", "output=1,1000")
        val images = dir("classify_image_set")
        // The first eight non-blank lines of val.txt, each a file name and a label.
        val entries = App.instance.assets.open("val.txt").bufferedReader().readLines()
            .filter { it.isNotBlank() }.take(8).map { it.split(" ").let { p -> p[0] to p[1].trim().toInt() } }
        for ((name, label) in entries) {
            // the placeholder's top class is floor(share of bright pixels * 1000)
            val bright = Math.round((label + 0.5) * 32 * 32 / 1000).toInt()
            // White fills the first pixels in row order, up to that count.
            png(File(images, name), 32) { x, y -> if (y * 32 + x < bright) Color.WHITE else Color.BLACK }
        }
        val task = ModelBenchmark()
        task.setup()
        task.run()

        assertNotNull(task.getResults().firstOrNull())
        // A rank of 1 means the label was the top class; with every image at rank 1, p1 is 1.
        task.getResults().forEach { assertEquals(it.imagePath, 1, it.rank) }
        assertEquals(1f, task.result.p1, 0f)
    }

    @Test
    fun bertAnswersThroughTheGpuDelegatedTflite() {
        // on MediaTek BERT runs on TensorFlow Lite with its GPU delegate (placeholder format: the TFLite stand-in's)
        val ids = """{"shape":[1,384],"type":"INT32"}"""
        val logits = """{"shape":[1,384],"type":"FLOAT32"}"""
        File(BenchTask.resolvePath("mobile_bert.tflite")).apply { parentFile!!.mkdirs() }
            .writeText("""{"task":"bert","inputs":[$ids,$ids,$ids],"outputs":[$logits,$logits]}""" + "\n")
        // One context with two questions, each answered by a span of that context.
        File(BenchTask.resolvePath("mobile_bert.json")).writeText(
            """[{"context":"the story goes alpha beta gamma omega and ends","qas":[""" +
                """{"answers":["beta gamma"],"question":"what lies between alpha and omega","id":"q1"},""" +
                """{"answers":["ends"],"question":"what comes after omega and","id":"q2"}]}]"""
        )
        val task = GpuTfliteBertModel()
        task.setup()
        task.run()

        assertEquals(listOf("beta gamma", "ends"), task.getResults().map { it.text })
        // p1 of 100 means both answers matched.
        assertEquals(100f, task.result.p1, 0f)
        assertEquals(2, task.result.runMode)
    }
}
