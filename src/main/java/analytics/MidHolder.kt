/*
 * Reads the device mid once, on first access, and caches it.
 */
package analytics

import appinfo.AppInfo

object MidHolder {
    val mid: String = AppInfo.deviceMid()
}
