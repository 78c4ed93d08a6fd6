/*
 * Opens each debug screen of the test page on a phone presented as the Exynos 9925 chip and checks
 * that the figures it prints match the task it holds. Before each test, the chip is presented and
 * its device type name checked, BenchManager's tasks are made again for this test's data folder,
 * and the resource zip for that name is unpacked into it. After each test, the chip is forgotten.
 * A test clicks start, waits for the text views to fill, and rebuilds each expected string from
 * the task's results with the same formats.
 */
package com.talrobex.dorvizo.ai.page.test

import android.Manifest
import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.PagesTestSupport.waitUntil
import com.talrobex.dorvizo.ai.page.RunResources
import dorvizo.BenchManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import stubserver.ResourceZips
import vendor.forgetChip
import vendor.presentChip
import java.io.File

/**
 * The debug screens of ai/page/test on an Exynos 9925 phone: each is opened from TestActivity's
 * button, started, and shows the figures its Eden engine (stand-in runtimes libEdenAI,
 * libEdenAI9925) computed from the phone's resource data (the stand-in server's resource zip).
 */
@RunWith(RobolectricTestRunner::class)
class TestScreensTest {
    /**
     * Kept in the companion because JUnit builds a new instance for each test method, so an
     * instance field would not carry the zip from one test to the next.
     */
    companion object {
        /** The zip is made once for the whole class; each test unzips it into its own data folder. */
        private val zips = HashMap<String, ByteArray>()
    }

    @Before
    fun exynos9925WithItsResources() {
        presentChip(hardware = "s5e9925")
        val name = BenchManager.deviceTypeName
        // Fails before any screen runs if this chip does not map to samsung_102_v1, the name the
        // resource zip is made and cached under.
        assertEquals("samsung_102_v1", name)
        // each test has its own files folder: the benches read their folders again
        RunResources.tasksForThisDataFolder()
        // getOrPut makes the zip only the first time a name is asked for; later tests unpack the
        // cached bytes.
        RunResources.unpack(zips.getOrPut(name) { ResourceZips().make(name) })
    }

    @After
    fun hostAgain() = forgetChip()

    /** Clicks [buttonId] on TestActivity and builds the screen from the intent it started. */
    private fun <T : Activity> openFromTestActivity(buttonId: Int, screen: Class<T>): T {
        val test = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        test.findViewById<Button>(buttonId).performClick()
        val intent = shadowOf(test).nextStartedActivity
        // The started intent must target the expected screen class before that screen is built
        // from it, so a button wired to another screen fails here.
        assertEquals(screen.name, intent.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    private fun AppCompatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Waits for the screen's text [id] to show something other than [before], and returns it. */
    private fun AppCompatActivity.nextText(id: Int, before: String = "", timeoutMs: Long = 20_000): String {
        // Both conditions matter. An empty text means nothing is shown yet, and passing the
        // previous value makes the wait hold until the next item replaces it. Two equal texts in a
        // row would make this wait time out.
        waitUntil(timeoutMs) { text(id).isNotEmpty() && text(id) != before }
        return text(id)
    }

    @Test
    fun bertShowsTheEngineAnswers() {
        val screen = openFromTestActivity(R.id.mobile_bert_button, BertTestActivity::class.java)
        screen.findViewById<Button>(R.id.start).performClick()
        val figures = screen.nextText(R.id.exact_text, timeoutMs = 120_000)
        val task = screen.benchmark
        val answers = task.getResults().toList()
        // exact and f1 are the result's p1 and p2, each shown to two decimals, followed by the
        // FPS.
        assertEquals("exact: %.2f, f1: %.2f, FPS: %.2f".format(task.result.p1, task.result.p2, task.result.fps), figures)
        assertTrue(figures, task.result.p2 > 0f)
        val first = screen.nextText(R.id.content_text)
        val second = screen.nextText(R.id.content_text, first)
        // zip pairs the two shown texts with the first two answers in order and drops the rest.
        for ((shown, answer) in listOf(first, second).zip(answers)) {
            assertEquals("pos: ${answer.pos} \ntext:${answer.text} \ninferTime:${answer.inferTime} \nid:${answer.id}", shown)
        }
        // At least two different answer texts, so the shown answers are not one repeated string.
        assertTrue(answers.map { it.text }.distinct().size > 1)
    }

    @Test
    fun bokehShowsTheBlurredImagesAndTheirFigures() {
        val screen = openFromTestActivity(R.id.deeplable_button, BokehTestActivity::class.java)
        screen.findViewById<Button>(R.id.segmentation).performClick()
        // This is the longest timeout in the class; the summary it waits for is compared below
        // with all 205 results.
        val figures = screen.nextText(R.id.result_text, timeoutMs = 600_000)
        val task = screen.runner
        val results = task.getResults().toList()
        assertEquals(205, results.size)
        val psnr = results.map { it.psnr }.average()
        val ssim = results.map { it.ssim }.average()
        // Unlike the super resolution screen, this summary prints the SSIM mean before the PSNR
        // mean.
        assertEquals("ssimMean: %.2f, psnrMean: %.2f, FPS: %.2f".format(ssim, psnr, task.result.fps), figures)
        val first = screen.nextText(R.id.time_text)
        val second = screen.nextText(R.id.time_text, first)
        for ((shown, result) in listOf(first, second).zip(results)) {
            // Per-image lines show PSNR to two decimals and SSIM to four, with a space after the
            // line break.
            assertEquals("PSNR: %.2f\n SSIM: %.4f".format(result.psnr, result.ssim), shown)
        }
        waitUntil { screen.findViewById<ImageView>(R.id.result_image).drawable != null }
    }

    @Test
    fun classifierShowsEachImageWithItsLabels() {
        val screen = openFromTestActivity(R.id.classifier_button, ClassifierTestActivity::class.java)
        screen.findViewById<Button>(R.id.start).performClick()
        val accuracy = screen.nextText(R.id.accuracy_text, timeoutMs = 120_000)
        val task = screen.engine
        val results = task.getResults().toList()
        assertEquals("top1 : ${task.result.p1}, top5: ${task.result.p2}", accuracy)
        // top1 and top5 are printed unformatted, while FPS is cut to two decimals with no space
        // after its colon.
        assertEquals("FPS:${"%.2f".format(task.result.fps)}", screen.text(R.id.time_text))
        val first = screen.nextText(R.id.inference_result_text)
        val image = screen.findViewById<ImageView>(R.id.image_view)
        // The image shown with the first labels is 224 pixels wide.
        assertEquals(224, (image.drawable as BitmapDrawable).bitmap.width)
        val second = screen.nextText(R.id.inference_result_text, first)
        assertEquals(listOf("${results[0].labels}", "${results[1].labels}"), listOf(first, second))
        // the labels follow the pixels: the images of the resource do not all get one top 5
        assertTrue(results.map { it.labels }.distinct().size > 1)
    }

    @Test
    fun faceNetShowsTheValidationRate() {
        val screen = openFromTestActivity(R.id.facenet_button, FaceNetTestActivity::class.java)
        screen.findViewById<Button>(R.id.start).performClick()
        val shown = screen.nextText(R.id.result_text, timeoutMs = 120_000)
        val task = screen.engine
        // VAL and the threshold print as raw floats; only FPS is formatted.
        assertEquals("VAL = ${task.accuracy}, threshold = ${task.threshold}, FPS: ${"%.2f".format(task.result.fps)}", shown)
        assertTrue(shown, task.accuracy > 0f && task.threshold > 0f)
    }

    @Test
    fun superResolutionShowsTheUpscaledImages() {
        val screen = openFromTestActivity(R.id.super_resolution_button, SuperResolutionTestActivity::class.java)
        screen.findViewById<Button>(R.id.start).performClick()
        val figures = screen.nextText(R.id.infer_time_text, timeoutMs = 300_000)
        val task = screen.benchmark
        val results = task.getResults().toList()
        assertEquals(100, results.size)
        val psnr = results.map { it.psnr }.average()
        val ssim = results.map { it.ssim }.average()
        // Here the PSNR mean comes first, the reverse of the bokeh screen's order.
        assertEquals("psnrMean: %.2f, ssimMean: %.2f, FPS: %.2f".format(psnr, ssim, task.result.fps), figures)
        assertTrue(figures, psnr > 10.0)
        val shown = screen.findViewById<ImageView>(R.id.result_image)
        for (result in results.take(2)) {
            // === demands the very bitmap object of each result, not an equal copy. The loop waits
            // for results 0 and 1 in turn, so the screen must show them in that order.
            waitUntil { (shown.drawable as? BitmapDrawable)?.bitmap === result.resultBitmap }
            assertEquals(384, result.resultBitmap.width)
        }
        assertNotEquals(results[0].psnr, results[1].psnr)
        waitUntil { screen.findViewById<ImageView>(R.id.orange_image).drawable != null }
    }

    @Test
    fun readMyPicWritesTheScoreFile() {
        // Write permission and a mounted external storage state are both set so the score file can
        // be written to the public Downloads folder.
        shadowOf(App.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val test = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val buttons = test.findViewById<Button>(R.id.deeplable_button).parent as ViewGroup
        (0 until buttons.childCount).map { buttons.getChildAt(it) }.single { it.id == View.NO_ID }.performClick()
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".a.uy1d3md4")
        assertEquals("68", file.readText())
    }
}
