package com.talrobex.dorvizo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talrobex.dorvizo.ai.page.CheckingActivity
import com.talrobex.dorvizo.ai.page.EvaluationResultActivity
import com.talrobex.dorvizo.ai.page.PrivacyActivity
import com.talrobex.dorvizo.ai.page.RunTestSupport
import com.talrobex.dorvizo.ai.page.StartActivity
import dorvizo.BenchManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import server.TestServer
import java.io.File
import java.time.Duration
import kotlin.math.roundToLong

/**
 * The app's start on this machine: the stand-in server runs, and the app runs in Robolectric from
 * the manifest's launcher, as a new user does: privacy, the rank list, the resource download, the
 * five tasks and the result page. Each screen's visible text is printed and its picture saved under
 * target/tour/. A second start then opens the result page directly.
 */
@RunWith(RobolectricTestRunner::class)
class StartTour {
    private val app = App.instance
    private val shots = File("target/tour").apply { mkdirs() }
    private var shown = 0
    private val open = mutableListOf<ActivityController<out Activity>>()

    @Test
    fun fromTheLauncherThroughAWholeBenchmark() {
        TestServer.stub
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        var screen = launch()
        while (screen !is EvaluationResultActivity) {
            screen = next(screen)
        }
        settle(10_000) { false }
        show(screen)
        assertTrue(screen.findViewById<TextView>(R.id.tvScore).text.isNotBlank())
        assertTrue(screen.findViewById<TextView>(R.id.tvRank).text.isNotBlank())
        // saved: the five tasks' scores; uploaded: the server ranks this phone with their total
        val saved = BenchManager.getLastBenchResults()
        assertEquals(5, saved.size)
        saved.forEach { assertTrue("${it.modelName} ${it.score}", it.score > 0f) }
        assertEquals(BenchManager.computeAverageScore().toDouble().roundToLong(), RunTestSupport.rankedScore(Build.MODEL))

        // a second start: the stored result opens the result page
        open.reversed().forEach { it.pause().stop().destroy() }
        open.clear()
        var again = launch()
        while (again !is EvaluationResultActivity) {
            again = next(again)
        }
        show(again)
        assertEquals(EvaluationResultActivity::class.java, again.javaClass)
    }

    private fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(intent)
    }

    private fun start(intent: Intent): Activity {
        open.lastOrNull()?.let { if (!it.get().isFinishing) it.pause().stop() }
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
        open += controller
        return controller.setup().get().also { show(it) }
    }

    /** Does what a user does on this screen, then waits for the screen it opens. */
    private fun next(screen: Activity): Activity {
        when (screen) {
            is PrivacyActivity -> screen.findViewById<View>(R.id.btnPrivacyYes).performClick()
            is StartActivity -> screen.findViewById<View>(R.id.btnStartEvaluate).performClick()
            is CheckingActivity -> screen.findViewById<View>(R.id.bench).performClick()
        }
        var started: Intent? = null
        settle(300_000) {
            // on mobile data the download asks first: continue
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.btn_right)?.performClick()
            started = shadowOf(app).nextStartedActivity
            if (started == null && screen.isFinishing) handBackResult(screen)
            started != null
        }
        return start(started!!)
    }

    /** A screen started for a result (privacy) hands it back to the one that asked. */
    private fun handBackResult(screen: Activity) {
        val index = open.indexOfFirst { it.get() === screen }
        val caller = open.getOrNull(index - 1)?.get() ?: return
        val shadow = shadowOf(screen)
        shadowOf(caller).receiveResult(screen.intent, shadow.resultCode, shadow.resultIntent)
        open.removeAt(index)
        open[index - 1].resume()
    }

    private fun settle(timeoutMs: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** Prints the screen's visible text and saves its picture. */
    private fun show(screen: Activity) {
        val root = screen.window.decorView
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString().replace('\n', ' ')
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(root)
        val name = "%02d-%s".format(++shown, screen.javaClass.simpleName)
        println("== $name: ${texts.joinToString(" | ")}")
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(shots, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
