/*
 * Runs a face-pair display loop while a benchmark runs. On start it loads the pair records off the
 * main thread and keeps the five picked by fixed index. It then cycles through them: it shows both
 * images under a scan animation, then a match or no-match icon. The `stop` flag, set by
 * onRunCompleted, ends the loop. Progress callbacks update the text and the bar, and startRun
 * hands off to the next guide screen.
 */
package com.talrobex.dorvizo.ai.page

import ai.ScoreStore
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.facenet.FaceNetBenchmark
import app.facenet.PairData
import app.util.logDefault
import app.util.showView
import bench.base.BenchTask
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.databinding.ActivityFaceRecognitionBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FaceNetActivity : BaseRunActivity() {
    companion object {
        /**
         * Positions in the list returned by loadPairs; each must be below its size, or list[it]
         * throws.
         */
        val pairIndices = arrayOf(1, 263, 95, 121, 466)
        var delayMillis = 1500L
    }

    private lateinit var viewBinding: ActivityFaceRecognitionBinding
    /**
     * Read only between full passes, so up to five more pairs can show after completion.
     */
    private var stop = false
    private val items = mutableListOf<PairData>()

    /**
     * Frees both decoded bitmaps once their pair has been shown, so each pass decodes fresh
     * copies.
     */
    private fun Pair<Bitmap, Bitmap>.release() {
        first.recycle()
        second.recycle()
    }

    private fun displayImages(item: PairData): Pair<Bitmap, Bitmap> {
        viewBinding.scanView.startAnimation()
        viewBinding.scanView.showView()
        viewBinding.resultImage.visibility = View.GONE
        // BitmapFactory.decodeFile returns null when a file cannot be decoded, and that null is
        // passed straight to setImage.
        val imageDir = BenchTask.resolvePath(getController().imageSetPath)
        val separator = java.io.File.separator

        val bitmap1 = BitmapFactory.decodeFile(imageDir + separator + item.name1)
        viewBinding.image1Layout.setImage(bitmap1)

        val bitmap2 = BitmapFactory.decodeFile(imageDir + separator + item.name2)
        viewBinding.image2Layout.setImage(bitmap2)
        return bitmap1 to bitmap2
    }

    private fun showAnswer(item: PairData) {
        viewBinding.scanView.visibility = View.GONE
        viewBinding.resultImage.showView()

        // isSame is compared with the string "1"; any other value shows the not-right icon.
        viewBinding.resultImage.setImageResource(if (item.isSame == "1") R.drawable.icon_face_net_right else R.drawable.icon_face_net_not_right)
    }

    override fun onRunCompleted(stopped: Boolean) {
        stop = true
    }

    override fun onProgress(progress: Float) {
        // Truncates toward zero, so 42.9 shows as 42.
        viewBinding.processProgressText.text = getString(R.string.picture_processing_progress, progress.toInt())
        viewBinding.processingProgress.progress = progress.toInt()
    }

    override fun initContent(state: Bundle?) {
        super.initContent(state)
        viewBinding = ActivityFaceRecognitionBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        lifecycleScope.launch {
            //读取样本列表
            withContext(Dispatchers.IO) {
                val list = FaceNetBenchmark.loadPairs()
                pairIndices.forEach {
                    items.add(list[it])
                }
            }
            observeProgress()

            // Each pair shows for delayMillis (1500 ms) plus 500 ms for the answer, so a pass over
            // five pairs takes about 10 s.
            while (!stop) {
                items.forEach {
                    val bitmaps = displayImages(it)
                    delay(delayMillis)
                    showAnswer(it)
                    delay(500)
                    bitmaps.release()
                }
            }
        }

    }

    override fun getRunName() = "task_face_net"
    override fun startRun() {
        GuideBenchActivity.start(this, "task_bokeh")
        finish()
    }

    override fun onAnimationFinished() {
        logDefault("时间到")
    }

    override fun isAutoStop() = true
    override fun onRunEnd() {
    }

    override fun getDuration(): Long {
        return ScoreStore.secondScore
    }
}
