package com.talrobex.dorvizo.ai.page

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.view.animation.AnimationUtils
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.BaseActivity
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.score.ScoreManager
import com.talrobex.dorvizo.ai.score.rank.RankItem
import com.talrobex.dorvizo.ai.score.rank.RankRequest
import com.talrobex.dorvizo.commonui.NaviBar
import com.talrobex.dorvizo.net.Analytics
import com.talrobex.dorvizo.net.Dispatchers2
import com.talrobex.dorvizo.net.RequestRunner
import com.talrobex.dorvizo.util.func.Callback
import kotlinx.android.synthetic.main.activity_rank.*
import org.jetbrains.anko.sdk25.coroutines.onClick

class RankActivity : BaseActivity() {
    private val adapter = RankAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rank)
        navigation.setListener(object : NaviBar.NaviBarListener {
            override fun onRightClick() {}
            override fun onLeftClick() = onBackPressed()
        })

        device.text = App.instance().deviceName() // load device name
        // toInt truncates, so 1234.9 shows as 1234 followed by the unit.
        val scoreText = String.format("%d" + getString(R.string.score_unit), ScoreManager.totalScore.toInt()) // load score
        val spannableStringBuilder = SpannableString(scoreText)
        // Enlarges every character except the last. With a one-character unit, "1234" plus the
        // unit is 5 characters and the span covers 0–4, so only the unit stays at default size.
        spannableStringBuilder.setSpan(AbsoluteSizeSpan(30, true), 0, spannableStringBuilder.length - 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        score.text = spannableStringBuilder
        // If the extra is missing this is null, and the text view shows nothing.
        desc.text = intent.getStringExtra("desc") // load score description

        // set up recycler
        recycle.layoutManager = LinearLayoutManager(this)
        recycle.addItemDecoration(RankItemDecoration())
        recycle.adapter = adapter
        loadRankings()

        Analytics.track("ai_bench", "rank")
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
        val action = RankRequest(object : Callback<List<RankItem>, Void> {
            override fun onResult(result: List<RankItem>?): Void? {
                // The result may arrive after the activity has closed; its views are then left
                // untouched.
                if (isClosed()) return null // do nothing if the activity is closed

                // A null result means the request failed; an empty list is a success and shows an
                // empty ranking.
                if (result == null) {
                    // error placeholder
                    spin.clearAnimation()
                    spin.setImageResource(R.drawable.ai_loading_failed)
                    wait.setText(R.string.ai_checking_failed)

                    // reload when clicked
                    loading.onClick {
                        loadRankings()
                    }
                } else {
                    // load UI
                    spin.clearAnimation()
                    loading.visibility = View.GONE
                    recycle.visibility = View.VISIBLE

                    // load rank data
                    adapter.setItems(result) // load ranking
                    // The first entry's channel is taken as this device's own; an empty list
                    // leaves it unset.
                    if (result.size > 0) adapter.setMyChannel(result[0].channel) // set myChannel
                    adapter.notifyDataSetChanged()
                }
                return null
            }
        })

        // run the ranking request
        RequestRunner.execute(Dispatchers2, action, 0)
    }
}
