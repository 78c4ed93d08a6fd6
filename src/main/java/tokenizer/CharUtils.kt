package tokenizer

object CharUtils {

    /**判断字符是否Control*/
    fun isControl(char: Char): Boolean {
        // Tab, newline and carriage return have type CONTROL; this check keeps cleanText from
        // dropping them.
        if (Character.isWhitespace(char)) {
            return false
        }
        // getType returns Int while the Character constants are Byte, hence toByte.
        return when (Character.getType(char).toByte()) {
            Character.CONTROL,
            Character.FORMAT -> true

            else -> false
        }
    }

    /**判断字符是否Punctuation*/
    fun isPunctuation(char: Char): Boolean {
        return when (Character.getType(char).toByte()) {
            Character.CONNECTOR_PUNCTUATION,
            Character.DASH_PUNCTUATION,
            Character.START_PUNCTUATION,
            Character.END_PUNCTUATION,
            Character.INITIAL_QUOTE_PUNCTUATION,
            Character.FINAL_QUOTE_PUNCTUATION ,
            Character.OTHER_PUNCTUATION -> true
            else -> false
        }
    }

    /**判断字符是否Separator*/
    fun isSeparator(char: Char): Boolean {
        // Whitespace (space, tab, newline, carriage return) is a separator, and so are the
        // non-breaking spaces U+00A0, U+2007 and U+202F, which isWhitespace leaves out.
        if (Character.isWhitespace(char)) {
            return true
        }
        return when (Character.getType(char).toByte()) {
            Character.LINE_SEPARATOR, Character.SPACE_SEPARATOR, Character.PARAGRAPH_SEPARATOR -> true
            else -> false
        }

    }

    /**判断字符是否Invalid*/
    fun isInvalid(char: Char): Boolean {
        // U+0000 and the replacement character U+FFFD are treated as invalid.
        return char.code == 0 || char.code == 0xfffd
    }
}
