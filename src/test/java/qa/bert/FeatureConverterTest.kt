package qa.bert

import org.junit.Assert.assertEquals
import org.junit.Test

class FeatureConverterTest {
    private val vocab = listOf(
        "[PAD]", "[UNK]", "[CLS]", "[SEP]", "where", "did", "the", "cat", "sit", "?", "sat", "on", "mat", "##s", "."
    ).withIndex().associate { it.value to it.index }

    @Test
    fun convertsQuestionAndContextThroughWordPiece() {
        val feature = FeatureConverter(vocab, true, 64, 24).convert("Where did the cat sit?", "The cat sat on mats.")

        // [CLS] where did the cat sit ? [SEP] the cat sat on mat ##s . [SEP], then padding
        assertEquals(listOf(2, 4, 5, 6, 7, 8, 9, 3, 6, 7, 10, 11, 12, 13, 14, 3) + List(8) { 0 }, feature.inputIds)
        assertEquals(List(16) { 1 } + List(8) { 0 }, feature.inputMask)
        assertEquals(List(8) { 0 } + List(8) { 1 } + List(8) { 0 }, feature.segmentIds)
        assertEquals(listOf("The", "cat", "sat", "on", "mats."), feature.origTokens)
        // keys are a context token's position plus one; "mat", "##s" and "." all come from "mats."
        assertEquals(mapOf(9 to 0, 10 to 1, 11 to 2, 12 to 3, 13 to 4, 14 to 4, 15 to 4), feature.tokenToOrigMap)
    }

    @Test
    fun truncatesQueryAndContextAndMarksUnknownWords() {
        val feature = FeatureConverter(vocab, true, 2, 10).convert("where did the cat", "the dog sat")

        // the query is cut to its first 2 tokens; "dog" is not in the vocabulary
        assertEquals(listOf(2, 4, 5, 3, 6, 1, 10, 3, 0, 0), feature.inputIds)
        assertEquals(mapOf(5 to 0, 6 to 1, 7 to 2), feature.tokenToOrigMap)
    }

    @Test
    fun tabsAndNewlinesSeparateQueryWords() {
        val feature = FeatureConverter(vocab, true, 8, 8).convert("where\tdid\nthe\r\ncat", "mat")

        assertEquals(listOf(2, 4, 5, 6, 7, 3, 12, 3), feature.inputIds)
    }
}
