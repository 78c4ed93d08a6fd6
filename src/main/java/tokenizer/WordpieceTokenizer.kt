/*
 * Splits each space-separated word into the longest vocab pieces, taken greedily from the left;
 * pieces after the first carry a ## prefix.
 */
package tokenizer

/**
 * WordPiece分词器：根据词表将单词拆分为子词（带##前缀）
 */
class WordpieceTokenizer(private val vocab: Map<String, Int>) {

    fun tokenize(text: String): List<String> {
        val outputTokens = arrayListOf<String>()
        for (token in text.split(" ".toRegex())) {
            // A word longer than 200 characters becomes one "[UNK]" without matching.
            if (token.length > 200) {
                outputTokens.add("[UNK]")
                continue
            }
            val subTokens = ArrayList<String>()
            var isBad = false
            var start = 0
            var end: Int
            while (start < token.length) {
                end = token.length
                var curToken = ""
                // Shrinks end until a prefix is found in the vocab: with vocab {un, ##aff,
                // ##able}, "unaffable" gives un, ##aff, ##able.
                while (start < end) {
                    var substr = if(start ==0)  {
                        token.substring(start, end)
                    } else {
                        "##" + token.substring(start, end)
                    }
                    if (vocab.containsKey(substr)) {
                        curToken = substr
                        break
                    }
                    end--
                }
                // If no piece matches at some position, the whole word becomes a single "[UNK]"
                // and pieces matched earlier are dropped.
                if ("" == curToken) {
                    isBad = true
                    break
                }
                subTokens.add(curToken)
                start = end
            }

            if (isBad) {
                outputTokens.add("[UNK]")
            } else {
                // An empty word skips the loop and adds nothing, so empty strings vanish here.
                outputTokens.addAll(subTokens)
            }
        }

        return outputTokens
    }
}
