/*
 * Loads an asset list of category headers and image paths, shows the shuffled paths in a
 * four-column grid, and slides the first grid image toward its category slot at the top, one image
 * at a time. There it counts the image and shows it as a thumbnail. initContent drives this in one
 * coroutine: it reads the file on IO, builds the titles and grid, runs the animation loop
 * alongside progress observation, then calls startRun. pathToCategory is filled first and feeds
 * the titles, the grid and the choice of slot. adapter.items shrinks by one per animation, and
 * slideDuration is read by each later animation.
 */
package com.talrobex.dorvizo.ai.page

import ai.ScoreStore
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import bench.base.BenchTask
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.adapter.ToBeClassificationObjectsAdapter
import com.talrobex.dorvizo.commonui.ObjectRecognitionTopItemLayout
import com.talrobex.dorvizo.databinding.ActivityObjectRecognitionBinding
import app.util.DisplayUtils
import app.util.logDefault
import reflectutil.Logger
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class ClassifierActivity : BaseRunActivity() {

    private lateinit var viewBinding: ActivityObjectRecognitionBinding

    /** 读取分类文件时的当前分类 */
    private var currentCategory: String = ""

    /** 图片路径 -> 分类 */
    private val pathToCategory = mutableMapOf<String, String>()

    /**
     * setupRecyclerView gives each distinct category the slot at its index in this list, so the
     * file may hold at most five distinct categories.
     */
    private val topItemLayouts by lazy {
        listOf(
            viewBinding.classifierType1,
            viewBinding.classifierType2,
            viewBinding.classifierType3,
            viewBinding.classifierType4,
            viewBinding.classifierType5
        )
    }

    /** 待分类列表每项的宽度 */
    private var itemSize = 0

    /** 待分类项 */
    private val adapter by lazy { ToBeClassificationObjectsAdapter(this) }

    /** 用于动画的 ImageView ，展示待分类的图片*/
    private val animatedImageView by lazy {
        ImageView(this).apply {
            id = View.generateViewId()
        }
    }

    /** 待分类图片 -> 分类类型（中间过渡阶段） UI 表现层 */
    private var animatorSet = AnimatorSet()

    /** 图片滑到分类区域的动画时长 */
    private var slideDuration = 400L

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        viewBinding = ActivityObjectRecognitionBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        // Order matters: the grid needs pathToCategory filled, and the loop needs the grid's
        // items, so reading and setup finish before the async loop starts.
        lifecycleScope.launch {
            // 读取分类列表
            readClassificationFile()
            // 设置待分类列表和分类列表
            setupRecyclerView()
            // 进度条动画，要图片滑动结束后，再从 Running -> 下个页面
            val animJob = async { runAnimationLoop() }
            observeProgress()

            // The loop returns early once the controller reports interruption, or after one pass
            // per loaded path.
            animJob.await()

            // A null progress counts as 0, so the controller is interrupted in that case too.
            val currentProgress: Float = getController().progressLiveData.value ?: 0f
            if (currentProgress < 100f) {
                getController().interrupt()
            }

            // The next page opens unless the user stopped the run, and this activity always finishes.
            startRun()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 停止动画
        animatorSet.cancel()
    }

    /** 添加一个用于动画的 ImageView */
    private fun addImageView() {
        Glide.with(this)
            .load(adapter.items[0])
            .into(animatedImageView)
        // The 1x1 size is a placeholder that the apply block replaces at once.
        val layoutParams = ConstraintLayout.LayoutParams(1, 1).apply {
            width = itemSize - DisplayUtils.dpToPx(10)
            // Integer division truncates before the multiply; for example, itemSize 216 with 10dp
            // = 30px gives width 186, and 186 / 37 = 5, so height is 250 rather than about 251.
            height = width / 37 * 50
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            // The image sits at the parent start and the top of the count row, offset by 14dp
            // margins, so each slide begins from this fixed spot.
            topToTop = R.id.rvNumberOfClassifiedObjects //和待分类图片顶部一致
            val horizontalMargin = DisplayUtils.dpToPx(14)
            setMargins(horizontalMargin, horizontalMargin, horizontalMargin, horizontalMargin)
        }

        viewBinding.rootContainer.addView(animatedImageView, layoutParams)
    }

    /** 找到匹配的分类，用于计算动画终点 */
    private fun selectTopItemLayout(): ObjectRecognitionTopItemLayout {
        val path = adapter.items[0]
        val category = pathToCategory[path] ?: ""
        // The slot is chosen by a fixed category-to-view table on the first grid path. A missing
        // or unknown category gets a new layout that is not in the view hierarchy.
        return when (category) {
            "建筑" -> viewBinding.classifierType2
            "汽车" -> viewBinding.classifierType3
            "动物" -> viewBinding.classifierType1
            "人物" -> viewBinding.classifierType5
            "电器" -> viewBinding.classifierType4
            else -> ObjectRecognitionTopItemLayout(this)
        }
    }

    /** 加载分类列表文件，记录每张图片的分类 */
    private suspend fun readClassificationFile() {
        withContext(Dispatchers.IO) {
            val imageDir =
                BenchTask.resolvePath(getController().imageSetPath) + File.separator

            // A line containing "/:" starts a category named by that line with "/:" removed. Every
            // later non-empty line is an image name filed under that category and keyed by
            // imageDir plus the name. Blank lines are skipped, and a repeated path keeps the last
            // category read.
            assets.open("classification.txt").bufferedReader()
                .readLines().forEach {
                    if (it.isNotEmpty()) {

                        if (it.contains("/:")) {
                            currentCategory = it.replace("/:", "")
                        } else {
                            pathToCategory[imageDir + it] = currentCategory
                        }
                    }
                }
        }
    }

    /** 根据控件尺寸设置 Adapter */
    private fun setupRecyclerView() {
        // Four columns share the screen width minus 72dp; for example, 1080px at 3x density gives
        // (1080 - 216) / 4 = 216px per item.
        itemSize = (DisplayUtils.getScreenWidth(this) - DisplayUtils.dpToPx(72)) / 4
        // toSet keeps first-seen order, so titles follow the order of the category headers in the
        // file.
        pathToCategory.values.toSet().forEachIndexed { index, category ->
            val topLayout = topItemLayouts[index]
            // Categories outside the five known ones get an empty title.
            topLayout.categoryTitle = when (category) {
                "人物" -> getString(R.string.person)
                "动物" -> getString(R.string.animal)
                "建筑" -> getString(R.string.building)
                "汽车" -> getString(R.string.car)
                "电器" -> getString(R.string.electric_equipment)
                else -> ""
            }
        }
        viewBinding.classifiedObjectsList.layoutManager = GridLayoutManager(this, 4)
        // Paths are shuffled once here, so the grid order and the order of slides differ between
        // runs.
        adapter.items.addAll(pathToCategory.keys.shuffled())
        viewBinding.classifiedObjectsList.adapter = adapter
        // Short remove and move times let the grid close the gap left by each removed first item
        // quickly.
        viewBinding.classifiedObjectsList.itemAnimator = DefaultItemAnimator().apply {
            removeDuration = 100L
            moveDuration = 10L
            changeDuration = 100L
        }
        // Every touch is consumed, so the grid changes only through the animation loop.
        viewBinding.classifiedObjectsList.setOnTouchListener { v, event -> ignoreTouch(v, event) }

        // Waits until resumed. By then the adapter holds the shuffled paths that items[0] reads.
        lifecycleScope.launchWhenResumed {
            addImageView()
        }
    }

    private suspend fun runAnimationLoop() {
        // The loop body runs once per loaded path and checks for interruption before each image.
        for (path in pathToCategory.keys) {
            if (getController().isInterrupted()) {
                return
            }
            animateNextImage()
        }
    }

    /** 负责图片从待分类到分类的动画 */
    private suspend fun animateNextImage() {
        // An empty grid means every image is already classified, so nothing is animated.
        if (adapter.items.isEmpty()) {
            return
        }
        val topItemLayout: ObjectRecognitionTopItemLayout = selectTopItemLayout()

        // 动画的终点
        val coordinatesToSlideTo = topItemLayout.getImgCoordinatesToSlideTo()

        // Waiting one frame lets layout settle, so animatedImageView.left/top and the slot
        // coordinates are current before the deltas below are computed.
        suspendCancellableCoroutine<Unit> { continuation ->
            //等一帧
            viewBinding.rootContainer.post { continuation.resume(Unit) }
        }

        // 设置需动画的图片
        Glide.with(this)
            .load(adapter.items[0])
            .into(animatedImageView)
        var path = ""

        // The delta moves the image from its laid-out position to the slot; for example, left 40
        // and a target x of 300 give translationX 260, moving it right.
        val slideXAnim = ObjectAnimator.ofFloat(
            animatedImageView,
            "translationX",
            0f,
            -(animatedImageView.left - coordinatesToSlideTo.first).toFloat()
        )
        val slideYAnim = ObjectAnimator.ofFloat(
            animatedImageView,
            "translationY",
            0f,
            -(animatedImageView.top - coordinatesToSlideTo.second).toFloat()
        )
        // REVERSE with one repeat makes each animator go to the slot and back, so one run lasts
        // twice slideDuration.
        slideXAnim.repeatMode = ValueAnimator.REVERSE
        slideXAnim.repeatCount = 1
        slideYAnim.repeatMode = ValueAnimator.REVERSE
        slideYAnim.repeatCount = 1

        // Each image gets a new AnimatorSet after the running one is cancelled, so neither earlier
        // animators nor earlier listeners (which would remove another path) stay in it.
        animatorSet.cancel()
        animatorSet = AnimatorSet()
        animatorSet.play(slideXAnim).with(slideYAnim)
        animatorSet.duration = slideDuration

        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
            }

            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                // The item is removed when the slide starts rather than when it ends, so the grid
                // shifts and the count text drops while the image is still moving. The removed
                // path is kept for the thumbnail load below.
                path = adapter.items.removeAt(0)
                adapter.notifyItemRemoved(0)
                Logger.e("anim_jdoe", "onAnimationStart   path=$path")

                topItemLayout.incrementCategoryCount()
                viewBinding.numberOfClassifiedObjectsText.text =
                    getString(R.string.object_to_be_classified, adapter.items.size)
            }

            override fun onAnimationStart(animation: Animator, isReverse: Boolean) {
                super.onAnimationStart(animation, isReverse)
                Logger.e("anim_jdoe", "onAnimationStart isReverse=$isReverse")
            }
        })
        animatorSet.start()

        // The wait covers only the forward half. The reverse half may still be running when the
        // next call cancels this set.
        delay(slideDuration)
        // Clearing the drawable hides the moving copy while it travels back, so only the slot
        // thumbnail shows the image.
        animatedImageView.setImageDrawable(null)
        // The bitmap is loaded from the path removed in onAnimationStart, so the slot shows the
        // image that just left the grid.
        Glide.with(this).asBitmap().load(path).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                topItemLayout.showImage(resource)
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }

    /**
     * Returning true marks every event as handled.
     */
    private fun ignoreTouch(v: View, event: MotionEvent): Boolean {
        return true
    }

    override fun getDuration(): Long {
        return ScoreStore.fourthScore
    }

    override fun onAnimationFinished() {
        logDefault("时间到")
        // The speed is recomputed from the images still left: for example, fourthScore 10000 with
        // 5 images left gives 10000 * 0.2 / 5 = 400ms per half-slide. Results under 200ms are
        // raised to 200.
        var perImageDuration = (ScoreStore.fourthScore * 0.2 / adapter.items.size).toLong()
        if (perImageDuration < 200) {
            perImageDuration = 200
        }
        // Only animations started after this point use the new duration, because each
        // animateNextImage reads slideDuration when it builds its set.
        slideDuration = perImageDuration
    }

    override fun onProgress(percent: Float) {

    }

    override fun isAutoStop(): Boolean {
        return false
    }

    override fun startRun() {
        logDefault("goNextPage()")
        if (!getController().isStopped()) {
            //启动下个页面
            GuideBenchActivity.start(this, "task_bert")
        }
        finish()
    }

    override fun getRunName(): String {
        return "task_classifier"
    }

    override fun onRunEnd() {

    }
}
