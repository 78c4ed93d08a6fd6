/*
 * Reads hidden platform system properties by reflection on android.os.SystemProperties.get, a
 * static method invoked with a null receiver. Any failure is logged and yields an empty string
 * instead of an exception.
 */
package app.device

import android.annotation.SuppressLint
import reflectutil.Logger

object SystemProperties {

    private val TAG = "SystemProperties"

    @JvmStatic
    fun getProperty(key: String): String {
        return try {
            @SuppressLint("PrivateApi") val systemPropertiesClass =
                Class.forName("android.os.SystemProperties")
            //noinspection ConstantConditions
            systemPropertiesClass.getDeclaredMethod("get", String::class.java)
                .invoke(null, key) as String

        } catch (t: Throwable) {
            Logger.i(
                TAG, "get", key, t
            )
            ""
        }
    }

}
