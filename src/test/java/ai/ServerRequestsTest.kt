/*
 * Sends the app's server requests to the TestServer stub under Robolectric. It uploads benchmark
 * reports, reads the rank lists built from them, fills a rank row's model scores, looks up
 * resources, and calls a port with nothing listening. Each request answers asynchronously, so
 * awaitValue blocks until the request's callback hands over its value. Before each upload the test
 * changes the model and hardware names that Build reports, so every upload shows up as a different
 * phone and chip.
 */
package ai

import analytics.AiServerV3
import api.ApiClient
import com.talrobex.dorvizo.ai.page.data.SingleBenchResult
import dorvizo.BenchReport
import dorvizo.RankItem
import dorvizo.RankSummary
import g2.ServerBase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import server.ServerRequest
import server.TestServer
import server.awaitValue
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ServerRequestsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Touching stub makes it exist before any test sends; its value is not used.
            TestServer.stub
        }
    }

    /**
     * completedStatus is the number of scored models. Each model's fps is its score over 100, so
     * 800 gives 8, which the model-score check below expects.
     */
    private fun report(total: Float, vararg scores: Pair<String, Float>) = BenchReport().apply {
        averageScore = total
        completedStatus = scores.size
        results = scores.map { (name, score) ->
            SingleBenchResult(name).apply { this.score = score; fps = score / 100; p1 = 30f; p2 = 0.9f; runMode = 1 }
        }
    }

    /**
     * Presents the phone under model and chip before sending, so this upload is ranked under those
     * names.
     */
    private fun upload(model: String, chip: String, report: BenchReport) {
        ShadowBuild.setModel(model)
        ShadowBuild.setHardware(chip)
        val answer = awaitValue<JSONObject?> { done ->
            ApiClient.request(AiServerV3, object : ScoresUploadRequest(report) {
                // Passes the answer to the waiting test, then keeps the request's own handling of
                // the response.
                override fun onResponse(success: Boolean, response: JSONObject?): Boolean {
                    done(response)
                    return super.onResponse(success, response)
                }
            })
        }
        // The !! fails the test if no JSON answer came back. errno 0 marks the upload as accepted.
        assertEquals(0, answer!!.getInt("errno"))
    }

    /**
     * rankType 1 ranks by phone model and 2 by chip, as the test below reads them. The callback
     * returns null after handing the summary over.
     */
    private fun rankList(rankType: Int): RankSummary? =
        awaitValue { done -> ApiClient.request(AiServerV3, RankListRequest(rankType) { done(it); null }) }

    @Test
    fun uploadedScoresAreRankedByModelAndByChipAndGiveModelScores() {
        upload("Rank A", "chipa", report(900f, "super_resolution" to 800f, "bert" to 1000f))
        upload("Rank B", "chipb", report(1200f, "super_resolution" to 1300f))

        // The stub may hold entries from other tests, so only the names uploaded here are kept, in
        // the server's order.
        val byModel = rankList(1)!!.rankList.filter { it.name!!.startsWith("Rank ") }
        assertEquals(listOf("Rank B", "Rank A"), byModel.map { it.name })
        assertEquals(listOf(1200, 900), byModel.map { it.score })
        assertEquals(listOf(true, false), byModel.map { it.isMine }) // this phone is now "Rank B"

        val byChip = rankList(2)!!.rankList.filter { it.name!!.startsWith("chip") }
        assertEquals(listOf("chipb", "chipa"), byChip.map { it.name })

        // byModel is ordered B then A, so index 1 is Rank A, whose upload scored super_resolution
        // and bert.
        val itemA = byModel[1]
        val filled = awaitValue<RankItem> { done -> ApiClient.request(AiServerV3, ModelScoreRequest(itemA) { done(it); null }) }
        assertEquals("800", filled.superResolution!!.score)
        assertEquals("8", filled.superResolution!!.fps)
        assertEquals("1000", filled.readingComprehension!!.score)
        // Rank A sent no face_net score, so that slot stays null after updateModels.
        assertNull(filled.faceRecognition)
    }

    @Test
    fun nothingListeningGivesFailure() {
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there.
        val port = ServerSocket(0).use { it.localPort }
        val dead = ServerBase("http://127.0.0.1:$port/intfAiV3/index?token=%s", "key", "p_", "_s")
        val answer = awaitValue<Pair<Boolean, JSONObject?>> { done ->
            ApiClient.request(dead, object : ServerRequest() {
                override fun getParams() = JSONObject()
                override fun getApiName() = "getRankList"
                override fun onResponse(success: Boolean, response: JSONObject?): Boolean {
                    done(success to response)
                    return true
                }
            })
        }
        // The refused connection still reaches onResponse, with success false and no response.
        assertFalse(answer.first)
        assertNull(answer.second)
    }

    @Test
    fun errnoAnswerGivesNullResource() {
        // An unknown name gets an errno answer, which the request turns into null. A known name
        // gives a path ending in its zip under /resource/.
        val bad = awaitValue<String?> { done -> ApiClient.request(AiServerV3, AiResourceRequest("No such-name", { done(it); null })) }
        assertNull(bad)
        val good = awaitValue<String?> { done -> ApiClient.request(AiServerV3, AiResourceRequest("normal_101_v1", { done(it); null })) }
        assertTrue(good!!.endsWith("/resource/normal_101_v1.zip"))
    }
}
