package i2

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Runs blocks after a delay on one background thread.
 */
object Scheduler {
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "scheduler").apply { isDaemon = true } }

    fun schedule(block: () -> Unit, delayMs: Long) {
        executor.schedule(Runnable(block), delayMs, TimeUnit.MILLISECONDS)
    }
}
