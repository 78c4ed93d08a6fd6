/*
 * Holds one model's benchmark result and turns its raw metrics into a normalised score and display
 * strings. The model name chosen at construction (usually through the companion factories) selects
 * the scoring formula, metric names, units and formats, and unknown names fall back to a score of
 * 0 and empty labels. The measured values are mutable fields that a caller fills before calling
 * calculateScore, which overwrites score. The fields are serialised by the separate
 * SingleBenchResultJsonAdapter, while weight and the derived getters are not.
 */
package com.talrobex.dorvizo.ai.page.data

import androidx.annotation.Keep
import app.util.logDefault
import com.squareup.moshi.JsonClass

/**
 * benchMark单模型测试结果
 */
@JsonClass(generateAdapter = true)
@Keep
class SingleBenchResult(val modelName: String) {
    @Transient
    val weight = 1f

    var fps: Float = 0f
    var p1: Float = 0f
    var p2: Float = 0f
    var runMode: Int = 0
    /**
     * The setter logs every assignment, including the one the JSON adapter makes on each
     * deserialisation.
     */
    var runTime: Float = 0f
        set(value) {
            field = value
            logDefault("${modelName} runTime = $value")
        }
    var score: Float = 0f

    /**
     * Score is the model's raw score divided by its reference value, then times weight and
     * BASE_SCORE. For example, a classifier with p1=0.8, p2=0.95 and fps=100 gives
     * (1.6+0.95)*100=255, and 255/2419.2263*50000 is about 5270. Call this after fps, p1 and p2
     * are set; calling it again with the same inputs gives the same score.
     */
    fun calculateScore() {
        score = when (modelName) {
            NAME_SUPER_RESOLUTION -> {
                val originScore = (p1 / 100f + p2) * fps
                logDefault("SuperResolutionBenchResult originScore=$originScore")
                originScore / SUPER_RESOLUTION_REFERENCE_VALUE * weight * BASE_SCORE
            }
            NAME_BOKEH -> {
                val originScore = (p1 / 100f + p2) * fps
                logDefault("SuperResolutionBenchResult originScore=$originScore")
                originScore / BOKEH_REFERENCE_VALUE * weight * BASE_SCORE
            }
            NAME_CLASSIFIER -> {
                val originScore = (p1 * 2f + p2) * fps
                logDefault("ClassifierBenchResult originScore=$originScore")
                originScore / CLASSIFIER_REFERENCE_VALUE * weight * BASE_SCORE
            }
            NAME_BERT -> {
                val originScore = (p1 / 100f * 2f + p2 / 100f) * fps
                logDefault("BertBenchResult originScore=$originScore")
                originScore / BERT_REFERENCE_VALUE * weight * BASE_SCORE
            }
            NAME_FACE_NET -> {
                // Only p1 counts here and p2 is ignored: p1=90 and fps=20 give 18, and
                // 18/17.144943*50000 is about 52,490.
                val originScore = p1 / 100f * fps
                logDefault("FaceNetBenchResult originScore=$originScore")
                originScore / FACE_NET_REFERENCE_VALUE * weight * BASE_SCORE
            }
            else -> 0f
        }
    }

    /**
     * Only the p1 label carries a unit, and the p2 and fps units are always empty.
     */
    val p1Unit: String
        get() {
            return when (modelName) {
                NAME_SUPER_RESOLUTION, NAME_BOKEH -> {
                    UnitDb
                }
                NAME_FACE_NET -> {
                    UnitA
                }
                else -> {
                    NONE
                }
            }
        }

    val p2Unit: String
        get() {
            return NONE
        }

    val fpsUnit: String
        get() {
            return NONE
        }

    val p1FormatString: String = "%s: %.2f%s"
    val p2FormatString: String
        get() {
            // For face_net, p2 is shown with three decimals, and every other model uses the
            // two-decimal p1 pattern.
            return if (modelName == NAME_FACE_NET) "%s: %.3f%s" else p1FormatString
        }
    val fpsFormatString: String = "%s: %.2f%s"

    val p1Name: String
        get() {
            return when (modelName) {
                NAME_SUPER_RESOLUTION -> PSNR
                NAME_BOKEH -> PSNR
                NAME_CLASSIFIER -> TOP1
                NAME_BERT -> EM
                NAME_FACE_NET -> TAR
                else -> NONE
            }
        }

    val p2Name: String
        get() {
            return when (modelName) {
                NAME_SUPER_RESOLUTION -> SSIM
                NAME_BOKEH -> SSIM
                NAME_CLASSIFIER -> TOP5
                NAME_BERT -> F1
                NAME_FACE_NET -> FAR
                else -> NONE
            }
        }


    /**
     * String.format uses the default locale here, so the decimal mark follows the device setting.
     */
    val fpsDescText: String get() = String.format(fpsFormatString, FPS, fps, fpsUnit)
    val p1DescText: String
        get() {
            // For face_net, both metrics are joined into one line with no separator, for example
            // "TAR: 90.00@FAR: 0.001". p2DescText is then empty so the p2 value is not shown
            // twice.
            return if (modelName == NAME_FACE_NET) {
                String.format(
                    "%s%s",
                    String.format(p1FormatString, p1Name, p1, p1Unit),
                    String.format(p2FormatString, p2Name, p2, p2Unit)
                )
            } else {
                String.format(p1FormatString, p1Name, p1, p1Unit)
            }
        }
    val p2DescText: String
        get() {
            return when (modelName) {
                NAME_FACE_NET -> {
                    NONE
                }
                else -> {
                    String.format(p2FormatString, p2Name, p2, p2Unit)
                }
            }
        }

    companion object {
        /**
         * Per-model divisors that calculateScore uses to normalise the raw score before scaling by
         * BASE_SCORE.
         */
        const val SUPER_RESOLUTION_REFERENCE_VALUE = 174.38696f
        const val BOKEH_REFERENCE_VALUE = 637.6386f
        const val CLASSIFIER_REFERENCE_VALUE = 2419.2263f
        const val FACE_NET_REFERENCE_VALUE = 17.144943f
        const val BERT_REFERENCE_VALUE = 60.204132f
        const val BASE_SCORE = 50000
        const val NAME_CLASSIFIER = "classifier"
        const val NAME_BERT = "bert"
        const val NAME_FACE_NET = "face_net"
        const val NAME_SUPER_RESOLUTION = "super_resolution"
        const val NAME_BOKEH = "bokeh"
        const val NONE = ""
        const val TOP1 = "TOP1"
        const val TOP5 = "TOP5"
        const val EM = "EM"
        const val F1 = "F1"
        const val PSNR = "PSNR"
        const val SSIM = "SSIM"
        const val TAR = "TAR"
        const val FAR = "FAR"
        const val FPS = "FPS"

        const val UnitDb = "dB"
        const val UnitA = "@"
        /**
         * The factories create results whose names match the cases in calculateScore and the label
         * getters.
         */
        fun createSuperResolution(): SingleBenchResult = SingleBenchResult(NAME_SUPER_RESOLUTION)
        fun createBokeh(): SingleBenchResult = SingleBenchResult(NAME_BOKEH)

        fun createClassifier(): SingleBenchResult = SingleBenchResult(NAME_CLASSIFIER)

        fun createFaceNet(): SingleBenchResult = SingleBenchResult(NAME_FACE_NET)

        fun createBert(): SingleBenchResult = SingleBenchResult(NAME_BERT)
    }
}
