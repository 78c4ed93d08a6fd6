package g2

import java.security.MessageDigest

/**
 * A server of the app: url holds a %s for the token, which is made from the sign key, the prefix,
 * the suffix and the API's name.
 */
open class ServerBase(
    val url: String,
    private val signKey: String,
    private val prefix: String,
    private val suffix: String
) {
    open fun getServerName(): String = url

    fun token(apiName: String): String {
        val digest = MessageDigest.getInstance("MD5").digest((signKey + apiName).toByteArray())
        return prefix + digest.joinToString("") { "%02x".format(it) } + suffix
    }

    fun requestUrl(apiName: String): String = String.format(url, token(apiName))
}
