/*
 * Checks that StatisticsReporter events reach the TestServer stub and that an event whose send
 * failed is sent again. Sending happens off the test thread, so awaitTrue polls until the event or
 * the call count shows up.
 */
package analytics

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.TestServer
import server.awaitTrue

@RunWith(RobolectricTestRunner::class)
class StatisticsReporterTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            TestServer.stub
        }
    }

    @Test
    fun staticsEventArrivesAtTheServer() {
        StatisticsReporter.reportStatics("ai_bench", "start_eval_test", "sm8550")

        var event: Map<String, String>? = null
        // Matching on action skips events that other tests left on the stub.
        awaitTrue { event = TestServer.stub.statisticsEvents().find { it["action"] == "start_eval_test" }; event != null }
        assertEquals("ai_bench", event!!["type"])
        assertEquals("sm8550", event!!["ex_ary[socid]"])
        assertEquals(Build.MODEL, event!!["model"])
        assertEquals("43", event!!["appver"])
    }

    @Test
    fun retryResendsAnEventWhoseSendFailed() {
        var calls = 0
        StatisticsReporter.reportBehaviour("ai_bench", "retried") { if (++calls == 1) throw IllegalStateException("first send fails") }
        // running is a private static flag, read by reflection. Waiting for it to be false makes
        // sure the first pass has ended before run is called by hand.
        val running = StatisticsReporter::class.java.getDeclaredField("running").apply { isAccessible = true }
        awaitTrue { calls == 1 && !running.getBoolean(null) }
        StatisticsReporter.run() // as the scheduled retry runs it, with nothing new pending
        // Two calls: the failed first send and the resend.
        assertEquals(2, calls)
    }
}
