/*
 * Reads CPU identity from three places: the ro.hardware system property, the first /proc/cpuinfo
 * line starting with a given key, and the text of /sys/devices/soc0/soc_id. The property is read
 * once and has its whitespace stripped. The soc_id read becomes an empty string if it fails.
 */
package app.device

import reflectutil.Logger
import java.io.File

object CpuInfo {

    //通过系统属性获取的cpu硬件信息
    val hardware  by lazy {
        val roHardware = SystemProperties.getProperty("ro.hardware").replace("""\s+""".toRegex(), "")
        Logger.e("qtk",  "RO_HARDWARE: $roHardware")
        roHardware
    }

    /**
     * 通过/proc/cpuinfo读取cpu信息。
     */
    private fun findCpuInfoLine(
        prefix: String,
    ): String? {
        // Returns the first line whose start matches the prefix and closes the reader on that
        // early return; null when no line matches.
        val cpuInfo = File("/proc/cpuinfo")
        cpuInfo.bufferedReader().use { reader ->
            reader.lineSequence().iterator().let { iterator ->
                while (iterator.hasNext()) {
                    val line = iterator.next()
                    if (line.startsWith(prefix)) {
                        return line
                    }
                }
            }
        }
        return null
    }

    fun getCpuInfoValue(
        key: String,
    ): String = findCpuInfoLine(key)?.split(":")?.get(1) ?: ""

    /**
     * 获取socID
     * /sys/devices/soc0/soc_id
     */
    fun getSocId(): String {
        return try {
            File("/sys/devices/soc0/soc_id").readText()
        } catch (e: Exception) {
            Logger.e("qtk", "read SocId error $e")
            ""
        }
    }
}
