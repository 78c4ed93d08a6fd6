/*
 * Character-level cleanup and punctuation splitting used by BasicTokenizer.
 */
package tokenizer

object TextUtils  {


    /**只保留 非控制字符，空格用标准空格 代替*/
    fun cleanText(text: String): String {
        val sb = StringBuilder()
        for (char in text) {
            // Invalid and control characters are dropped outright, while every separator becomes a
            // single ASCII space.
            if (CharUtils.isInvalid(char) || CharUtils.isControl(char)) continue
            sb.append(when (CharUtils.isSeparator(char)) {
                true -> " "
               else  -> char
            })
        }
        return sb.toString()
    }


    /**
     * 拆分标点字符
     * ABC，DE -> [ABC, ，, DE]
     * */
    fun splitOnPunctuation(text: String): List<String> {
        val output = mutableListOf<String>()
        var isStartNewWord = true
        for (char in text) {
            when(CharUtils.isPunctuation(char)) {
                true -> {
                    output.add(char.toString())
                    isStartNewWord = true
                }
                else -> {
                    if (isStartNewWord) {
                        output.add("")
                        isStartNewWord = false
                    }
                    // Letters are appended to the open word; for ",,a" the trace gives [",", ",",
                    // "a"], with no empty entries between marks.
                    output[output.size -1] = output.last() + char
                }
            }
        }
        return output
    }


}
