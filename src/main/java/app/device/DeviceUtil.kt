/*
 * Derives the CPU platform name by trying sources in a fixed order, and reports whether the
 * primary ABI property names an x86 or x32 family.
 */
package app.device

import android.os.Build
import reflectutil.Logger
import java.util.regex.Pattern

/**
 * 设备工具
 */
object DeviceUtil {

    private val REGEX_INVALID_FOR_OVERSEA_PRICE = Pattern.compile("[^(0-9).]")

    /**
     *  cpu平台
     */
    fun getPlatform(): String {

        // Each return exits getPlatform itself. Only the /proc/cpuinfo value is lowercased, and it
        // keeps whatever spacing follows the colon, so "Hardware: abc" gives " abc".
        run {
            val hardware = CpuInfo.getCpuInfoValue("Hardware").lowercase()

            if (hardware.isNotEmpty()) {
                return hardware
            }
        }

        run {
            val result = SystemProperties.getProperty("ro.board.platform")
            if (result.isNotEmpty()) {
                return result
            }
        }
        run {
            val result = Build.HARDWARE
            if (result.isNotEmpty()) {
                return result
            }
        }

        return ""
    }

    fun isX86(): Boolean {
        return try {
            val cpuAbi: String = SystemProperties.getProperty("ro.product.cpu.abi")
            (cpuAbi.contains("x86")
                    || cpuAbi.contains("x32"))
        } catch (e: Throwable) {
            Logger.i("DeviceUtil", e.message ?: "")
            false
        }

    }
}
