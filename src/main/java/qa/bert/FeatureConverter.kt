/*
 * Builds one fixed-length model input from a question and a context: [CLS], the question's subword
 * tokens, [SEP], the context's subword tokens, then a final [SEP], padded with zeros to
 * maxSeqLength. For each context token it records which whitespace-separated context word it came
 * from, keyed by the token's position plus one. BertQaTask uses that map to turn predicted
 * positions back into words.
 */
package qa.bert

import tokenizer.BertTokenizer

class FeatureConverter(
    inputDic: Map<String, Int>,
    doLowerCase: Boolean,
    private val maxQueryLength: Int,
    private val maxSeqLength: Int,
)  {
    private val tokenizer = BertTokenizer(inputDic, doLowerCase)
    fun convert(query: String, context: String): Feature {
        // Tokenize query
        var queryTokens = tokenizer.tokenize(query)
        if (queryTokens.size > maxQueryLength) {
            queryTokens = queryTokens.subList(0, maxQueryLength)
        }
        // Splits the context on runs of whitespace; an answer's text is rebuilt from these words.
        val origTokens = context.trim().split("\\s+".toRegex())
        // 建立映射：token 索引 -> 原始词索引
        val tokenToOrigMap = mutableListOf<Int>()
        val docTokens = mutableListOf<String>()

        // Every subword of a word maps to that word's index, e.g., a word at index 2 split into
        // three pieces adds 2 three times.
        origTokens.forEachIndexed { origIndex, word ->
            val subTokens = tokenizer.tokenize(word)
            subTokens.forEach { sub ->
                tokenToOrigMap.add(origIndex)
                docTokens.add(sub)
            }
        }
        val queryEnd = queryTokens.size + 2 // [CLS] + query + [SEP]
        // Leaves room for the closing [SEP]: with maxSeqLength 384 and 10 question tokens,
        // queryEnd is 12, and the context keeps at most 371 tokens, for 384 in all.
        val docBudget = maxSeqLength - queryEnd - 1 // 至少留1个给 [SEP]
        var finalDocTokens = docTokens
        if (docTokens.size > docBudget) {
            finalDocTokens = docTokens.subList(0, docBudget)
        }
        val tokens = mutableListOf<String>()
        val segmentIds = mutableListOf<Int>()
        val mapping = mutableMapOf<Int, Int>()
        tokens.add("[CLS]")
        segmentIds.add(0)
        for (token in queryTokens) {
            tokens.add(token)
            segmentIds.add(0)
        }
        tokens.add("[SEP]")
        segmentIds.add(0)
        for (i in finalDocTokens.indices) {
            tokens.add(finalDocTokens[i])
            segmentIds.add(1)
            // The key is this token's position plus one. For example, two query tokens put the
            // first context token at position 4, so its key is 5.
            mapping[tokens.size] = tokenToOrigMap[i]
        }
        tokens.add("[SEP]")
        segmentIds.add(1)

        val inputIds = tokenizer.convertTokensToIds(tokens).toMutableList()
        // Real tokens get mask 1 and padding gets 0; segment ids are padded with 0 too.
        val inputMask = MutableList(inputIds.size) { 1 }
        while (inputIds.size < maxSeqLength) {
            inputIds.add(0)
            inputMask.add(0)
            segmentIds.add(0)
        }

        return Feature(
            inputIds = inputIds,
            tokenToOrigMap = mapping,
            inputMask = inputMask,
            segmentIds = segmentIds,
            origTokens = origTokens,
        )
    }

}
