/*
 * Singleton ServerBase configured with UrlConfig's v2 URL, named "ai server".
 */
package analytics

import g2.ServerBase

object AiServerV2 : ServerBase(UrlConfig.v2Url, "<SIGN_KEY>", "sampleapp_", "_haiwai_android") {
    override fun getServerName() = "ai server"

}
