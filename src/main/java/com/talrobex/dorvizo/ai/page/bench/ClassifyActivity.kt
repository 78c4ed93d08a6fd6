/*
 * Runs a two-stage image classification benchmark on a background coroutine: the resnet runner
 * runs first, and the inception runner runs only if resnet passed. Each stage becomes a suspending
 * Boolean through suspendCancellableCoroutine. Its listener resumes true on finish, after saving
 * the records to ScoreManager, or false on abort, after resetting the scores. Frame callbacks post
 * progress, image and result text to the evaluation widget on the main thread. When both stages
 * pass, the activity opens a detection page picked by CompatChecker and finishes; otherwise it
 * calls onBenchFailed.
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
import com.talrobex.dorvizo.ai.model.ModelSamples
import com.talrobex.dorvizo.ai.page.InferPage
import com.talrobex.dorvizo.ai.score.ClassifyRecord
import com.talrobex.dorvizo.ai.score.Poly
import com.talrobex.dorvizo.ai.score.ScoreManager
import com.talrobex.dorvizo.commonui.NaviBar
import com.talrobex.dorvizo.common.util.CompatChecker
import app.util.logWithTag
import app.util.ActivityNavigator
import kotlinx.android.synthetic.main.activity_bench.*
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 跑分：依次运行 resnet 与 inception 分类模型，
 * 都通过后跳到检测页面
 */
open class ClassifyActivity : InferPage() {

    /**
     * Set to true only after both stages pass, and read right after that.
     */
    private var benchPassed = false

    override val tag = "ClassifyActivity"

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        setContentView(R.layout.activity_bench)

        val images = ModelSamples.all()

        // At least one sample is needed, since indexing an empty collection here throws.
        val imagePath = images[0]
        // The first sample stays on screen only until the first frame callback replaces it with a
        // decoded bitmap.
        evaluationWidget.findViewById<ImageView>(R.id.targetImg).setImageURI(
            Uri.parse(imagePath)
        )

        navigation.setListener(object : NaviBar.NaviBarListener {
            override fun onRightClick() {}
            override fun onLeftClick() {
                onBackPressed()
            }
        })

        evaluationWidget.setupToggleClick(this)

        evaluationWidget.startScanAnimation()

        // Started last, because the listeners write into the widget views set up above.
        startBenchmark()
    }

    @SuppressLint("SetTextI18n")
    private fun startBenchmark() {
        // Only the resnet name is set here; the inception listener switches the label on each of
        // its frames.
        evaluationWidget.findViewById<TextView>(R.id.modelName)
            .setText(R.string.resnet)

        // GlobalScope on Dispatchers.Default keeps the suspending waits off the UI thread, and the
        // coroutine is not cancelled with the activity.
        GlobalScope.launch(Dispatchers.Default) {
            // Suspends until the listener resumes the continuation with true from onBenchFinished
            // or false from onBenchAborted.
            val resnetPassed = suspendCancellableCoroutine<Boolean> {
                InferEngine.resnetRunner.runner().invoke(
                    model, ResnetBenchListener(it, this@ClassifyActivity)
                )
            }
            // A false result from either stage falls through to onBenchFailed.
            if (resnetPassed) {
                val inceptionPassed = suspendCancellableCoroutine<Boolean> {
                    InferEngine.inceptionRunner.runner().invoke(
                        model, InceptionBenchListener(it, this@ClassifyActivity)
                    )
                }

                if (inceptionPassed) {
                    benchPassed = true
                    if (benchPassed) {
                        // Picks the detection page that runs in a separate process when the device
                        // passes CompatChecker.isCompatible().
                        if (CompatChecker.isCompatible()) {
                            ActivityNavigator.startActivity(this@ClassifyActivity, DetectionActivityNewProcess::class.java)
                        } else {
                            ActivityNavigator.startActivity(this@ClassifyActivity, DetectionActivity::class.java)
                        }
                    }
                    finish()
                    // Returning here keeps the success path from reaching onBenchFailed.
                    return@launch
                }
            }
            onBenchFailed()
        }
    }

    /**
     * Connects resnet runner callbacks to the UI, ScoreManager and the waiting continuation.
     */
    private class ResnetBenchListener(
        private val continuation: CancellableContinuation<Boolean>,
        private val activity: ClassifyActivity
    ) :
        FrameListener<ClassifyRecord> {

        override fun onFrameFinished(index: Int, frame: ClassifyRecord) {
            // Once the activity is stopped, every callback is dropped, including the continuation
            // resume.
            if (activity.isStopped) return

            logWithTag(
                activity.tag,
                "frameFinished processed:$index frame:$frame model:resnet"
            )
            // The image is decoded on the callback thread, so the main-thread block only assigns
            // the bitmap.
            val bitmap = BitmapFactory.decodeFile(frame.path)
            GlobalScope.launch(Dispatchers.Main) {
                activity.evaluationWidget
                    .findViewById<TextView>(R.id.progress).text = "$index%"
                activity.evaluationWidget
                    .findViewById<ImageView>(R.id.targetImg).setImageBitmap(bitmap)
                activity.evaluationWidget
                    .findViewById<TextView>(R.id.solution).text = frame.format()
            }
        }

        override fun onBenchFinished(recordPoly: Poly<ClassifyRecord>) {
            if (activity.isStopped) return

            logWithTag(
                activity.tag,
                "benchFinished, record:$recordPoly"
            )
            // Results are saved before resuming, so they are stored before the inception stage
            // begins.
            ScoreManager.current().saveResnet(recordPoly)

            // The continuation is resumed only while it is still active, which skips cancelled or
            // already resumed continuations.
            if (continuation.isActive) {
                CompatChecker.resumeSafely(continuation, true)
            }
        }

        override fun onBenchAborted() {
            if (activity.isStopped) return

            // An abort clears all stored scores, not only the resnet ones.
            ScoreManager.current().reset()
            if (continuation.isActive) {
                CompatChecker.resumeSafely(continuation, false)
            }
        }

    }

    /**
     * Same flow as ResnetBenchListener, but it saves through saveInception and sets the model name
     * label.
     */
    private class InceptionBenchListener(
        private val continuation: CancellableContinuation<Boolean>,
        private val activity: ClassifyActivity
    ) :
        FrameListener<ClassifyRecord> {

        override fun onFrameFinished(index: Int, frame: ClassifyRecord) {
            if (activity.isStopped) return

            logWithTag(
                activity.tag,
                "frameFinished processed:$index frame:$frame model:inception"
            )
            val bitmap = BitmapFactory.decodeFile(frame.path)
            GlobalScope.launch(Dispatchers.Main) {
                // The label is set on every frame, because startBenchmark only showed the resnet
                // name.
                activity.evaluationWidget
                    .findViewById<TextView>(R.id.modelName).setText(R.string.inception)
                activity.evaluationWidget
                    .findViewById<TextView>(R.id.progress).text = "$index%"
                activity.evaluationWidget
                    .findViewById<ImageView>(R.id.targetImg).setImageBitmap(bitmap)
                activity.evaluationWidget
                    .findViewById<TextView>(R.id.solution).text = frame.format()
            }
        }

        override fun onBenchFinished(recordPoly: Poly<ClassifyRecord>) {
            if (activity.isStopped) return

            logWithTag(
                activity.tag,
                "benchFinished, record:$recordPoly"
            )
            ScoreManager.current().saveInception(recordPoly)

            if (continuation.isActive) {
                CompatChecker.resumeSafely(continuation, true)
            }
        }

        override fun onBenchAborted() {
            if (activity.isStopped) return

            ScoreManager.current().reset()
            if (continuation.isActive) {
                CompatChecker.resumeSafely(continuation, false)
            }
        }

    }
}
