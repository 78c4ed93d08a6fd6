/*
 * Picks the analytics endpoints once, on first access, from the build type and whether the locale
 * is Chinese. A system property can then redirect every endpoint to another server.
 */
package analytics

import app.startup.StartupConfig
import app.device.LocaleUtil

object UrlConfig {
    private val isDebug: Boolean = !StartupConfig.isRelease
    private val isDomestic: Boolean = LocaleUtil.isChinese()

    /**
     * Debug builds use the beta hosts, and the %s token placeholder is kept in the string.
     */
    val v3Url : String = pointAtServer(if (isDomestic) {
        if (isDebug) "http://beta-ai.analytics.example/intfAiV3/index?token=%s" else "http://ai.analytics.example/intfAiV3/index?token=%s"
    } else {
        if (isDebug) "http://beta-apse-ai.analytics.example/intfAiV3/index?token=%s" else "http://apse-ai.analytics.example/intfAiV3/index?token=%s"
    })

    val v2Url : String = pointAtServer(if (isDomestic) {
        if (isDebug) "http://beta-ai.analytics.example/intfAiV2/index?token=%s" else "http://ai.analytics.example/intfAiV2/index?token=%s"
    } else {
        if (isDebug) "http://beta-apse-ai.analytics.example/intfAiV2/index?token=%s" else "http://apse-ai.analytics.example/intfAiV2/index?token=%s"
    })

    /**
     * The stat URL ignores the debug flag; only the locale picks its host.
     */
    val statUrl : String = pointAtServer(if (isDomestic) {
        "http://s.analytics.example/murl2"
    } else {
        "http://apse-s.analytics.example/murlguoji"
    })

    /**
     * The JVM system property dorvizo.server (for example http://127.0.0.1:8077), when set,
     * takes the place of the URL's scheme and host; without it the URL stays as written.
     */
    private fun pointAtServer(url: String): String {
        val server = System.getProperty("dorvizo.server") ?: return url
        return server.trimEnd('/') + url.substring(url.indexOf('/', url.indexOf("://") + 3))
    }
}
