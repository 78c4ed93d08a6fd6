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

        // [CLS] where did the cat sit ? [SEP] [CLS] the cat sat on mat ##s . [SEP], then padding
        assertEquals(listOf(2, 4, 5, 6, 7, 8, 9, 3, 2, 6, 7, 10, 11, 12, 13, 14, 3) + List(7) { 0 }, feature.inputIds)
        assertEquals(List(17) { 1 } + List(7) { 0 }, feature.inputMask)
        assertEquals(List(8) { 0 } + List(9) { 1 } + List(7) { 0 }, feature.segmentIds)
        assertEquals(listOf("The", "cat", "sat", "on", "mats."), feature.origTokens)
        // keys are a context token's position plus one; "mat", "##s" and "." all come from "mats."
        assertEquals(mapOf(10 to 0, 11 to 1, 12 to 2, 13 to 3, 14 to 4, 15 to 4, 16 to 4), feature.tokenToOrigMap)
    }

    @Test
    fun truncatesQueryAndContextAndMarksUnknownWords() {
        val feature = FeatureConverter(vocab, true, 2, 10).convert("where did the cat", "the dog sat")

        // the query is cut to its first 2 tokens; "dog" is not in the vocabulary
        assertEquals(listOf(2, 4, 5, 3, 2, 6, 1, 10, 3, 0), feature.inputIds)
        assertEquals(mapOf(6 to 0, 7 to 1, 8 to 2), feature.tokenToOrigMap)
    }
}
