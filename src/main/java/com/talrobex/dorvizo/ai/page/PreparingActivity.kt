package com.talrobex.dorvizo.ai.page

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import com.talrobex.dorvizo.BaseActivity
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.infer.InferenceConfig
import com.talrobex.dorvizo.ai.model.ModelSamples
import com.talrobex.dorvizo.ai.page.bench.ClassifyActivity
import com.talrobex.dorvizo.ai.preload.ModelPreloader
import com.talrobex.dorvizo.ai.setup.BenchSetup
import com.talrobex.dorvizo.commonui.NaviBar
import analytics.StatisticsReporter
import app.util.ActivityNavigator
import download.dialog.UpdateDialog
import kotlinx.android.synthetic.main.activity_preparing.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Open so a subclass can change which screen follows preparation, by overriding
 * openClassifyAfterDelay.
 */
open class PreparingActivity : BaseActivity() {
    private var oneSideDone = false // Set by whichever of the text animations and the background work finishes first

    /**
     * Built on first use, so the dialog exists only once back is pressed.
     */
    val quitDialog: UpdateDialog by lazy {
        val dialog = UpdateDialog(
            this,
            R.string.warning,
            R.string.ai_stop_bench_or_not
        )
        dialog.setButtonText(R.id.btn_left, R.string.yes) // Set left button text
        dialog.setButtonText(R.id.btn_right, R.string.no) // Set right button text
        dialog.setListener(object : UpdateDialog.UpdateDialogListener {
            override fun onLeftClick(button: Button?) {
                StatisticsReporter.reportBehaviour("ai_bench", "end_eval")
                dialog.dismiss()
                finish()
            }

            override fun onRightClick(button: Button?) {
                // Do nothing
            }
        }) // Set dialog listener
        dialog
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        // Keeps the display awake while preparation runs, which can outlast the screen timeout.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_preparing)
        preparingNavigation.setListener(object : NaviBar.NaviBarListener {
            override fun onRightClick() {}
            override fun onLeftClick() = onBackPressed()
        })

        BenchSetup.start()
        ModelPreloader.prepare()

        // mode 4444 uses only the last four samples
        if (InferenceConfig.currentMode() == InferenceConfig.MODE_CPU) {
            // If fewer than four samples exist, takeLast returns all of them.
            ModelPreloader.select(ModelSamples.all().takeLast(4))
        }

        waitForBenchAndProceed()

        // Animation codes.
        scanningImg.post {
            // Posted so that it runs after layout; before that, left, right and width are still
            // zero and the sweep would have no range.
            val anim = TranslateAnimation(
                scanBackground.left.toFloat(),
                scanBackground.right.toFloat() - scanningImg.width,
                0f,
                0f
            )
            // This is 800 ms each way; REVERSE makes the bar sweep back and forth instead of
            // jumping back to the start.
            anim.duration = 800
            anim.repeatCount = Animation.INFINITE
            anim.repeatMode = Animation.REVERSE
            scanningImg.startAnimation(anim)
        }

        // Move 4 textviews to left
        textResnet.translationX = -5000F
        textInception.translationX = -5000F
        textSSD.translationX = -5000F
        textEvrerex.translationX = -5000F

        // Start animation and then start activity.
        playTextAnimations()
    }

    override fun onBackPressed() {
        quitDialog.show()
    }

    /**
     * Setup runs off the main thread. Whichever of this and the text animation ends second opens
     * the next screen; the first only sets oneSideDone.
     */
    private fun waitForBenchAndProceed() {
        GlobalScope.launch(Dispatchers.IO) {
            BenchSetup.prepare()
            loadEdenLibrary()
            // The animation already ended, so this side proceeds.
            synchronized(this@PreparingActivity) {
                if (oneSideDone) {
                    openClassifyAfterDelay()
                } else {
                    oneSideDone = true
                }
            }
        }
    }

    /**
     * Play animations for the text views.
     */
    private fun playTextAnimations() {
        // Four one-second slides in sequence take 4000 ms in total.
        val animatorSet = AnimatorSet()

        // ObjectAnimator for each text view
        val animators = arrayOf(
            createSlideInAnimator(textResnet),
            createSlideInAnimator(textInception),
            createSlideInAnimator(textSSD),
            createSlideInAnimator(textEvrerex)
        )

        // Play animations sequentially.
        animatorSet.playSequentially(*animators)

        // Once the animations end, proceed if the background work is done too.
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            // The background work already ended, so this side proceeds.
            override fun onAnimationEnd(animation: Animator?) {
                synchronized(this@PreparingActivity) {
                    if (oneSideDone) {
                        openClassifyAfterDelay()
                    } else {
                        oneSideDone = true
                    }
                }
            }
        })
        // Start the animations
        animatorSet.start()
    }

    /**
     * Helper function to create an ObjectAnimator for sliding in from the left.
     */
    private fun createSlideInAnimator(view: View): ObjectAnimator {
        // The start value of -5000 matches the offset set in onCreate, so each view starts exactly
        // where it was parked.
        return ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -5000f, 0f).setDuration(1000)
    }

    /**
     * Open the Classify activity after a short delay.
     */
    open fun openClassifyAfterDelay() {
        // The activity finishes after the 1000 ms delay even when it is in the background; it
        // opens the next screen only while in the foreground.
        Handler(Looper.getMainLooper()).postDelayed({
            if (isResumed) {
                ActivityNavigator.startActivity(this, ClassifyActivity::class.java)
            }
            finish()
        }, 1000L)
    }

    /**
     * Load the Eden library if required.
     */
    private fun loadEdenLibrary() {
        // The native library is loaded only in these two modes, and it is loaded on the IO thread
        // before proceeding.
        if (InferenceConfig.currentMode() == InferenceConfig.MODE_EDEN_9925 || InferenceConfig.currentMode() == InferenceConfig.MODE_EDEN_8825) {
            System.loadLibrary("EdenAI")
        }
    }
}
