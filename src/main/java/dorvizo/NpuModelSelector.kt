/*
 * Chooses an NPU model name from a device's SoC id, chip name or OS level. For Qualcomm parts it
 * checks a fixed id list before picking a model, and it can also detect an sm8250 hardware string.
 * Each lookup is a linear search through small hard-coded lists, and any id not listed falls
 * through to a default or to false.
 */
package dorvizo

import android.os.Build

object NpuModelSelector {
    // SoC ids supported by the Qualcomm models
    private val qualSocIds = listOf(
        "515", "450", "475", "506", "415", "457", "530", "519", "591", "568", "507", "537", "557", "613", "608"
    )

    fun getDimensitySocIds() = dimensitySocIds

    /**
     * The check trims socId and ignores case, so " 530" matches "530".
     */
    fun isQualSocSupported(socId: String, hardware: String) = containsQualSocId(socId)

    fun hiaiModelName() = "hiai_101_v1"

    // MTK model name
    fun mtkModelName() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) "mtk_101_v1" else "mtk_102_v1"

    // Qualcomm model name
    fun qualModelName(socId: String, hardware: String) = when {
        // The when branches are checked in order and the first list containing socId wins.
        // Matching is exact, so socId is not trimmed here. Any id found in no list, "999" for
        // example, gets qual_104_v1.
        soc415Ids.contains(socId) -> "qual_101_v4"
        soc475Ids.contains(socId) -> "qual_103_v4"
        soc450Ids.contains(socId) -> "qual_109_v3"
        soc457Ids.contains(socId) -> "qual_105_v5"
        soc530Ids.contains(socId) -> "qual_106_v4"
        soc506Ids.contains(socId) -> "qual_107_v4"
        soc519Ids.contains(socId) -> "qual_108_v3"
        // Names here differ in form, qual_1010 for example, so the suffix does not follow the id
        // numbering.
        soc591Ids.contains(socId) -> "qual_1010_v3"
        soc568Ids.contains(socId) -> "qual_1011_v3"
        soc507Ids.contains(socId) -> "qual_1012_v2"
        soc537Ids.contains(socId) -> "qual_1013_v2"
        soc613Ids.contains(socId) -> "qual_1014_v2"
        soc557Ids.contains(socId) -> "qual_1015_v1"
        soc608Ids.contains(socId) -> "qual_1016_v1"
        else -> "qual_104_v1"
    }

    // Samusng model name
    fun samsungModelName(chipName: String) = when (chipName) {
        "s5e8825" -> "samsung_101_v1"
        "s5e9925" -> "samsung_102_v1"
        else -> ""
    }

    fun normalModelName() = "normal_101_v1"

    // MTK 部分支持的芯片
    private val dimensitySocIds = listOf(
        "339",
        "400",
        "355",
        "365",
        "434",
        "443",
        "459",
        "417",
        "444",
        "356",
    )

    // 高通部分支持的芯片
    private val qualcommSocIds = listOf(
        "sm6125",
        "sm7150",
        "qcm6125",
        "qcm6490",
        "qcs4290",
        "qcs605",
        "qcs610",
        "sm6250",
        "sm6375",
        "sm4350",
    )

    private val sm8250Ids = listOf(
        "sm8250"
    )

    private val soc415Ids = listOf(
        "415"
    )

    private val soc356Ids = listOf(
        "356"
    )

    /**
     * Both "475" and "515" map to qual_103_v4, so "515" has no model of its own.
     */
    private val soc475Ids = listOf(
        "475", "515"
    )

    private val soc450Ids = listOf(
        "450"
    )

    private val soc591Ids = listOf(
        "591"
    )

    private val soc568Ids = listOf(
        "568"
    )

    private val soc507Ids = listOf(
        "507"
    )

    private val soc537Ids = listOf(
        "537"
    )

    private val soc613Ids = listOf(
        "613"
    )

    private val soc557Ids = listOf(
        "557"
    )

    private val soc608Ids = listOf(
        "608"
    )

    // 麒麟部分支持的芯片
    private val kirinSocIds = listOf(
        "339",
        "321",
        "400",
        "393",
        "355",
        "365",
        "434",
        "459",
        "443",
        "417",
        "444"
    )

    private val soc457Ids = listOf("457")
    private val soc530Ids = listOf("530")
    private val soc506Ids = listOf("506")
    private val soc519Ids = listOf("519")

    private fun containsQualSocId(socId: String): Boolean {
        return qualSocIds.any {
            it.equals(socId.trim(), true)
        }
    }

    /**
     * Matches on the end of the string, ignoring case, so any hardware string ending in "SM8250"
     * returns true.
     */
    fun isSm8250(hardware: String): Boolean {
        return sm8250Ids.any { hardware.endsWith(it, true) }
    }
}
