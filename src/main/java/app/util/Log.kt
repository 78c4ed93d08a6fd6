package app.util

import reflectutil.Logger

private const val DEFAULT_TAG = "aimark_tag"

/**
 * Logs under the app's default tag.
 */
fun logDefault(msg: String) = Logger.d(DEFAULT_TAG, msg)

fun logWithTag(tag: String, msg: String) = Logger.d(tag, msg)
