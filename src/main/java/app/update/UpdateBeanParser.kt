package app.update

import com.talrobex.dorvizo.ai.model.UpdateBean
import org.json.JSONArray
import org.json.JSONObject

object UpdateBeanParser {
    /**
     * Reads getUpdateConfig's data: new_appver, url and the release notes update_info /
     * update_info_en (arrays of lines). new_appver_str ("4.4") is not read: the bean keeps it as an
     * int and nothing uses it.
     */
    fun parseUpdateBean(data: JSONObject): UpdateBean = UpdateBean().apply {
        new_appver = data.optInt("new_appver")
        url = data.optString("url")
        update_info = lines(data.optJSONArray("update_info"))
        update_info_en = lines(data.optJSONArray("update_info_en"))
    }

    private fun lines(array: JSONArray?): Array<String>? =
        array?.let { Array(it.length()) { i -> it.optString(i) } }
}
