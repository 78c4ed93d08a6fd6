package analytics

import android.os.Process
import android.text.TextUtils
import app.util.clampLong
import app.util.removeMatching
import i2.Scheduler
import reflectutil.Logger
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object StatisticsReporter : Runnable {
    /**
     * One worker thread, so run() never overlaps itself. Reports come from other threads, so
     * pendingEvents, and running where a report reads it, are handled under this object's lock.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var running = false
    private var retryDelay = 0L
    private val activeEvents = ArrayList<StatisticsEvent>()
    private val pendingEvents = ArrayList<StatisticsEvent>()

    private fun scheduleFlush() {
        // While run() is draining, it picks up new pendingEvents itself, so no second submit is
        // needed.
        if (running) {
            Logger.info("statistics", "active running: $running size: ${activeEvents.size} pendingsize: ${pendingEvents.size}")
        } else {
            executor.execute(this)
        }
    }

    @JvmOverloads
    @JvmStatic
    fun reportBehaviour(type: String, action: String, callback: (() -> Unit)? = null): Unit? {


        // Rejects only when both are empty and returns null then. A single empty value is still
        // queued, and Unit is returned.
        if (TextUtils.isEmpty(action) && TextUtils.isEmpty(type)) return null
        Logger.info("statistics", "behaviour : $type $action ${Process.myPid()}")
        synchronized(this) {
            pendingEvents.add(BehaviourEvent(type, action, callback = callback))
            scheduleFlush()
        }
        return Unit
    }

    /**
     * The range passed is 0 to 7,200,000 ms (two hours).
     */
    private fun nextDelay() = clampLong((0L..TimeUnit.HOURS.toMillis(2)), retryDelay)

    @Synchronized
    private fun flushPending() {
        if (activeEvents.isNotEmpty()) {
            scheduleFlush()
        }
    }

    @JvmStatic
    fun reportStatics(type: String, action: String, chipNumber: String) {
        Logger.info("statistics", "Statics : $type $action ${Process.myPid()}")
        synchronized(this) {
            pendingEvents.add(StaticsEvent(type, action, chipNumber))
            scheduleFlush()
        }

    }

    override fun run() {
        try {
            running = true
            // Sends the events kept from a failed round even when nothing new is pending, and
            // loops so that events added while sending are handled in the same run.
            do {
                synchronized(this) {
                    activeEvents.addAll(pendingEvents)
                    pendingEvents.clear()
                }
                activeEvents.removeMatching { it.send() }

            } while (synchronized(this) { pendingEvents.isNotEmpty() })

            if (activeEvents.isNotEmpty()) {
                // Grows by five minutes per failed round: 0 becomes 300,000 ms, then 600,000,
                // until the two-hour range caps the delay. It is set before scheduling so that the
                // new value is used.
                retryDelay = nextDelay() + TimeUnit.MINUTES.toMillis(5)
                Scheduler.schedule({ flushPending() }, nextDelay())
            } else {
                // Everything was delivered, so the backoff restarts at zero.
                retryDelay = 0
            }
        } catch (t: Throwable) {
            Logger.error("aimark", "ignored exception", t)
        }

        // Cleared even after an exception, so later reports can submit run() again. An event
        // reported after the loop's last check saw running still set, so it is submitted here.
        synchronized(this) {
            running = false
            if (pendingEvents.isNotEmpty()) scheduleFlush()
        }
        Logger.info("statistics", "end statistics size : ${activeEvents.size}")

    }
}
