/*
 * Holds the app's version code, version name and channel, which Builder.init writes. A caller
 * chains setters on builder() and then calls init, which copies those three values and sets the
 * Logger level.
 */
package config

import android.content.Context
import reflectutil.Logger

/**
 * The app's build-time settings, given once at start-up through [builder].
 */
object AppConfig {
    /**
     * Readable everywhere but set only from this object and its Builder; it keeps its initial
     * value until init runs.
     */
    var versionCode = 0
        private set
    var versionName = ""
        private set
    var channel = ""
        private set

    @JvmStatic
    fun builder() = Builder()

    class Builder {
        private var context: Context? = null
        private var versionCode = 0
        private var versionName = ""
        private var packageName = ""
        private var channel = ""
        private var appName = ""
        private var appIcon = 0
        private var debug = false
        private var logTag = ""
        private var logLevel = Logger.Level.VERBOSE
        private var devMode = false
        private var enabled = true

        // Each setter returns this Builder through apply, so calls chain; calling a setter twice
        // keeps the last value.
        fun context(value: Context) = apply { context = value }
        fun versionCode(value: Int) = apply { versionCode = value }
        fun versionName(value: String) = apply { versionName = value }
        fun packageName(value: String) = apply { packageName = value }
        fun channel(value: String) = apply { channel = value }
        fun appName(value: String) = apply { appName = value }
        fun appIcon(value: Int) = apply { appIcon = value }
        fun debug(value: Boolean) = apply { debug = value }
        fun logTag(value: String) = apply { logTag = value }
        fun logLevel(value: Logger.Level) = apply { logLevel = value }
        fun devMode(value: Boolean) = apply { devMode = value }
        fun enabled(value: Boolean) = apply { enabled = value }

        /**
         * Makes these settings the app's own and applies the log level.
         */
        fun init() {
            // Unset builder fields are copied too: builder().versionCode(5).init() sets
            // versionCode to 5 and puts versionName and channel back to their initial values.
            AppConfig.versionCode = versionCode
            AppConfig.versionName = versionName
            AppConfig.channel = channel
            Logger.setLevel(logLevel)
        }
    }
}
