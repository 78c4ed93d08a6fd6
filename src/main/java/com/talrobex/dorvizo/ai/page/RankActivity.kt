package com.talrobex.dorvizo.ai.page

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.view.animation.AnimationUtils
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.BaseActivity
import com.talrobex.dorvizo.R
import ai.RankListRequest
import analytics.AiServerV3
import analytics.StatisticsReporter
import api.ApiClient
import com.talrobex.dorvizo.ai.page.adapter.RankAdapter
import com.talrobex.dorvizo.ai.page.result.ResultListActivity
import com.talrobex.dorvizo.ai.score.ScoreManager
import com.talrobex.dorvizo.commonui.NaviBar
import dorvizo.RankSummary
import func.Callback
import kotlinx.android.synthetic.main.activity_rank.*

class RankActivity : BaseActivity() {
    private val adapter = RankAdapter(this)

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        setContentView(R.layout.activity_rank)
        navigation.setListener(object : NaviBar.NaviBarListener {
            override fun onRightClick() {}
            override fun onLeftClick() = onBackPressed()
        })

        device.text = App.instance.getMarketName() // load device name
        // toInt truncates, so 1234.9 shows as 1234 followed by the unit.
        val scoreText = getString(R.string.score_unit, ScoreManager.score.toInt().toDouble()) // load score
        val spannableScore = SpannableString(scoreText)
        // Enlarges the number; the unit after it ("1234 pts") stays at default size.
        spannableScore.setSpan(AbsoluteSizeSpan(30, true), 0, ScoreManager.score.toInt().toString().length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        score.text = spannableScore
        // If the extra is missing this is null, and the text view shows nothing.
        desc.text = intent.getStringExtra("desc") // load score description

        // set up recycler
        recycle.layoutManager = LinearLayoutManager(this)
        recycle.addItemDecoration(ResultListActivity.ListSpacingDecoration())
        recycle.adapter = adapter
        loadRankings()

        StatisticsReporter.reportBehaviour("ai_bench", "rank")
    } // End of onCreate

    /** Load rankings and show them in the list.
     * On failure a click on the placeholder retries.
     */
    private fun loadRankings() {
        // showing placeholder UI
        loading.visibility = View.VISIBLE
        recycle.visibility = View.GONE
        spin.setImageResource(R.drawable.ai_loading) // set spinner icon
        spin.startAnimation(AnimationUtils.loadAnimation(this, R.anim.infinite_rotate))
        wait.setText(R.string.loading) // set spinner text

        // query ranking
        val request = RankListRequest(1, object : Callback<RankSummary, Void> {
            override fun apply(summary: RankSummary?): Void? {
                val result = summary?.rankList
                // The answer arrives on a background thread, so the views are changed on the main
                // thread.
                runOnUiThread {
                    // The result may arrive after the activity has closed; its views are then left
                    // untouched.
                    if (wasDestroyed()) return@runOnUiThread // do nothing if the activity is closed

                    // A null result means the request failed; an empty list is a success and shows an
                    // empty ranking.
                    if (result == null) {
                        // error placeholder
                        spin.clearAnimation()
                        spin.setImageResource(R.drawable.ai_loading_failed)
                        wait.setText(R.string.ai_checking_failed)

                        // reload when clicked
                        loading.setOnClickListener {
                            loadRankings()
                        }
                    } else {
                        // load UI
                        spin.clearAnimation()
                        loading.visibility = View.GONE
                        recycle.visibility = View.VISIBLE

                        // load rank data; the server marks this device's own entry (isMine)
                        adapter.rankItems = result // load ranking
                        adapter.notifyDataSetChanged()
                    }
                }
                return null
            }
        })

        // run the ranking request
        ApiClient.request(AiServerV3, request)
    }
}
