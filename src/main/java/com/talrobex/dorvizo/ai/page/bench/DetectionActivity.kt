/*
 * Runs a detection benchmark on a background coroutine, shows each frame's progress, then opens a
 * segmentation page. Setup checks the current ScoreManager run and shows an error dialog instead
 * of starting if its model or samples are null. The coroutine suspends until the inference engine
 * reports the benchmark as finished or aborted. Each frame's image is decoded and drawn off the
 * main thread, and only the view updates are posted to Main. An aborted run calls onBenchFailed,
 * while a finished run saves its records, opens the next page if this one is still alive, and
 * finishes this page.
 */
package com.talrobex.dorvizo.ai.page.bench

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.infer.FrameListener
import com.talrobex.dorvizo.ai.infer.InferEngine
import com.talrobex.dorvizo.ai.infer.InferenceHelper
import com.talrobex.dorvizo.ai.model.ModelSamples
import com.talrobex.dorvizo.ai.page.InferPage
import com.talrobex.dorvizo.ai.score.DetectRecord
import com.talrobex.dorvizo.ai.score.Poly
import com.talrobex.dorvizo.ai.score.ScoreManager
import reflectutil.Logger
import com.talrobex.dorvizo.common.util.CompatChecker
import com.talrobex.dorvizo.commonui.NaviBar
import kotlinx.android.synthetic.main.activity_detection.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.util.ActivityNavigator

open class DetectionActivity : InferPage() {

    override val tag = "DetectionActivity"

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        setContentView(R.layout.activity_detection)
        // Shows the first sample as the initial image; indexing throws if all() returns an empty
        // list.
        val targetUri = ModelSamples.all()[0]

        evaluationWidget.findViewById<ImageView>(R.id.targetImg).setImageURI(Uri.parse(targetUri))
        navigation.setListener(object : NaviBar.NaviBarListener {
            override fun onLeftClick() {
                onBackPressed()
            }

            override fun onRightClick() = Unit
        })
        evaluationWidget.setupToggleClick(this)
        evaluationWidget.startScanAnimation()
        evaluationWidget.findViewById<TextView>(R.id.modelName).setText(R.string.ssd)

        val currentRun = ScoreManager.current()
        // Because of this guard, startDetection is only reached when both the model and the
        // samples are set.
        if (currentRun.model() == null || currentRun.samples() == null) {
            createErrorDialog().show()
        } else {
            startDetection()
        }
    }

    @SuppressLint("SetTextI18n")
    fun startDetection() {
        GlobalScope.launch(Dispatchers.Default) {
            // 等待推理结束：有结果为 true，中止为 false
            val result = suspendCancellableCoroutine<Boolean> {
                // Each resume is gated on it.isActive, so a second terminal callback cannot resume
                // the continuation twice.
                InferEngine.frameRunner().invoke(model, object : FrameListener<DetectRecord> {
                    override fun onBenchAborted() {
                        // The isStopped checks make every callback do nothing once the page has
                        // stopped.
                        if (isStopped) return
                        Logger.log(tag, "safeAbort")
                        // An abort clears the current run's scores before the coroutine resumes
                        // with false.
                        ScoreManager.current().reset()
                        if (it.isActive) CompatChecker.resumeSafely(it, false)
                    }

                    override fun onFrameFinished(index: Int, frame: DetectRecord) {
                        if (isStopped) return
                        // Decoding and drawing run on whichever thread invokes the callback.
                        val bitmap = BitmapFactory.decodeFile(frame.path)
                        val newBmp = InferenceHelper.drawDetections(bitmap, frame)
                        this@launch.launch(Dispatchers.Main) {
                            evaluationWidget.findViewById<ImageView>(R.id.targetImg).setImageBitmap(newBmp)
                            // The index is shown directly as a percentage, so index 42 displays
                            // "42%".
                            evaluationWidget.findViewById<TextView>(R.id.progress).text = "$index%"
                        }
                    }

                    override fun onBenchFinished(recordPoly: Poly<DetectRecord>) {
                        if (isStopped) return
                        // Records are saved before the continuation resumes with true.
                        ScoreManager.current().saveSsd(recordPoly)
                        if (it.isActive) CompatChecker.resumeSafely(it, true)
                    }
                })
            }
            if (!result) {
                onBenchFailed()
                return@launch
            }
            // The next stage starts only while the page is alive, but the page finishes either
            // way.
            if (isAlive) {
                // The compatibility check chooses between the NewProcess segmentation page and the
                // plain one.
                if (CompatChecker.isCompatible()) {
                    ActivityNavigator.startActivity(this@DetectionActivity, SegmentActivityNewProcess::class.java)
                } else {
                    ActivityNavigator.startActivity(this@DetectionActivity, SegmentActivity::class.java)
                }
            }
            finish()
        }
    }
}
