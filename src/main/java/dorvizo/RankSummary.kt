/*
 * Reads a ranking reply from JSON. Missing numbers default to 0, and a missing rank_list leaves
 * the list empty.
 */
package dorvizo

import org.json.JSONObject

class RankSummary(jsonObject: JSONObject) {
    var beatPercentage: Int = jsonObject.optInt("beat_percentage", 0)
        private set
    var ranking: Int = jsonObject.optInt("ranking", 0)
        private set
    val rankList = mutableListOf<RankItem>()

    init {
        // Entries that are not JSON objects are skipped, so rankList can be shorter than
        // rank_list.
        jsonObject.optJSONArray("rank_list")?.let { rl ->
            for (i in 0 until rl.length()) {
                rl.optJSONObject(i)?.let { obj ->
                    rankList.add(RankItem(obj))
                }
            }
        }
    }
}
