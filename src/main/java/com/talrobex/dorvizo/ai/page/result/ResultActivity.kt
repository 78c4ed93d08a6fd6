package com.talrobex.dorvizo.ai.page.result

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.BaseActivity
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.CheckingActivity
import com.talrobex.dorvizo.ai.page.PrivacyActivity
import com.talrobex.dorvizo.ai.page.RankActivity
import com.talrobex.dorvizo.ai.score.ScoreActions
import com.talrobex.dorvizo.ai.score.ScoreManager
import com.talrobex.dorvizo.ai.score.ScoreActions.RankCallback
import analytics.AiServerV3
import analytics.StatisticsReporter
import api.ApiClient
import app.device.PrivacyUtil
import app.util.ActivityNavigator
import reflectutil.Logger
import com.talrobex.dorvizo.common.util.CompatChecker
import com.talrobex.dorvizo.commonui.ResultModelWidget
import java.util.Date

class ResultActivity : BaseActivity() {
    /**
     * Truncates the score to a whole number but passes it on as a Double, so 87.9 is formatted
     * through score_unit as 87.0.
     */
    private fun formatScore(score: Double) = getString(R.string.score_unit, score.toInt().toDouble())

    /**
     * Formats with two decimals and appends fps_unit to the pattern itself, so 12.345 becomes
     * "12.35" followed by the unit text.
     */
    private fun formatFps(fps: Double) = String.format("%.02f" + getString(R.string.fps_unit), fps)

    /**
     * Matched in onActivityResult to recognise the return from PrivacyActivity.
     */
    private val privacyRequestCode = 1001

    //用于限制按钮快速连续点击
    var lastBenchTime = 0L
    /**
     * Each button has its own timestamp, so throttling one never blocks the other; both start at
     * 0, so the first tap on each always passes.
     */
    var lastRankTime = 0L

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        setContentView(R.layout.activity_result)
        // The privacy page is opened without stopping the rest of this method, so results are
        // still bound underneath it; if consent is not given, onActivityResult closes this page.
        if (PrivacyUtil.isAiPrivacyPending()) {
            Logger.info("trace777","开启隐私协议")
            startActivityForResult(Intent(this, PrivacyActivity::class.java), privacyRequestCode)
        }else{
            Logger.info("trace777","不需要  开启隐私协议")
        }


        // Reported once per run: not again when the page is recreated (rotation, process restore).
        if (savedInstanceState == null) reportBenchSuccess(intent)
        // A score of exactly 0.0 counts as no completed run, so binding, listeners and the rank
        // request are all skipped.
        if (ScoreManager.score == 0.0) {  //如果没有测试的话
            ActivityNavigator.startActivity(this, CheckingActivity::class.java)
            finish()
        } else {
            // The rank request comes last because its callback fills the desc text that the rank
            // button later reads.
            bindResults()
            bindClickListeners()
            requestRank()
        }
    }

    /**
     * When this page is reused, it reports and rebinds for the new intent; listeners are not
     * attached again because they stay on the same views. Unlike initContent, there is no
     * once-per-run guard here.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        reportBenchSuccess(intent)
        bindResults()
        requestRank()
    }

    private fun reportBenchSuccess(intent: Intent?) {
        // A missing extra counts as false, so only intents that explicitly carry isQual=true get
        // reported.
        if (intent == null || !intent.getBooleanExtra("isQual", false)) { //默认值
            return
        }
        // Compatibility gates only this report; the behaviour event and the rank upload below are
        // sent either way.
        if (CompatChecker.isCompatible()) {
            ScoreManager.reporter.report()
        }

        Logger.info("trace","打点ai_bench_suc  和 上传分数")
        StatisticsReporter.reportBehaviour("ai_bench", "ai_bench_suc")
        ApiClient.request(AiServerV3, ScoreActions.RankRequest())
    }

    //绑定结果
    private fun bindResults() {
        findViewById<TextView>(R.id.device).text = App.instance.getMarketName()
        findViewById<TextView>(R.id.score).text = formatScore(ScoreManager.score)

        // With no snapshot, the four model cards keep whatever score and fps text the layout
        // already holds.
        ScoreManager.snapshot?.let {
            // Each lookup searches inside its own widget, so the same score and fps ids resolve to
            // that card's views.
            findViewById<ResultModelWidget>(R.id.modelResent).findViewById<TextView>(R.id.score).text = formatScore(it.resnet34.score)
            findViewById<ResultModelWidget>(R.id.modelInception).findViewById<TextView>(R.id.score).text = formatScore(it.inceptionV3.score)
            findViewById<ResultModelWidget>(R.id.modelSsd).findViewById<TextView>(R.id.score).text = formatScore(it.ssd.score)
            findViewById<ResultModelWidget>(R.id.modelEvrerex).findViewById<TextView>(R.id.score).text = formatScore(it.evrerex.score)

            findViewById<ResultModelWidget>(R.id.modelResent).findViewById<TextView>(R.id.fps).text = formatFps(it.resnet34.fps)
            findViewById<ResultModelWidget>(R.id.modelInception).findViewById<TextView>(R.id.fps).text = formatFps(it.inceptionV3.fps)
            findViewById<ResultModelWidget>(R.id.modelSsd).findViewById<TextView>(R.id.fps).text = formatFps(it.ssd.fps)
            findViewById<ResultModelWidget>(R.id.modelEvrerex).findViewById<TextView>(R.id.fps).text = formatFps(it.evrerex.fps)
        }
    }

    private fun bindClickListeners() {
        findViewById<Button>(R.id.reBench).setOnClickListener {
            val now = Date().time
            // The timestamp is updated on every tap, even a rejected one. For example, after an
            // accepted tap at 5000, a tap at 5600 is blocked, and a tap at 6400 is also blocked
            // because it is only 800 ms after 5600.
            if (now - lastBenchTime >= 1000) {
                StatisticsReporter.reportBehaviour("ai_bench", "re_eval", null)
                ActivityNavigator.startActivity(this, CheckingActivity::class.java)
            }
            lastBenchTime = now
        }
        findViewById<Button>(R.id.rank).setOnClickListener {
            val now = Date().time
            if (now - lastRankTime >= 1000) {
                // Passes the current rank description, which is empty if the rank reply has not
                // arrived or was not valid.
                ActivityNavigator.startActivity(this, RankActivity::class.java, "desc" to findViewById<TextView>(R.id.desc).text)
            }
            lastRankTime = now
        }
        findViewById<ImageView>(R.id.ivSetting).setOnClickListener {
            ActivityNavigator.startActivity(this, SettingsActivity::class.java)
        }

        // Each listener looks up its widget by id again instead of using the clicked view;
        // openModelDetail relies on those same instances to pick list or grid.
        findViewById<ResultModelWidget>(R.id.modelResent).setOnClickListener { openModelDetail(findViewById(R.id.modelResent)) }
        findViewById<ResultModelWidget>(R.id.modelInception).setOnClickListener { openModelDetail(findViewById(R.id.modelInception)) }
        findViewById<ResultModelWidget>(R.id.modelEvrerex).setOnClickListener { openModelDetail(findViewById(R.id.modelEvrerex)) }
        findViewById<ResultModelWidget>(R.id.modelSsd).setOnClickListener { openModelDetail(findViewById(R.id.modelSsd)) }
    }

    private fun openModelDetail(resultModelWidget: ResultModelWidget) {
        // The values are read back from the displayed text, so they are passed on already
        // formatted, with units, not as raw numbers.
        val modelName = resultModelWidget.findViewById<TextView>(R.id.modelName).text.toString()
        val modelScore = resultModelWidget.findViewById<TextView>(R.id.score).text.toString()
        val modelFps = resultModelWidget.findViewById<TextView>(R.id.fps).text.toString()

        // ResNet and Inception details open as a list, while SSD and EvreRex open as a grid.
        if (resultModelWidget == findViewById<ResultModelWidget>(R.id.modelResent) ||
            resultModelWidget == findViewById<ResultModelWidget>(R.id.modelInception)) {
            ActivityNavigator.startActivity(this, ResultListActivity::class.java,
                    "model_name" to modelName,
                    "score" to modelScore,
                    "fps" to modelFps
            )
        } else {
            ActivityNavigator.startActivity(this, ResultGridActivity::class.java,
                    "model_name" to modelName,
                    "score" to modelScore,
                    "fps" to modelFps
            )
        }
    }

    private fun requestRank() {
        ApiClient.request(AiServerV3, ScoreActions.RankCallbackHolder(object : RankCallback<Int, Int, String, Void> {
            // The callback's last type parameter is Void, so it must return null.
            override fun onResult(rankNo: Int, rankPer: Int, s: String): Void? {
                Logger.debug("BaseActivity", "rankNo: $rankNo,rankPer: $rankPer")
                // This avoids writing to the views of a page that has already been destroyed when
                // the reply comes back.
                if (!isDestroyed) {
                    //显示排名描述
                    showRankDesc(rankNo, rankPer)
                }
                return null
            }
        }))
    }

    //显示排名描述
    private fun showRankDesc(rankNo: Int, rankPer: Int) {
        // Examples: rankPer 85 gives the good text, 70 gives normal, and 59 gives bad. If either
        // value is zero or negative, the description is cleared.
        if (rankNo > 0 && rankPer > 0) {
            findViewById<TextView>(R.id.desc).text = getString(when {
                rankPer >= 80 -> R.string.ai_rank_desc_good
                rankPer >= 60 -> R.string.ai_rank_desc_normal
                else -> R.string.ai_rank_desc_bad
            }, rankNo, rankPer)
        } else {
            findViewById<TextView>(R.id.desc).text = ""
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 隐私协议未同意时关闭页面
        if (requestCode == privacyRequestCode) {
            // Any result other than OK, including a back-press cancel, closes the page; other
            // request codes are ignored.
            if (resultCode != Activity.RESULT_OK) {
                finish()
            }
        }
    }
}
