/*
 * Singleton ServerBase configured with UrlConfig's v3 URL, also named "ai server".
 */
package analytics

import g2.ServerBase

object AiServerV3 : ServerBase(UrlConfig.v3Url, "<SIGN_KEY>", "sampleapp_", "_haiwai_android") {
    override fun getServerName() = "ai server"
}
