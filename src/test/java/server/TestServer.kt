package server

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * One stand-in server for the tests of a Robolectric sandbox. It is started, and dorvizo.server
 * pointed at it, before anything reads analytics.UrlConfig.
 */
object TestServer {
    val stub: StubServer = StubServer.start(0).also { System.setProperty("dorvizo.server", it.baseUrl()) }
}

/**
 * Runs the main looper until condition holds (answers are delivered on the main thread).
 */
fun awaitTrue(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Starts something that hands one value (maybe null) to its callback and waits for that value.
 */
fun <T> awaitValue(start: ((T) -> Unit) -> Unit): T {
    val box = arrayOfNulls<Any?>(1)
    var done = false
    start { box[0] = it; done = true }
    awaitTrue { done }
    @Suppress("UNCHECKED_CAST")
    return box[0] as T
}
