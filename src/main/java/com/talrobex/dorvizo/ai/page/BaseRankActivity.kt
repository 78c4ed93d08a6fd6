/*
 * Shows a server-fetched ranking list that can be switched between two rank types, lets the user
 * start a new benchmark, and closes itself when a broadcast arrives. initContent runs onPreCreate,
 * inflates the binding, runs initViews, then loads the first list, so an onPreCreate override runs
 * before viewBinding is set. loadRankings shows a spinner, requests the list, drops rows scoring
 * zero and gives the rest to the adapter. Tapping a row expands or collapses it. The first
 * expansion fills the row from the last local bench results for the local device, and otherwise
 * asks the server. Each server callback moves to the main thread and does nothing once the screen
 * is destroyed.
 */
package com.talrobex.dorvizo.ai.page

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.LinearLayoutManager
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.BaseActivity
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.adapter.RankAdapter
import com.talrobex.dorvizo.ai.page.adapter.RankItemDecor
import com.talrobex.dorvizo.ai.page.data.SingleBenchResult
import com.talrobex.dorvizo.ai.page.result.SettingsActivity
import com.talrobex.dorvizo.databinding.ActivityStartBinding
import api.ApiClient
import dorvizo.BenchManager
import dorvizo.RankItem
import reflectutil.Logger
import ai.ModelScoreRequest
import ai.RankListRequest
import analytics.AiServerV3
import analytics.StatisticsReporter
import app.util.ActivityNavigator
import java.util.Date

open class BaseRankActivity : BaseActivity() {

    protected lateinit var viewBinding: ActivityStartBinding
    /**
     * Built on first use, which is in initViews, so it exists before the click handler and
     * loadRankings touch it.
     */
    private val adapter by lazy { RankAdapter(this) }
    private val receiver by lazy { FinishReceiver(this) }
    /**
     * Time of the last tap on the start button, in milliseconds, kept for the one-second tap check
     * below.
     */
    var lastClickTime: Long = 0

    override fun initContent(bundle: Bundle?) {
        super.initContent(bundle)
        onPreCreate()
        viewBinding = ActivityStartBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        initViews()
        reload()
    }

    open fun onPreCreate() {}

    open fun initViews() {
        viewBinding.deviceText.text = App.instance.getMarketName()
        viewBinding.titleLayout.setting.setOnClickListener {
            ActivityNavigator.startActivity(this@BaseRankActivity, SettingsActivity::class.java)
        }
        viewBinding.backButton.setOnClickListener { onBackPressed() }
        viewBinding.startEvaluateButton.setOnClickListener {
            // 先清除之前的数据
            BenchManager.reset()
            val nowClickTime = Date().time
            // lastClickTime is updated on every tap, including ignored ones. With taps at 0, 600
            // and 1500 ms, only the first opens CheckingActivity, because 1500 - 600 is under
            // 1000. BenchManager.reset() above runs on every tap.
            if (nowClickTime - lastClickTime >= 1000) {
                StatisticsReporter.reportStatics("ai_bench", "start_eval", BenchManager.socId)
                // 开始评测AI
                ActivityNavigator.startActivity(this, CheckingActivity::class.java)
            }
            lastClickTime = nowClickTime
        }
        // The default button is checked before the listener is attached, so this does not start a
        // load; reload() makes the first request.
        viewBinding.rankListGroup.check(R.id.rbModelRanking)
        viewBinding.rankListGroup.setOnCheckedChangeListener { _, _ -> loadRankings() }

        viewBinding.recyclerView.layoutManager =
            LinearLayoutManager(this)
        viewBinding.recyclerView.addItemDecoration(RankItemDecor())
        viewBinding.recyclerView.adapter = adapter

        StatisticsReporter.reportBehaviour("ai_bench", "rank", null)
        // Registered here and unregistered in onDestroy.
        // From Android 14 on, an app receiver must say whether other apps may reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, IntentFilter("finish_start_bench_activity"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, IntentFilter("finish_start_bench_activity"))
        }
        adapter.onItemClick = onItemClick@{ position, data ->
            if (viewBinding.chipRankingButton.isChecked) { // 排行榜情况不处理展开效果
                return@onItemClick
            } else {
                // 关闭之前展示结果的item
                adapter.rankItems?.forEachIndexed { index, rankItem ->
                    if (rankItem.expanded) {
                        rankItem.expanded = false
                        adapter.notifyItemChanged(index)
                        if (index == position) return@onItemClick
                    }
                }
                // Only a row that is collapsed and has no superResolution yet is filled. Rows that
                // already hold results skip to the plain toggle at the end.
                if (data.expanded.not() && data.superResolution == null) {
                    // 如果有本地评测结果，则显示本地评测结果
                    if (data.isLocalDevice && BenchManager.getLastBenchResults().isNotEmpty()) {
                        data.expanded = !data.expanded
                        data.superResolution = findModelResult(SingleBenchResult.NAME_SUPER_RESOLUTION)
                        data.faceRecognition = findModelResult(SingleBenchResult.NAME_FACE_NET)
                        data.objectRecognition = findModelResult(SingleBenchResult.NAME_CLASSIFIER)
                        data.backgroundBlur = findModelResult(SingleBenchResult.NAME_BOKEH)
                        data.readingComprehension = findModelResult(SingleBenchResult.NAME_BERT)
                        adapter.notifyItemChanged(position)
                    } else {
                        // 请求该模型得分
                        // The answer comes on a background thread; the row changes on the main one.
                        ApiClient.request(
                            AiServerV3, ModelScoreRequest(data) {
                                // The row opens only if the answer carries a superResolution
                                // score. Otherwise it stays collapsed, and the next tap asks the
                                // server again.
                                runOnUiThread {
                                    if (wasDestroyed()) return@runOnUiThread
                                    it.superResolution?.let {
                                        data.expanded = !data.expanded
                                        adapter.notifyItemChanged(position)
                                    }
                                }
                                null
                            }
                        )

                    }
                    // Returns here so the toggle below is not applied a second time to a row just
                    // handled.
                    return@onItemClick
                }
                data.expanded = !data.expanded
                adapter.notifyItemChanged(position)
            }
        }

    }

    override fun onDestroy() {
        // Also when the system destroys the screen without finish (rotation). unregisterReceiver
        // throws for a receiver that was never registered, so the failure is logged and
        // destroying continues.
        runCatching {
            unregisterReceiver(receiver)
        }.onFailure {
            Logger.logException("aimark", "ignored exception", it)
        }
        super.onDestroy()
    }

    private fun reload() {
        loadRankings()
    }

    private fun loadRankings() {
        viewBinding.loadingLayout.visibility = View.VISIBLE
        viewBinding.recyclerView.visibility = View.GONE
        viewBinding.spinImage.setImageResource(R.drawable.ai_loading)
        val rotate = AnimationUtils.loadAnimation(this, R.anim.infinite_rotate)
        viewBinding.spinImage.startAnimation(rotate)
        viewBinding.deviceScoreText.setText(R.string.loading)

        // The rank type sent to the server is 1 for the model-ranking button and 2 for any other
        // checked button. The adapter gets the same value as rankMode.
        val rankType = if (viewBinding.rankListGroup.checkedRadioButtonId == R.id.rbModelRanking) {
            1
        } else {
            2
        }

        ApiClient.request(
            AiServerV3, RankListRequest(rankType) {
                // The answer comes on a background thread; the views change on the main one.
                runOnUiThread {
                    if (wasDestroyed()) return@runOnUiThread
                    // A null answer means failure. The spinner stops, an error image is shown, and
                    // the loading area becomes tap-to-retry.
                    if (it == null) { //失败
                        viewBinding.spinImage.clearAnimation()
                        viewBinding.spinImage.setImageResource(R.drawable.ai_loading_failed)
                        viewBinding.deviceScoreText.setText(R.string.ai_checking_failed)
                        viewBinding.loadingLayout.setOnClickListener {
                            loadRankings()
                        }
                    } else {
                        viewBinding.spinImage.clearAnimation()
                        viewBinding.loadingLayout.visibility = View.GONE
                        viewBinding.recyclerView.visibility = View.VISIBLE

                        // 服务器返回的数据中，可能有很多无效数据，也就是分数是0，这种不展示
                        for (i in it.rankList.indices.reversed()) {
                            if (it.rankList[i].score == 0) {
                                it.rankList.removeAt(i)
                            }
                        }

                        adapter.rankMode = rankType
                        adapter.rankItems = it.rankList
                        // maxProgress is taken from the first remaining row. When every row was
                        // dropped, the adapter keeps its earlier maxProgress.
                        if (it.rankList.size > 0) {
                            adapter.maxProgress = it.rankList[0].score
                        }
                        adapter.notifyDataSetChanged()
                    }
                }
                null
            }
        )
    }

    /**
     * Returns the first entry of the last bench results whose modelName matches, with each number
     * turned into display text. Returns null if none matches.
     */
    private fun findModelResult(modelName: String): RankItem.RankItemScore? {
        if (BenchManager.getLastBenchResults().isEmpty()) return null
        BenchManager.getLastBenchResults().forEach {
            if (it.modelName == modelName) {
                return RankItem.RankItemScore().apply {
                    score = formatScore(it.score)
                    accuracy1 = formatScore(it.p1)
                    accuracy2 = formatScore(it.p2)
                    fps = formatScore(it.fps)
                }
            }
        }
        return null
    }

    companion object {
        private fun formatScore(score: Float): String {
            // A zero value becomes an empty string. Any other value is rounded to a whole number
            // with no decimals, so 1234.6f becomes "1235".
            return if (score == 0.0f) "" else String.format("%.0f", score)
        }
    }
}
