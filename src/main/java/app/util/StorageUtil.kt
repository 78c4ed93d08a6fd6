package app.util

import com.talrobex.dorvizo.App

object StorageUtil {
    /**
     * Bytes this app may still write where its resources go (its external files directory, or its
     * internal one when there is no external storage).
     */
    @JvmStatic
    fun getAvailableSpace(): Long = (App.instance.getExternalFilesDir(null) ?: App.instance.filesDir).usableSpace
}
