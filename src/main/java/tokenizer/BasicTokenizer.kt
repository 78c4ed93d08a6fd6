/*
 * Cleans the text, splits it on single spaces, optionally lowercases each piece, and splits
 * punctuation off as separate tokens.
 */
package tokenizer

class BasicTokenizer(private val lowerCase: Boolean) {

    fun tokenize(text: String): List<String> {
        val sb = StringBuilder()
        TextUtils.cleanText(text).split(" ".toRegex()).forEach {
            var s = it
            if (lowerCase) {
                s = s.lowercase()
            }
            for (item in TextUtils.splitOnPunctuation(s)) {
                sb.append(item)
                sb.append(" ")
            }
        }
        // Every piece gets a trailing space, so the list ends with an empty string; runs of spaces
        // add more empty entries.
        return sb.toString().split(" ".toRegex())
    }
}
