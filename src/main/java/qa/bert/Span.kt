/*
 * A candidate answer range of token positions with its score. Sorting puts the highest score
 * first, while equality also compares start and end.
 */
package qa.bert

class Span(val start: Int, val end: Int, val logit: Float) : Comparable<Span> {
    override fun compareTo(other: Span): Int {
        // The arguments are swapped, so logits 2.0 and 5.0 sort as 5.0, 2.0.
        return other.logit.compareTo(logit)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Span) return false

        if (start != other.start) return false
        if (end != other.end) return false
        if (logit.compareTo(other.logit) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = start
        result = 31 * result + end
        result = 31 * result + logit.hashCode()
        return result
    }

    override fun toString(): String {
        return "Pos(start=$start, end=$end, logit=$logit)"
    }
}
