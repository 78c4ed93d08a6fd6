package app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.talrobex.dorvizo.App

/**
 * The state of the active network connection.
 */
object NetworkUtils {
    @Suppress("DEPRECATION")
    private fun activeNetwork(): NetworkInfo? =
        (App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    /** True when some network is connected. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun isConnected(): Boolean = activeNetwork()?.isConnected == true

    /** True when the connected network is Wi-Fi. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun isWifiConnected(): Boolean = activeNetwork()?.let { it.isConnected && it.type == ConnectivityManager.TYPE_WIFI } == true

    /** True when the connected network is the mobile (cellular) one. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun isMobileConnected(): Boolean = activeNetwork()?.let { it.isConnected && it.type == ConnectivityManager.TYPE_MOBILE } == true
}
