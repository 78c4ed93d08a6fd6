/*
 * Runs a looping before/after slideshow over batches of four images while a run reports progress.
 * Once layout is done, initContent records the screen rectangle of scanView and loads the first
 * batch. Each step then chains callbacks: startSlideshow picks the layout at imageIndex,
 * animateIntoPlace moves and scales it onto that rectangle and swaps in the same-named file from
 * contentDirectory, expandLayout runs the scan line, and restoreLayout animates it back, advances
 * imageIndex and calls startSlideshow again. After four steps, imageIndex wraps to 0 and
 * showNextBatch loads the next four paths.
 */
package com.talrobex.dorvizo.ai.page

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import androidx.annotation.CallSuper
import androidx.lifecycle.lifecycleScope
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.commonui.SuperResolutionImageLayout
import com.talrobex.dorvizo.databinding.ActivityBokehAndSrBinding
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Subclasses supply contentDirectory, imageCount and the path list; paths must hold at least four
 * entries, because even an imageCount below 4 reads paths[0..3].
 */
abstract class BaseBokehAndSRActivity : BaseRunActivity() {

    /**
     * Index, from 0 to 3, of the layout being animated; reaching 4 makes startSlideshow load the
     * next batch.
     */
    private var imageIndex = 0
    /**
     * Index of the next batch to load; showNextBatch leaves it one past the batch on screen.
     */
    private var batchIndex = 0

    protected lateinit var viewBinding: ActivityBokehAndSrBinding

    private val gridLocation = intArrayOf(0, 0)
    /**
     * Width and height of scanView, which animateIntoPlace divides by a layout's size to get the
     * zoom scale.
     */
    private var gridSize = Pair(0, 0)

    /**
     * Lazy, so viewBinding must already be inflated the first time this is read, which happens in
     * showNextBatch.
     */
    private val animatorImageViews: ArrayList<SuperResolutionImageLayout> by lazy {
        arrayListOf(viewBinding.image1, viewBinding.image2, viewBinding.image3, viewBinding.image4)
    }

    abstract val contentDirectory: String
    abstract val imageCount: Int
    /**
     * loadImagePaths runs once, on first access, and the list is reused for every batch.
     */
    val paths: List<String> by lazy { loadImagePaths() }

    abstract fun loadImagePaths(): List<String>


    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        viewBinding = ActivityBokehAndSrBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        resetProgress()
        // Posting defers this work until after the layout pass, so scanView has a real size and
        // screen position. wasDestroyed guards against the activity being gone by then.
        viewBinding.animGroup.post {
            if (wasDestroyed()) {
                return@post
            }
            viewBinding.scanView.getLocationOnScreen(gridLocation)
            gridSize = Pair(viewBinding.scanView.width, viewBinding.scanView.height)
            viewBinding.scanView.visibility = View.GONE
            showNextBatch()
            startSlideshow()
        }
        observeProgress()
    }

    override fun onRunEnd() {
    }

    override fun isAutoStop(): Boolean {
        return true
    }

    override fun onProgress(progress: Float) {
        // The text shows the float value, while the bar truncates it, so 37.8 shows as 37.
        viewBinding.progress.text = getString(R.string.image_pregress_text, progress)
        viewBinding.superProgress.progress = progress.toInt()
    }

    @CallSuper
    open fun resetProgress() {
        viewBinding.progress.text = getString(R.string.image_pregress_text, 0f)
        viewBinding.superProgress.progress = 0
    }

    /**
     * Runs in lifecycleScope, so pending delays are dropped when the activity is destroyed. On a
     * wrap it waits 500 ms after loading the new batch plus another 500 ms, 1000 ms in all.
     */
    private fun startSlideshow() {
        // 启动一个协程来循环输出图片数组的图片资源
        lifecycleScope.launch {
            if (imageIndex >= 4) {
                imageIndex = 0
                showNextBatch()
                delay(500)
            }

            // 延迟一段时间，以便显示每张图片
            delay(500)

            // Hides every other layout so only the one being zoomed stays visible.
            animatorImageViews.forEachIndexed { index, layout ->
                if (index != imageIndex) {
                    layout.visibility = View.GONE
                }
            }
            animateIntoPlace(animatorImageViews[imageIndex])
        }
    }

    /**
     * With imageCount 12, there are 12 / 4 = 3 batches: batch 2 uses paths 8 to 11, then
     * batchIndex wraps to 0. With imageCount 10, only 2 batches run, so paths 8 and 9 are never
     * shown.
     */
    private fun showNextBatch() {
        // 切换到下一组图片
        if (batchIndex >= imageCount / 4) {
            batchIndex = 0
        }
        animatorImageViews.forEachIndexed { index, layout ->
            layout.setImage(paths[batchIndex * 4 + index])
            layout.stopScanLine()
            layout.setSrilvLineViewVisibility(View.VISIBLE)
        }
        batchIndex++
    }

    private fun expandLayout(layout: SuperResolutionImageLayout) {
        layout.showAfterView()
        // Once the scan line finishes, its callback starts the animation back to the grid.
        layout.startScanLine { restoreLayout(layout) }
    }

    /**
     * Animates from whatever translation and scale the layout currently has back to 0 and 1. Its
     * end callback re-shows all four layouts and advances the slideshow.
     */
    private fun restoreLayout(layout: SuperResolutionImageLayout) {
        layout.showBeforeView()
        layout.setSrilvLineViewVisibility(View.GONE)
        // 缩放图片到指定大小，复原
        layout.pivotX = 0f
        layout.pivotY = 0f
        // 创建动画对象
        val translationXAnimator = ObjectAnimator.ofFloat(
            layout,
            View.TRANSLATION_X,
            layout.translationX,
            0f
        )
        val translationYAnimator = ObjectAnimator.ofFloat(
            layout,
            View.TRANSLATION_Y,
            layout.translationY,
            0f
        )
        val scaleXAnimator = ObjectAnimator.ofFloat(
            layout,
            View.SCALE_X,
            layout.scaleX,
            1f
        )
        val scaleYAnimator = ObjectAnimator.ofFloat(
            layout,
            View.SCALE_Y,
            layout.scaleY,
            1f
        )

        // 创建动画集合并添加动画
        val animatorSet = AnimatorSet()
        animatorSet.duration = 500
        animatorSet.playTogether(
            translationXAnimator,
            translationYAnimator,
            scaleXAnimator,
            scaleYAnimator
        )

        // 添加动画监听器
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                if (wasDestroyed()) {
                    return
                }
                // 动画结束时的逻辑
                animatorImageViews.forEach {
                    it.visibility = View.VISIBLE
                }
                imageIndex++
                startSlideshow()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        // 启动动画
        animatorSet.start()
    }

    private fun animateIntoPlace(layout: SuperResolutionImageLayout) {
        // The file name is read before the animation starts. For example, a path ending in
        // img3.jpg becomes contentDirectory + separator + img3.jpg.
        val fileName = layout.contentImagePath.substringAfterLast(File.separator)
        val contentPath = contentDirectory + File.separator + fileName
        // A zero pivot scales from the top-left corner, so the translation below only has to line
        // that corner up with scanView's.
        layout.pivotX = 0f
        layout.pivotY = 0f
        // 获取View自身的位置
        val imageLocation = IntArray(2)
        layout.getLocationOnScreen(imageLocation)
        // 计算动画的位移和缩放比例
        val translationX = gridLocation[0] - imageLocation[0]
        val translationY = gridLocation[1] - imageLocation[1]
        // Example: a scanView width of 800 over a layout width of 200 gives scaleX 4. This is
        // float division, so a layout width of 0 produces a non-finite scale.
        val scaleX = gridSize.first.toFloat() / layout.width
        val scaleY = gridSize.second.toFloat() / layout.height
        // 创建动画对象
        val translationXAnimator = ObjectAnimator.ofFloat(
            layout,
            View.TRANSLATION_X,
            0f,
            translationX.toFloat()
        )
        val translationYAnimator = ObjectAnimator.ofFloat(
            layout,
            View.TRANSLATION_Y,
            0f,
            translationY.toFloat()
        )
        val scaleXAnimator = ObjectAnimator.ofFloat(
            layout,
            View.SCALE_X,
            1f,
            scaleX
        )
        val scaleYAnimator = ObjectAnimator.ofFloat(
            layout,
            View.SCALE_Y,
            1f,
            scaleY
        )

        // 创建动画集合并添加动画
        val animatorSet = AnimatorSet()
        animatorSet.duration = 500
        animatorSet.playTogether(
            translationXAnimator,
            translationYAnimator,
            scaleXAnimator,
            scaleYAnimator
        )

        // 添加动画监听器
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            // The image swap happens only after the zoom ends, and the guard skips all view work
            // once the activity is destroyed.
            override fun onAnimationEnd(animation: Animator) {
                if (wasDestroyed()) {
                    return
                }
                // 动画结束时的逻辑
                layout.setImage(contentPath)
                expandLayout(layout)
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        // 启动动画
        animatorSet.start()
    }
}
