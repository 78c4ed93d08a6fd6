/*
 * Runs each basic token through the wordpiece splitter and joins the pieces into one list; the ids
 * are looked up in the same vocab.
 */
package tokenizer

/**
 * BERT分词器：封装BasicTokenizer与WordpieceTokenizer，支持词到id的映射
 */
class BertTokenizer(private val vocab: Map<String, Int>, lowerCase: Boolean) {
    private val basicTokenizer = BasicTokenizer(lowerCase)
    private val wordpieceTokenizer = WordpieceTokenizer(vocab)

    fun tokenize(text: String): List<String> {
        val tokens = mutableListOf<String>()
        for (token in basicTokenizer.tokenize(text)) {
            tokens.addAll(wordpieceTokenizer.tokenize(token))
        }
        return tokens
    }

    fun convertTokensToIds(tokens: List<String>): List<Int> {
        // !! throws for any token missing from vocab. Wordpiece output holds only vocab entries or
        // "[UNK]", so the vocab must contain "[UNK]".
        return tokens.map { vocab[it]!! }
    }
}
