package vendor

import app.bench.bokeh.BokehBenchmark
import app.bench.bokeh.BokehResult
import app.classify.ClassifierInferResult
import app.device.CpuInfo
import assets.AssetLoader
import bench.base.BenchTask
import com.qualcomm.qti.zalronia.ZALRONIAManager
import com.talrobex.dorvizo.App
import dorvizo.BenchManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.roundToInt

/** The soc id a Qualcomm phone shows in /sys/devices/soc0/soc_id, read by CpuInfo.getSocId. */
@Implements(CpuInfo::class)
class ShadowSocId {
    @Implementation
    fun getSocId(): String = id

    companion object {
        @JvmStatic
        var id = ""

        @Resetter
        @JvmStatic
        fun reset() {
            id = ""
        }
    }
}

/**
 * Presents the phone as a chip and lets CpuInfo and BenchManager (objects, instrumented by the
 * tests' @Config) read it again, so BenchManager picks its tasks for this chip.
 */
fun presentChip(socId: String = "", boardPlatform: String = "", hardware: String = "") {
    ShadowSocId.id = socId
    ShadowSystemProperties.override("ro.board.platform", boardPlatform)
    ShadowSystemProperties.override("ro.hardware", hardware)
    ShadowBuild.setHardware(hardware)
    readChipAgain()
}

/** Back to this host as it is, for the tests that run after in the same sandbox. */
fun forgetChip() {
    ShadowSocId.id = ""
    ShadowSystemProperties.reset()
    ShadowBuild.reset()
    readChipAgain()
}

private fun readChipAgain() {
    ReflectionHelpers.callStaticMethod<Any>(CpuInfo::class.java, "__staticInitializer__")
    ReflectionHelpers.callStaticMethod<Any>(BenchManager::class.java, "__staticInitializer__")
}

/** The resource zip's content, made small: stand-in models (stubs/native/stub_model.h), images. */
object VendorData {
    val root: File get() = File(BenchTask.resolvePath("")).apply { mkdirs() }

    fun model(task: String, vararg tensors: String): String =
        "DORVIZO-STUB-MODEL 1\ntask $task\n${tensors.joinToString("\n")}\nend\n"

    fun writeModel(name: String, text: String) = File(root, name).writeText(text)

    fun png(file: File, width: Int, height: Int, rgb: (x: Int, y: Int) -> Int): File {
        file.parentFile?.mkdirs()
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, rgb(x, y))
        ImageIO.write(image, "png", file)
        return file
    }

    fun gray(v: Int) = (v shl 16) or (v shl 8) or v

    /** One SNPE entry: model file next to the config, bulkSize images in batches of batch. */
    fun snpeEntry(name: String, bulkSize: Int, batch: Int) =
        """{"name":"$name","modelFile":"$name.dlc","bulkSize":$bulkSize,"buildConfig":[{"runtime":"DSP",""" +
            """"userBufferMode":"float","performanceProfile":"burst","enableCPUFallback":"true","batch":$batch}]}"""

    fun writeSnpeConfig(vararg entries: String) {
        File(root, "qual_model_configs.json").writeText("""{"models":[${entries.joinToString(",")}]}""")
        // ZALRONIAManager parses the config once per process; each test has its own data folder.
        ReflectionHelpers.setStaticField(ZALRONIAManager::class.java, "sInitialized", false)
    }

    /**
     * count images of side x side in classify_image_set, image i drawn as class k = 97 i % 1000 the
     * stand-ins' way: round((k + 0.5) * side * side / 1000) bright pixels, then dark ones.
     */
    fun writeClassifierImages(count: Int, side: Int) {
        repeat(count) { i ->
            val k = 97 * i % 1000
            val bright = ((k + 0.5) * side * side / 1000).roundToInt()
            png(File(root, "classify_image_set/img_%03d_%03d.png".format(i, k)), side, side) { x, y ->
                gray(if (y * side + x < bright) 230 else 20)
            }
        }
    }

    /** Each image's top label is the label of the class drawn in it. */
    fun assertLabelsFollowDrawnClass(results: List<ClassifierInferResult>, count: Int) {
        val labels = AssetLoader.loadLabels(App.instance, "labels_without_background.txt")
        assertEquals(count, results.size)
        results.forEach { assertEquals(labels[it.imagePath.substringAfterLast('_').substringBefore('.').toInt()], it.labels[0]) }
    }

    /** A bright and a dark checkerboard in bokeh_image_set and, as references, in bokeh_ori_set. */
    fun writeBokehImages(size: Int) {
        for ((name, low, high) in listOf(Triple("bright", 180, 255), Triple("dark", 0, 90))) {
            val pixel = { x: Int, y: Int -> gray(if ((x + y) % 2 == 0) low else high) }
            png(File(root, "bokeh_image_set/$name.png"), size, size, pixel)
            png(File(BokehBenchmark.getOriImageDir(), "$name.png"), size, size, pixel)
        }
    }

    /** The mask keeps the bright image as it is and blurs the dark one. */
    fun assertBrightKeptDarkBlurred(task: BenchTask<BokehResult>) {
        assertEquals(2, task.getResults().size)
        val psnr = task.imagePaths.zip(task.getResults()).associate { (path, r) -> path.substringAfterLast('/') to r.psnr }
        assertTrue("$psnr", psnr.getValue("bright.png") > psnr.getValue("dark.png"))
    }

    const val CONTEXT = "The quick brown fox jumps over the lazy dog near the river bank"

    fun writeQuestions() {
        File(root, "mobile_bert.json").writeText(
            """[{"context":"$CONTEXT","qas":[""" +
                """{"answers":["the lazy dog"],"question":"What does the fox jump over?","id":"q1"},""" +
                """{"answers":["the river bank"],"question":"Where is the dog?","id":"q2"}]}]"""
        )
    }

    /** Every answer is a run of the context's words picked by the logits. */
    fun assertAnswersFromContext(answers: List<qa.bert.Answer>) {
        assertEquals(listOf("q1", "q2"), answers.map { it.id })
        answers.forEach { assertTrue(it.text, it.text.isNotBlank() && CONTEXT.contains(it.text)) }
    }
}
