/*
 * Shows the outcome of a benchmark run: the average score, a pager of result images, a list of
 * per-test results and a rank fetched from a server. initContent inflates the binding, wires the
 * views and then sends the rank request. The reply fills the rank block and stores the ranking
 * that the share button later passes on. Swiping the image gallery reports the selected page
 * through onPageSelected, which scrolls the result list to the same index, so both lists move
 * together. onNewIntent refreshes the score and the list from BenchManager without rebuilding the
 * screen.
 */
package com.talrobex.dorvizo.ai.page

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.BaseActivity
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.result.SettingsActivity
import com.talrobex.dorvizo.ai.page.result.ShareActivity
import com.talrobex.dorvizo.databinding.ActivityEvaluationResultBinding
import dorvizo.BenchManager
import dorvizo.RankSummary
import ai.RankListRequest
import analytics.AiServerV3
import app.device.LocaleUtil
import app.util.ActivityNavigator
import app.util.showView
import api.ApiClient
import app.util.RecyclerPager

class EvaluationResultActivity : BaseActivity(), RecyclerPager.PageListener {
    private lateinit var viewBinding: ActivityEvaluationResultBinding
    /**
     * Holds -1 until a non-null rank summary arrives, and -1 is what ShareActivity receives if
     * sharing happens first.
     */
    private var ranking = -1

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        viewBinding = ActivityEvaluationResultBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        setupViews()
        requestRanking()
    }


    /**
     * When the activity is reused with a new intent, only the score and the result list are reread
     * from BenchManager; the gallery and rank block keep their old state and no new rank request
     * is sent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        viewBinding.scoreText.text = getString(R.string.score_unit, BenchManager.computeAverageScore())
        infoAdapter.setData(BenchManager.getLastBenchResults())
    }

    private fun setupViews() {
        // 第一部分
        viewBinding.deviceName.text = App.instance.getMarketName()
        viewBinding.titleBinding.setting.setOnClickListener { onSettingsClick(it) }
        viewBinding.rankHintText.setOnClickListener { onLeaderboardClick(it) }
        viewBinding.reBenchButton.setOnClickListener { onCheckingClick(it) }
        viewBinding.questionIcon.setOnClickListener { onKnowledgeClick(it) }
        viewBinding.shareButton.setOnClickListener { onShareClick(it) }

        // 第二部分
        viewBinding.scoreText.colors =
            intArrayOf(
                0xFF28FFB6.toInt(),
                0xFF00FFFC.toInt()
            )
        viewBinding.scoreText.text = getString(R.string.score_unit, BenchManager.computeAverageScore())


        // 第三部分
        viewBinding.galleryList.post { setupGallery() }

        // 第四部分
        viewBinding.benchResultList.layoutManager = ResultBenchListLayoutManager(this)
        // The list's position is driven from the gallery through onPageSelected rather than by the
        // user.
        viewBinding.benchResultList.addOnItemTouchListener(TouchBlocker())
        viewBinding.benchResultList.adapter = infoAdapter
        // Snapping makes a scroll settle on a single item, so a smooth scroll to an index ends
        // aligned on that result.
        PagerSnapHelper().attachToRecyclerView(viewBinding.benchResultList)


        // 关闭其他页面
        ActivityNavigator.keepOnly(StartActivity::class.java)
    }

    /**
     * The gallery page index is used unchanged as a position in the result list, so item i of each
     * list is shown together.
     */
    override fun onPageSelected(index: Int) {
        viewBinding.benchResultList.smoothScrollToPosition(index)
    }

    private fun onSettingsClick(v: View) {
        ActivityNavigator.startActivity(this, SettingsActivity::class.java)
    }

    private fun onLeaderboardClick(v: View) {
        ActivityNavigator.startActivity(this, LeaderboardActivity::class.java)
    }

    private fun onCheckingClick(v: View) {
        ActivityNavigator.startActivity(this, CheckingActivity::class.java)
    }

    private fun onKnowledgeClick(v: View) {
        startActivity(TalrobexBrowserActivity.createIntent(KNOWLEDGE_TIPS_URL))
    }

    private fun onShareClick(v: View) {
        // Passes the current ranking, which is still -1 if the rank reply has not arrived or was
        // null.
        ActivityNavigator.startActivity(this, ShareActivity::class.java, ShareActivity.EXTRA_RANKING to ranking)
    }

    /**
     * Reached through galleryList.post in setupViews, so it runs after the view has been attached
     * rather than during initContent.
     */
    private fun setupGallery() {
        viewBinding.galleryList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        viewBinding.galleryList.adapter = galleryAdapter
        RecyclerPager(this).attach(viewBinding.galleryList)
    }

    /**
     * Built on first use in setupViews with the last results; onNewIntent later swaps its data
     * through setData instead of creating a new adapter.
     */
    private val infoAdapter: ResultInfoAdapter by lazy {
        ResultInfoAdapter(BenchManager.getLastBenchResults(), this)
    }

    private val galleryAdapter: ResultGalleryAdapter by lazy {
        ResultGalleryAdapter(getResultImages(), this)
    }

    /**
     * Five images in a fixed order; three of them switch to an English variant when
     * LocaleUtil.isChinese() is false, e.g. face_net becomes face_net_eng.
     */
    private fun getResultImages() = listOf<Int>(
        R.drawable.result_img_super_resolution,
        if (LocaleUtil.isChinese()) R.drawable.result_img_face_net else R.drawable.result_img_face_net_eng,
        R.drawable.result_img_bokeh,
        if (LocaleUtil.isChinese()) R.drawable.result_img_classifier else R.drawable.result_img_classifier_eng,
        if (LocaleUtil.isChinese()) R.drawable.result_img_bert else R.drawable.result_img_bert_eng,
    )

    private fun requestRanking() {
        // The callback forwards the summary, possibly null, to onRankingResult and returns null.
        val request = RankListRequest(1) {
            onRankingResult(it)
            null
        }
        ApiClient.request(AiServerV3, request)
    }

    private fun onRankingResult(rankSummary: RankSummary?) {
        // The rank block stays hidden and ranking keeps -1 when the response is null or
        // wasDestroyed() is true.
        if (!wasDestroyed() && rankSummary != null) {
            viewBinding.rankLayout.showView()
            viewBinding.rankText.text = rankSummary.ranking.toString()
            viewBinding.moreThanCount.text = getString(R.string.percentage, rankSummary.beatPercentage)
            // Stored so that onShareClick can pass the rank on.
            ranking = rankSummary.ranking
        }
    }

    companion object {
        /**
         * Chosen once, when the companion object is initialized, from LocaleUtil.isChinese(); a
         * later locale change does not update it.
         */
        val KNOWLEDGE_TIPS_URL = if (LocaleUtil.isChinese()) "http://ai.site.example/cms/page/knowledge_tips_cn.html" else "http://apse-ai.site.example/cms/guoji/page/knowledge_tips_en.html"
    }

}
