package assets

import android.content.Context

object AssetLoader {
    /** The non-empty lines of an asset text file, in file order. */
    fun loadLabels(context: Context, fileName: String): List<String> =
        context.assets.open(fileName).bufferedReader().use { it.readLines() }.filter { it.isNotEmpty() }
}
