package dorvizo

import org.json.JSONObject

/**
 * One line of the server's rank list: {key_md5, name, score, chip, is_mine}. The per-model slots
 * stay null until updateModels (getModelScore) or the local results fill them.
 */
class RankItem(jsonObject: JSONObject) {
    @JvmField
    val keyMd5: String = jsonObject.optString("key_md5")
    val name: String? = jsonObject.optString("name", null)
    val score: Int = jsonObject.optInt("score")
    val progress: Int = score
    val isMine: Boolean = jsonObject.optBoolean("is_mine")
    val isLocalDevice: Boolean = isMine
    var expanded = false

    /**
     * The details show while the row is expanded.
     */
    val showDetails: Boolean
        get() = expanded

    var superResolution: RankItemScore? = null
    var faceRecognition: RankItemScore? = null
    var backgroundBlur: RankItemScore? = null
    var objectRecognition: RankItemScore? = null
    var readingComprehension: RankItemScore? = null

    /**
     * models is keyed by model name, each {score, accuracy1, accuracy2, fps}; a model it lacks
     * leaves its slot as it was.
     */
    fun updateModels(models: JSONObject?) {
        if (models == null) return
        models.optJSONObject("super_resolution")?.let { superResolution = RankItemScore(it) }
        models.optJSONObject("face_net")?.let { faceRecognition = RankItemScore(it) }
        models.optJSONObject("bokeh")?.let { backgroundBlur = RankItemScore(it) }
        models.optJSONObject("classifier")?.let { objectRecognition = RankItemScore(it) }
        models.optJSONObject("bert")?.let { readingComprehension = RankItemScore(it) }
    }

    class RankItemScore() {
        var score = ""
        var accuracy1 = ""
        var accuracy2 = ""
        var fps = ""

        constructor(json: JSONObject) : this() {
            score = json.optString("score")
            accuracy1 = json.optString("accuracy1")
            accuracy2 = json.optString("accuracy2")
            fps = json.optString("fps")
        }
    }
}
