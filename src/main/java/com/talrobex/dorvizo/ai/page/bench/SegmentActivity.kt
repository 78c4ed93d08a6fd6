/*
 * Runs the segmentation benchmark stage on a background coroutine and shows each processed frame
 * as a mask over its source image. initContent sets up the layout, navigation and sample preview.
 * It starts inference only when ScoreManager already holds both classification results and the
 * detection result; otherwise it shows an error dialog. startInference gives
 * InferEngine.segmentation() a listener. Its frame callback decodes bitmaps off the main thread
 * and posts view updates to Main, and its finish or abort callback resumes the suspended
 * coroutine. Once resumed, the success branch saves a snapshot of all four results, and both
 * branches end with finishInference.
 */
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
import com.talrobex.dorvizo.common.util.CompatChecker
import com.talrobex.dorvizo.commonui.NaviBar
import analytics.AiServerV3
import analytics.StatisticsReporter
import api.ApiClient
import java.io.FileInputStream
import kotlinx.android.synthetic.main.activity_segmentation.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Left open; SegmentActivityNewProcess extends it and adds process handling on destroy.
 */
open class SegmentActivity : InferPage() {
    override val tag = "SegmentActivity"

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        setContentView(R.layout.activity_segmentation)
        // Shows the first sample image before any frame arrives; an empty sample list throws here.
        val imgUrl = ModelSamples.all()[0]
        evaluationWidget.findViewById<ImageView>(R.id.targetImg).apply {
            setImageURI(Uri.parse(imgUrl))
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
            setText(R.string.evrerex)
        }
        val scoreBroker = ScoreManager.current()
        // All three earlier results must exist, because the success path dereferences them with !!
        // when it builds the snapshot.
        if (scoreBroker.secondaryClassifyPoly() == null || scoreBroker.primaryClassifyPoly() == null || scoreBroker.detectPoly() == null) {
            createErrorDialog().show()
        } else {
            evaluationWidget.startScanAnimation()
            startInference()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun startInference() {
        GlobalScope.launch(Dispatchers.Default) {
            // Suspends until onBenchFinished resumes with true or onBenchAborted resumes with
            // false. The isActive checks keep a second callback from resuming it twice.
            val evrerexOk = suspendCancellableCoroutine<Boolean> { continuation ->
                InferEngine.segmentation().invoke(
                    model,
                    object : FrameListener<SegmentRecord> {
                        override fun onFrameFinished(percent: Int, frame: SegmentRecord) {
                            // Callbacks that arrive after the page stopped are dropped without
                            // touching views, ScoreManager or the continuation.
                            if (isStopped) {
                                return
                            }
                            // A frame whose source image fails to decode is skipped. The mask is
                            // scaled to the source's exact width and height, so the two overlay
                            // pixel for pixel.
                            val originBmp = BitmapFactory.decodeFile(frame.path) ?: return
                            val maskBitmap = Bitmap.createScaledBitmap(
                                FileInputStream(frame.segmentsPath).use { BitmapFactory.decodeStream(it) },
                                originBmp.width,
                                originBmp.height,
                                true
                            )
                            // Bitmaps are decoded and scaled on the Default dispatcher, and only
                            // the view changes run on Main, as a child of the launching coroutine.
                            this@launch.launch(Dispatchers.Main) {
                                // A percent of zero or less keeps the previous progress text.
                                if (percent > 0) {
                                    evaluationWidget.findViewById<TextView>(R.id.progress)
                                        .apply {
                                            setText("$percent%")
                                        }
                                }
                                evaluationWidget.findViewById<ImageView>(R.id.targetImg)
                                    .apply {
                                        setImageBitmap(maskBitmap)
                                    }
                                evaluationWidget.findViewById<ImageView>(R.id.sourceImg)
                                    .apply {
                                        setImageBitmap(originBmp)
                                    }
                                evaluationWidget.findViewById<ImageView>(R.id.sourceImg)
                                    .apply {
                                        visibility = View.VISIBLE
                                    }
                                // The mask at half opacity over the now visible source image gives
                                // the overlay; for example, a masked pixel shows half mask colour
                                // and half source colour.
                                evaluationWidget.findViewById<ImageView>(R.id.targetImg)
                                    .apply {
                                        alpha = 0.5f
                                    }
                            }
                        }

                        override fun onBenchFinished(recordPoly: Poly<SegmentRecord>) {
                            if (isStopped) {
                                return
                            }
                            Logger.d(tag, "benchFinished")
                            // This must run before the resume below, because resuming with true
                            // lets the coroutine read segmentPoly() right away.
                            ScoreManager.current().updateSegmentPoly(recordPoly)
                            if (continuation.isActive) {
                                CompatChecker.resumeSafely(continuation, true)
                            }
                        }

                        override fun onBenchAborted() {
                            if (isStopped) {
                                return
                            }
                            Logger.d(tag, "safeAbort")
                            // An abort clears every stored result, so a later run starts from an
                            // empty ScoreManager.
                            ScoreManager.current().reset()
                            if (continuation.isActive) {
                                CompatChecker.resumeSafely(continuation, false)
                            }
                        }
                    }
                )
            }
            Logger.i(tag, "evrerexOK $evrerexOk ")
            // The false path skips the snapshot and the reporting and only ends the inference.
            if (!evrerexOk) {
                finishInference()
                return@launch
            }
            // The segment result read below was stored by onBenchFinished, the only path that resumes
            // with true.
            if (isAlive) {
                // This runs only while the page is alive; a page that has gone still reaches
                // finishInference below.
                val scoreBroker = ScoreManager.current()
                ScoreManager.saveSnapshot(
                    Snapshot(
                        scoreBroker.primaryClassifyPoly()!!,
                        scoreBroker.secondaryClassifyPoly()!!,
                        scoreBroker.detectPoly()!!,
                        scoreBroker.segmentPoly()!!
                    )
                )
                // The behaviour report and the rank upload happen only when isCompatible() returns
                // false.
                if (!CompatChecker.isCompatible()) {
                    Logger.d("devtag", "打点ai_bench_suc  和 上传分数")
                    StatisticsReporter.reportBehaviour("ai_bench", "ai_bench_suc")
                    ApiClient.request(AiServerV3, ScoreActions.RankRequest())
                }
            }
            // Both the alive and the not-alive case end here, after any snapshot has been saved.
            finishInference()
        }
    }
}
