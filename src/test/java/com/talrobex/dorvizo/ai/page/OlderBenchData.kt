package com.talrobex.dorvizo.ai.page

import android.app.Activity
import android.content.Intent
import bench.base.BenchTask
import com.talrobex.dorvizo.ai.model.ModelSamples
import com.talrobex.dorvizo.ai.score.ScoreManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubserver.StubServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** The older benchmark's data for the tests: sample images, model files and the server. */
object OlderBenchData {
    /** One stand-in server for the whole run, set before analytics.UrlConfig loads. */
    val server: StubServer by lazy {
        StubServer.start(0).also { System.setProperty("dorvizo.server", it.baseUrl()) }
    }

    /** count PNG samples in misc_image_set, each a dark picture with a bright square in its own place. */
    fun writeSamples(count: Int): List<String> {
        val dir = File(BenchTask.resolvePath(ModelSamples.IMAGE_DIR))
        dir.deleteRecursively()
        dir.mkdirs()
        for (i in 0 until count) {
            val image = BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB)
            val g = image.createGraphics()
            g.color = Color(20 + 10 * i, 30, 60)
            g.fillRect(0, 0, 96, 64)
            g.color = Color(250, 200 - 20 * i, 40 + 30 * i)
            g.fillRect(8 + 12 * i, 6 + 6 * i, 30, 24)
            g.dispose()
            ImageIO.write(image, "png", File(dir, "sample_$i.png"))
        }
        return ModelSamples.all()
    }

    /** The four SNPE model files (their names tell the stand-in the network) and the labels. */
    fun writeModels() {
        val dir = File(BenchTask.resolvePath(ScoreManager.MODEL_DIR))
        dir.mkdirs()
        for (name in listOf("resnet34", "inception_v3", "ssd", "evrerex")) File(dir, "$name.dlc").writeText(name)
        File(dir, "labels.txt").writeText((0 until 1000).joinToString("\n") { "label_$it" })
    }

    /** Runs the main looper (and its clock) until the activity has started another one. */
    fun nextStarted(activity: Activity, timeoutMs: Long = 60_000): Intent {
        var intent: Intent? = null
        waitFor(timeoutMs) {
            intent = shadowOf(activity).nextStartedActivity
            intent != null
        }
        return intent!!
    }

    fun waitFor(timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }
}
