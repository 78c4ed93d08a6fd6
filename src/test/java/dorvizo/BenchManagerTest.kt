/*
 * Tests BenchManager's scoring and its round trip through the preferences. One test adds five
 * results with known figures, saves them, and checks each score, the average, the result order,
 * the score file and the stored JSON. The other writes JSON into the preferences and checks what
 * loadResults brings back.
 */
package dorvizo

import android.Manifest
import android.os.Environment
import com.squareup.moshi.Types
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.ai.page.data.SingleBenchResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import prefs.PrefsStore
import java.io.File
import kotlin.math.pow

@RunWith(RobolectricTestRunner::class)
class BenchManagerTest {
    /**
     * Moshi needs the parameterized List<SingleBenchResult> type to read and write the whole list.
     */
    private val listType = Types.newParameterizedType(List::class.java, SingleBenchResult::class.java)

    /** Super resolution at twice its reference figure, the other four at theirs. */
    private fun knownResults() = listOf(
        SingleBenchResult.createSuperResolution().apply { p1 = 30f; p2 = 0.9f; fps = SingleBenchResult.SUPER_RESOLUTION_REFERENCE_VALUE * 2 / 1.2f },
        SingleBenchResult.createFaceNet().apply { p1 = 50f; p2 = 0.001f; fps = SingleBenchResult.FACE_NET_REFERENCE_VALUE / 0.5f },
        SingleBenchResult.createBokeh().apply { p1 = 20f; p2 = 0.8f; fps = SingleBenchResult.BOKEH_REFERENCE_VALUE },
        SingleBenchResult.createClassifier().apply { p1 = 0.7f; p2 = 0.8f; fps = SingleBenchResult.CLASSIFIER_REFERENCE_VALUE / 2.2f },
        SingleBenchResult.createBert().apply { p1 = 75f; p2 = 75f; fps = SingleBenchResult.BERT_REFERENCE_VALUE / 2.25f },
    )

    @Test
    fun scoresAKnownResultSetAndSavesIt() {
        shadowOf(App.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // BenchManager's results are shared state, so they are cleared before the five are added.
        BenchManager.reset()
        val results = knownResults()
        results.forEach { BenchManager.addResult(it) }

        BenchManager.saveResults()

        // Rounding to tens absorbs float error: the super resolution result scores 100000, and
        // each of the other four scores 50000.
        assertEquals(listOf(100000f, 50000f, 50000f, 50000f, 50000f), results.map { it.score.roundToTens() })
        // The average is geometric: the fifth root of 100000 times 50000 to the fourth is 50000
        // times 2^(1/5), about 57435, checked within 1.
        val average = 50000f * 2f.pow(1f / 5)
        assertEquals(average, BenchManager.computeAverageScore(), 1f)
        assertEquals(results.map { it.modelName }, BenchManager.getLastBenchResults().map { it.modelName })
        val scoreFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".a.uy1d3md4")
        // The score file holds the average cut to an integer, with no decimals.
        assertEquals(BenchManager.computeAverageScore().toInt().toString(), scoreFile.readText())

        // what a later start finds in the preferences
        val stored = App.instance.moshi.adapter<List<SingleBenchResult>>(listType)
            .fromJson(PrefsStore.getString("key_bench_result", "", "ai_bench")!!)!!
        // The stored list keeps the order, model names, scores, fps, p1 and p2.
        assertEquals(results.map { it.modelName to it.score }, stored.map { it.modelName to it.score })
        assertEquals(results.map { Triple(it.fps, it.p1, it.p2) }, stored.map { Triple(it.fps, it.p1, it.p2) })
    }

    @Test
    fun reloadsStoredResults() {
        val stored = listOf(
            SingleBenchResult.createBert().apply { fps = 3f; p1 = 60f; p2 = 70f; runMode = 1; runTime = 12f; score = 400f },
            SingleBenchResult.createBokeh().apply { score = 900f },
        )
        PrefsStore.putString("key_bench_result", App.instance.moshi.adapter<List<SingleBenchResult>>(listType).toJson(stored), "ai_bench")

        BenchManager.loadResults()

        val last = BenchManager.getLastBenchResults()
        assertEquals(listOf("bert", "bokeh"), last.map { it.modelName })
        assertEquals(listOf(3f, 60f, 70f, 12f, 400f), last[0].let { listOf(it.fps, it.p1, it.p2, it.runTime, it.score) })
        assertEquals(1, last[0].runMode)
        // 600 is the geometric mean of the scores 400 and 900, the square root of 360000; an
        // arithmetic mean would give 650.
        assertEquals(600f, BenchManager.computeAverageScore(), 0.01f)
    }

    /**
     * For example, 49996.3 / 10 rounds to 5000, giving 50000.
     */
    private fun Float.roundToTens() = Math.round(this / 10f) * 10f
}
