package com.talrobex.dorvizo.ai.score

import ai.RankListRequest
import ai.ScoresUploadRequest
import android.os.Handler
import android.os.Looper
import dorvizo.BenchReport
import dorvizo.RankSummary
import func.Callback
import org.json.JSONObject

/**
 * The older benchmark's server calls, on the app's requests: the score upload and the rank query,
 * both for the last snapshot's total.
 */
object ScoreActions {
    /** Uploads the last snapshot's total (uploadScores). */
    class RankRequest : ScoresUploadRequest(BenchReport().also {
        it.averageScore = ScoreManager.score.toFloat()
        it.completedStatus = 1
    })

    /** Receives the rank and the percentage of phones beaten; the third value is unused (""). */
    interface RankCallback<A, B, C, R> {
        fun onResult(rankNo: A, rankPer: B, s: C): R?
    }

    /**
     * Asks the rank of the last snapshot's total among the phone models (getRankList) and gives it
     * to the callback on the main thread.
     */
    class RankCallbackHolder(callback: RankCallback<Int, Int, String, Void>) :
        RankListRequest(1, Callback<RankSummary, Void> { summary ->
            Handler(Looper.getMainLooper()).post {
                callback.onResult(summary?.ranking ?: 0, summary?.beatPercentage ?: 0, "")
            }
            null
        }) {
        override fun getParams(): JSONObject = super.getParams().put("myScore", ScoreManager.score)
    }
}
