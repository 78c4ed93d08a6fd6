/*
 * Runs an extractive question-answering benchmark and scores it. run loads the vocabulary, walks
 * every question in the JSON dataset, and asks the subclass's answerQuestion for an Answer,
 * collecting them in mutableResults. It then computes throughput, exact-match and token-F1
 * percentages and hands the filled result to BenchManager. findBestAnswer is the protected helper
 * that turns start and end logits plus a Feature into an Answer. The vocabulary map dic is filled
 * by loadVocab, which also creates featureConverter, and is emptied by reset.
 */
package qa.bert

import dorvizo.BenchManager
import androidx.annotation.CallSuper
import com.talrobex.dorvizo.App
import app.util.normalizeText
import bench.base.BenchTask
import com.talrobex.dorvizo.ai.infer.bert.BertQAData
import com.talrobex.dorvizo.ai.page.data.SingleBenchResult
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import reflectutil.Logger
import app.util.logDefault
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

abstract class BertQaTask : BenchTask<Answer>() {


    /**
     * Assigned only in loadVocab, which run calls first; reading it before that throws because it
     * is lateinit.
     */
    protected lateinit var featureConverter: FeatureConverter


    override val expectedCount: Int get() = count

    override val imageSetPath: String get() = relativePath

    @CallSuper
    override fun reset() {
        // The base reset runs first, then dic is emptied, so the next run fills the vocabulary
        // into an empty map.
        super.reset()
        logDefault("bert release   dic.clear()")
        dic.clear()
    }

    override fun isComplete(): Boolean {
        // The task counts as ready only when both the model file and the QA dataset file exist on
        // disk.
        return File(modelPath).exists() && File(resolvePath("mobile_bert.json")).exists()
    }

    abstract fun answerQuestion(query: String, context: String, id: String) : Answer?

    companion object {

        // 加载 QA 数据
        fun loadQaData(): List<BertQAData> {
            val path = BenchTask.resolvePath("mobile_bert.json")
            val qaJson = File(path).readText()
            val type = Types.newParameterizedType(
                List::class.java,
                BertQAData::class.java
            )
            // Reads the whole dataset into memory and parses it with Moshi as a JSON list of
            // BertQAData; a JSON null body makes the !! throw.
            val adapter = Moshi.Builder().build().adapter<List<BertQAData>>(type)
            return adapter.fromJson(qaJson)!!
        }

    }


    private val relativePath:String = ""
    private var count: Int = 0
    /**
     * One result object per task; run writes p1, p2 and fps into it before handing it to
     * BenchManager.
     */
    private val benchResult = SingleBenchResult.createBert()
    /**
     * Maps a vocabulary token to its id, the token's zero-based line number in vocab.txt.
     */
    private val dic = HashMap<String, Int>()
    /**
     * Parsed once per task instance on first use, then reused by later runs and by scoring.
     */
    private val qaDataLazy: List<BertQAData> by lazy { loadQaData() }
    fun getQaData(): List<BertQAData> {
        return qaDataLazy
    }

    override val result: SingleBenchResult
        get() {
            return benchResult
        }


    override fun run() {
        // Must come first, because it fills dic and creates featureConverter.
        loadVocab()
        val totalQuestions = getQaData().sumOf { it.qas.size }
        var current = 0


        for (qaData in getQaData()) {
            // isStopped() ends through onCancelled and records no result. An interruption only
            // stops the loops, and the answers collected so far are still scored.
            if (isStopped()) {
                onCancelled()
                return
            }
            if (isInterrupted()) {
                logDefault("bert 打断推断过程")
                //退出循环
                break
            }
            for (qa in qaData.qas) {
                if (isStopped()) {
                    onCancelled()
                    return
                }
                if (isInterrupted()) {
                    logDefault("bert 打断推断过程")
                    //退出循环
                    break
                }
                val result = answerQuestion(
                    qa.question,
                    qaData.context,
                    qa.id
                )
                // A null answer still advances progress but adds nothing to fps or the scores.
                if (result != null) {
                    mutableResults.add(result)
                }
                current += 1
                // Posts percent done, e.g., 30 of 120 questions posts 25.0.
                progressLiveData.postValue((current.toFloat() / totalQuestions) * 100)
            }
        }

        val inferTime = mutableResults.map { it.inferTime }.sum()
        Logger.e("fzp", "inferTimeMean: ${mutableResults.map { it.inferTime }.average()}")
        Logger.e("fzp", "inferTIme: $inferTime")
        // Answers per 1000 units of summed inferTime, e.g., 50 answers totalling 2500 gives 20.
        fps = (mutableResults.size.toFloat() * 1000 / inferTime)



        //计算准确率
        val qaData = getQaData()
        // Keyed by question id; a repeated id keeps the last answer's text.
        val results = mutableResults.associateBy(keySelector = { it.id }, valueTransform = {it.text})
        val (exactScores, f1Scores) = this.computeScores(qaData, results)
        // Percentages over the answers returned, e.g., 3 exact matches among 4 answers gives 75.
        val p1 = exactScores.sum() * 100f / mutableResults.size
        val p2 = f1Scores.sum() * 100f / mutableResults.size
        result.p1 = p1
        result.p2 = p2
        result.fps = fps
        BenchManager.addResult(result)
    }


    /**
     * Walks the dataset in order and scores only questions that got an answer. Each score is the
     * best over all reference answers, and a question with no reference answers scores 0.
     */
    private fun computeScores(
            qaData: List<BertQAData>,
            results: Map<String, String>
        ): Pair<List<Int>, List<Float>> {
            val exactScores = ArrayList<Int>()
            val f1Scores = ArrayList<Float>()

            for (article in qaData) {
                for (qa in article.qas) {
                    if (!results.containsKey(qa.id)) continue

                    val groundTruths = qa.answers.map { normalizeText(it) }
                    val prediction = results[qa.id]!!

                    // 计算Exact Match
                    val exact = groundTruths.map { gt ->
                        if (normalizeText(gt) == normalizeText(prediction)) 1 else 0
                    }.maxOrNull() ?: 0
                    exactScores.add(exact)

                    // 计算F1
                    val f1 = groundTruths.map { gt ->
                        tokenF1(prediction, gt)
                    }.maxOrNull() ?: 0f
                    f1Scores.add(f1)
                }
            }

            return Pair(exactScores, f1Scores)
        }

        // Token级别的F1计算
        private fun tokenF1(predicted: String, truth: String): Float {
            // Splits both strings on single spaces after normalizeText, e.g., prediction "the red
            // car" against truth "red car" shares 2 tokens, so precision is 2/3, recall is 1 and
            // F1 is 0.8.
            val predTokens = normalizeText(predicted).split(" ")
            val truthTokens = normalizeText(truth).split(" ")

            if (predTokens.isEmpty() || truthTokens.isEmpty()) {
                return if (predTokens == truthTokens) 1f else 0f
            }

            // intersect yields a set, so a token repeated in both strings counts once.
            val common = predTokens.intersect(truthTokens)
            if (common.isEmpty()) return 0f

            val precision = common.size.toFloat() / predTokens.size
            val recall = common.size.toFloat() / truthTokens.size
            return 2 * (precision * recall) / (precision + recall)
        }




    /**
     * 提取文本答案：根据 token 索引区间，映射回原始词
     */
    private fun extractText(feature: Feature, startIndex: Int, endIndex: Int): String {
        // 映射表的键为 token 索引 + 1
        val startTok = startIndex + 1
        val endTok = endIndex + 1

        // Returns the whole context words covering the span, joined by single spaces: if start
        // maps to word 3 and end to word 5, words 3 to 5 come back. The !! throws for a position
        // outside the context, which findBestAnswer filters out first.
        val startWord = feature.tokenToOrigMap[startTok]!!
        val endWord = feature.tokenToOrigMap[endTok]!!

        // 返回原始 context 中的连续词
        return feature.origTokens.subList(startWord, endWord + 1).joinToString(" ")
    }

    private fun topIndices(logits: FloatArray): IntArray {
        // Reads exactly the first 384 logits, one per sequence position, so the array needs at
        // least that many; after the descending sort, the first five entries hold the five
        // highest-scoring positions.
        val positions = ArrayList<Span>(384)
        for (i in 0 until 384) {
            val pos = Span(i, i, logits[i])
            positions.add(pos)
        }

        positions.sort()
        val topIndex = IntArray(5)
        for (i in 0 until 5) {
            topIndex[i] = positions[i].start
        }

        return topIndex
    }

    private fun loadVocab() {
        val assets = App.instance.assets
        // Each line's zero-based number becomes its id, and a repeated line keeps the later
        // number.
        val br = BufferedReader(InputStreamReader(assets.open("vocab.txt")))
        var i = 0
        br.use {
            while (br.ready()) {
                val key = br.readLine() ?: continue
                dic[key] = i++
            }
        }

        // Query and sequence limits are both 384, the same length topIndices reads.
        featureConverter =
            FeatureConverter(dic, true, 384, 384)
    }


    /**
     * Called by run when isStopped() is true, in place of scoring and reporting.
     */
    abstract fun onCancelled()

    /**
     * 遍历所有起始和结束组合，选择得分最高的有效 span
     */
    protected fun findBestAnswer(
        startLogits: FloatArray,
        endLogits: FloatArray,
        feature: Feature,
        inferTime: Long,
        id: String
    ): Answer {
        // Only the five best start and five best end positions are paired, so at most 25 spans are
        // scored.
        val startIndexes = topIndices(startLogits)
        val endIndexes = topIndices(endLogits)
        val answers = ArrayList<Span>()
        Logger.e("fzp", "getBestAnswers startIndexes: " + startIndexes.joinToString(",", "[ ", " ]"))
        Logger.e("fzp", "getBestAnswers startIndexes: " + endIndexes.joinToString(",", "[ ", " ]"))
        for (start in startIndexes) {
            // 检查结束位置（end 不能在 start 之前）
            for (end in endIndexes) {
                // 过滤无效跨度
                if (!feature.tokenToOrigMap.containsKey(start + 1)) continue
                if (!feature.tokenToOrigMap.containsKey(end + 1)) continue
                // Example: start 12 paired with end 11 is skipped.
                if (end < start) continue
                if (end - start + 1 > 384) continue

                // 得分 = start_logit + end_logit
                val score = startLogits[start] + endLogits[end]
                answers.add(Span(start, end, score))
            }
        }

        // 若无有效跨度，返回空答案
        if (answers.isEmpty()) {
            // With no valid pairing the answer is empty at span 0..0, and it still counts as an
            // answer when scoring.
            val answer = Answer(Span(0, 0, 0f), "", inferTime, id)

            Logger.e("fzp", "$answer")
            return answer
        }

        // Span sorts by score descending, so first() has the highest combined score.
        answers.sort()
        val bestAnswer = answers.first()

        // 起始位置大于 0 时才提取文本
        val text = if (bestAnswer.start > 0) {
            extractText(feature, bestAnswer.start, bestAnswer.end)
        } else {
            ""
        }

        val answer = Answer(bestAnswer, text, inferTime, id)
        Logger.e("fzp", "$answer")
        return answer
    }
}
