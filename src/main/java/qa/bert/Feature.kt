/*
 * One question-context pair's model inputs, plus the map from position plus one to context word.
 */
package qa.bert

data class Feature(
    val inputIds: MutableList<Int>,
    val inputMask: MutableList<Int>,
    val segmentIds: MutableList<Int>,
    val origTokens: List<String>,                  // 【核心】原始 tokens（按空白切分）
    val tokenToOrigMap: Map<Int, Int>
)
