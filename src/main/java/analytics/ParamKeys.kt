/*
 * Query parameter names shared by the statistics event request builders.
 */
package analytics

object ParamKeys {
    const val errnoKey = "errno"
    const val dataKey = "data"
    const val modelKey = "model"
    const val brandKey = "brand"
    const val channelKey = "channel"
    const val midKey = "mid"
}
