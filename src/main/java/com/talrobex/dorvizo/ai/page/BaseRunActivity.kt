/*
 * Base screen for one timed benchmark run. It keeps the display on and runs the controller's
 * setup, run and reset on the IO dispatcher. It forwards the controller's progress LiveData to
 * onProgress. At 80% of getDuration it interrupts the task and animates the rest of the progress
 * to 100. The controller is looked up once by getRunName and shared by every method. Subclasses
 * must call observeProgress to start the run. Completion goes through completeRun, which either
 * starts the next run or closes the screen.
 */
package com.talrobex.dorvizo.ai.page

import android.animation.Animator
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import dorvizo.BenchManager
import com.talrobex.dorvizo.BaseActivity
import com.talrobex.dorvizo.R
import download.dialog.UpdateDialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import analytics.StatisticsReporter
import bench.base.BenchTask
import app.util.logDefault

abstract class BaseRunActivity : BaseActivity() {

    /**
     * Set on the main thread by animateToEnd and read after the IO work, so completeRun is not
     * called by both the run coroutine and the animation.
     */
    @Volatile
    private var stopping = false

    /**
     * Tracks whether the screen is in the foreground, which decides what completeRun does.
     */
    private var resumed = false

    abstract fun onProgress(progress: Float)

    abstract fun startRun()

    abstract fun onRunEnd()

    open fun onRunCompleted(stopped: Boolean) {
    }

    abstract fun isAutoStop(): Boolean

    abstract fun onAnimationFinished()

    abstract fun getRunName(): String

    abstract fun getDuration(): Long


    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The finish timer starts at init, independently of when the subclass calls
        // observeProgress.
        scheduleFinish()


    }

    protected fun observeProgress() {
        getController().progressLiveData.observe(this) {
            onProgress(it)
        }

        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val start = System.currentTimeMillis()
                    getController().setup()
                    getController().run()
                    getController().reset()
                    getController().result.runTime =
                        ((System.currentTimeMillis() - start) / 1000f)
                    // This callback runs on the IO dispatcher, not the main thread.
                    onRunCompleted(getController().isStopped())
                }

                // A run stopped through the dialog only closes the screen and never reaches
                // completeRun.
                if (getController().isStopped()) {
                    finish()
                } else {
                    if (isAutoStop() && !stopping) {
                        completeRun()
                    }
                }
            } catch (e: CancellationException) {
                // The screen was destroyed (its scope cancelled): the run did not fail.
                throw e
            } catch (e: Throwable) {
                e.printStackTrace()
                logDefault("run ${getRunName()} 发生异常 ${e.message}")
                // Marks the task as completed with status 3 and re-selects it in BenchManager
                // before closing the screen.
                BenchManager.setCompletedStatus(3)
                BenchManager.onTaskSelected(getController())
                finish()
            }
        }
    }

    // After 80% of the expected duration, the remaining progress is animated to the end.
    private fun scheduleFinish() {
        // A zero or negative duration disables the timed finish, so completion then comes only
        // from observeProgress.
        if (getDuration() <= 0) {
            return
        }

        lifecycleScope.launch {
            // For example, a duration of 10000 ms waits 8000 ms here, and the animation below then
            // gets 2000 ms.
            delay((getDuration() * 0.8).toLong())
            animateToEnd()
            onAnimationFinished()
        }
    }

    override fun onBackPressed() {
        stopDialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets the controller even if the run is still going. After a normal run this is a
        // second reset.
        getController().reset()
        if (stopDialog.isShowing) {
            stopDialog.dismiss()
        }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    private val stopDialog by lazy {
        val dialog = UpdateDialog(this, R.string.warning, R.string.ai_stop_bench_or_not)
        dialog.setButtonText(R.id.btn_left, R.string.yes)
        dialog.setButtonText(R.id.btn_right, R.string.no)
        dialog.setListener(object : UpdateDialog.UpdateDialogListener {
            override fun onLeftClick(btn: Button?) {
                StatisticsReporter.reportStatics(
                    "ai_bench",
                    "end_eval",
                    BenchManager.socId
                )
                // After this, isStopped is what observeProgress checks once run returns.
                getController().stop()
            }

            override fun onRightClick(btn: Button?) {
            }

        })
        dialog
    }

    /**
     * Lazy, so BenchManager.getTask is called on the first getController call rather than during
     * construction.
     */
    private val controllerLazy = lazy {
        createController()
    }

    protected fun getController(): BenchTask<*> {
        return controllerLazy.value
    }

    private fun createController(): BenchTask<*> {
        return BenchManager.getTask(getRunName())
    }

    private fun animateToEnd() {
        // stopping is set after interrupting so that the run coroutine, when it resumes, skips its
        // own completeRun.
        getController().interrupt()
        stopping = true
        val progress: Float = getController().progressLiveData.value ?: 0f
        // Detaching the observer stops task updates from overwriting the animated progress.
        getController().progressLiveData.removeObservers(this)

        // Truncated toward zero, so 99.5% gives 0 and completes at once without animating; it also
        // keeps the division by remainingPercent below from being by zero.
        val remainingPercent = (100 - progress).toInt()
        if (remainingPercent == 0) {
            if (isAutoStop()) {
                completeRun()
            }
            return
        }

        // This is the remaining 20% of the duration, matching the 80% delay in scheduleFinish.
        val remainingTime = (getDuration() * 0.2).toLong()
        logDefault("之前的进度:${progress}%  剩余时间:${remainingTime}  每个刻度的时间:${(remainingTime) / remainingPercent}")
        // For example, progress 62.7 animates from 62 to 100, and remainingPercent is 37.
        ValueAnimator.ofInt(progress.toInt(), 100).apply {
            duration = remainingTime
            addUpdateListener {
                onProgress((it.animatedValue as Int).toFloat())
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    logDefault("最终时间到")
                    onRunEnd()
                    // Only an animation that reaches its end triggers completion; a cancelled
                    // animation does nothing.
                    if (isAutoStop()) completeRun()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

            })
        }.start()
    }

    /**
     * When the screen is resumed, this starts the next run through startRun. Otherwise it finishes
     * the screen.
     */
    fun completeRun() {
        if (resumed) {
            startRun()
        } else {
            this.finish()
        }
    }
}
