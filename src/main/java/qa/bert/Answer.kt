/*
 * Holds one question's predicted span, answer text, inference time and question id.
 */
package qa.bert

data class Answer(
    val pos: Span, val text: String, val inferTime: Long, val id: String
)
