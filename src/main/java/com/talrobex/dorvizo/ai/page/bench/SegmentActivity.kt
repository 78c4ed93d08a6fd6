package com.talrobex.dorvizo.ai.page.bench

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.infer.FrameListener
import com.talrobex.dorvizo.ai.infer.InferEngine
import com.talrobex.dorvizo.ai.model.ModelSamples
import com.talrobex.dorvizo.ai.page.InferPage
import com.talrobex.dorvizo.ai.score.Poly
import com.talrobex.dorvizo.ai.score.ScoreActions
import com.talrobex.dorvizo.ai.score.ScoreManager
import com.talrobex.dorvizo.ai.score.SegmentRecord
import com.talrobex.dorvizo.ai.score.Snapshot
import reflectutil.Logger
import com.talrobex.dorvizo.common.util.completeOk
import com.talrobex.dorvizo.common.util.isCompatMode
import com.talrobex.dorvizo.commonui.NaviBar
import com.talrobex.dorvizo.network.Dispatchers2
import com.talrobex.dorvizo.network.reportEvent
import com.talrobex.dorvizo.network.sendRequest
import java.io.FileInputStream
import kotlinx.android.synthetic.main.activity_segmentation.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.jetbrains.anko.imageBitmap
import org.jetbrains.anko.imageURI
import org.jetbrains.anko.textResource

open class SegmentActivity : InferPage() {
    private val tag = "SegmentActivity"

    override fun getTag(): String {
        return tag
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_segmentation)
        // Shows the first sample image before any frame arrives; the element is cast to String, so
        // a non-String entry throws here.
        val imgUrl = ModelSamples.Segment.imageUris()[0] as String
        evaluationWidget.findViewById<ImageView>(R.id.targetImg).apply {
            imageURI = Uri.parse(imgUrl)
        }
        evaluationWidget.setupToggleClick(this)
        navigation.setListener(object : NaviBar.NaviBarListener {
            override fun onLeftClick() {
                onBackPressed()
            }

            override fun onRightClick() {

            }

        })
        evaluationWidget.findViewById<TextView>(R.id.modelName).apply {
            textResource = R.string.evrerex
        }
        val scoreBroker = ScoreManager.current()
        // The snapshot below reads these three results with !!, so inference starts only when all
        // three exist; otherwise a dialog is shown instead.
        if (scoreBroker.secondaryClassifyPoly() == null || scoreBroker.primaryClassifyPoly() == null || scoreBroker.detectPoly() == null) {
            buildDialog().show()
        } else {
            evaluationWidget.startScanAnimation()
            startInference()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun startInference() {
        GlobalScope.launch(Dispatchers.Default) {
            // Suspends until onFinished resumes with true or onAborted resumes with false. The
            // isActive checks keep a second callback from resuming it twice.
            val evrerexOk = suspendCancellableCoroutine<Boolean> { cor ->
                InferEngine.segmentation().invoke(
                    modelPath(),
                    object : FrameListener<SegmentRecord> {
                        override fun onProgress(percent: Int, frame: SegmentRecord) {
                            // Once an abort is requested, every callback returns early without
                            // touching views or scores.
                            if (isAbortRequested()) {
                                return
                            }
                            // A frame whose source image can't be decoded is skipped.
                            val originBmp = BitmapFactory.decodeFile(frame.path) ?: return
                            // The mask is scaled to the source image's size so the overlay lines
                            // up pixel for pixel.
                            val bm = Bitmap.createScaledBitmap(
                                BitmapFactory.decodeStream(FileInputStream(frame.segmentsPath)),
                                originBmp.width,
                                originBmp.height,
                                true
                            )
                            // Views may only change on the main thread, so the bitmaps are decoded
                            // here and handed over.
                            this@launch.launch(Dispatchers.Main) {
                                // A zero percent leaves the previous progress text in place.
                                if (percent > 0) {
                                    evaluationWidget.findViewById<TextView>(R.id.progress)
                                        .apply {
                                            setText("$percent%")
                                        }
                                }
                                evaluationWidget.findViewById<ImageView>(R.id.targetImg)
                                    .apply {
                                        imageBitmap = bm
                                    }
                                evaluationWidget.findViewById<ImageView>(R.id.sourceImg)
                                    .apply {
                                        imageBitmap = originBmp
                                    }
                                evaluationWidget.findViewById<ImageView>(R.id.sourceImg)
                                    .apply {
                                        visibility = View.VISIBLE
                                    }
                                evaluationWidget.findViewById<ImageView>(R.id.targetImg)
                                    .apply {
                                        // The half-transparent mask sits over the now-visible
                                        // source image so both show through.
                                        alpha = 0.5f
                                    }
                            }
                        }

                        override fun onFinished(recordPoly: Poly<SegmentRecord>) {
                            if (isAbortRequested()) {
                                return
                            }
                            Logger.d(getTag(), "benchFinished")
                            ScoreManager.current().updateSegmentPoly(recordPoly)
                            if (cor.isActive) {
                                cor.completeOk(true)
                            }
                        }

                        override fun onAborted() {
                            if (isAbortRequested()) {
                                return
                            }
                            Logger.d(getTag(), "safeAbort")
                            // Clears all stored scores so a partial run never reaches a snapshot.
                            ScoreManager.current().clear()
                            if (cor.isActive) {
                                cor.completeOk(false)
                            }
                        }
                    }
                )
            }
            Logger.i(getTag(), "evrerexOK $evrerexOk ")
            if (!evrerexOk) {
                finishInference()
                return@launch
            }
            // The segment result read below was stored by onFinished, the only path that resumes
            // with true.
            if (isAlive) {
                val scoreBroker = ScoreManager.current()
                ScoreManager.saveSnapshot(
                    Snapshot(
                        scoreBroker.primaryClassifyPoly()!!,
                        scoreBroker.secondaryClassifyPoly()!!,
                        scoreBroker.detectPoly()!!,
                        scoreBroker.segmentPoly()!!
                    )
                )
                // Compat mode still saves the snapshot but skips the success event and rank
                // upload.
                if (!isCompatMode()) {
                    Logger.d("devtag", "打点ai_bench_suc  和 上传分数")
                    reportEvent("ai_bench", "ai_bench_suc")
                    sendRequest(Dispatchers2, ScoreActions.RankRequest())
                }
            }
            // Reached on success and also when the page is no longer alive.
            finishInference()
        }
    }
}
