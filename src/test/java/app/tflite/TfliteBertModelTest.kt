/*
 * Checks the question-answering benchmark end to end. A model header is written where
 * BenchTask.resolvePath looks, with three 1x384 INT32 inputs and two 1x384 FLOAT32 outputs, next
 * to a JSON file of two contexts and four questions. The task must report itself complete before
 * setup and run. Its results are then matched by question id against the expected texts, its
 * exact-match and F1 percentages are read from result.p1 and result.p2, and fps must be positive
 * and finite.
 */
package app.tflite

import bench.base.BenchData
import bench.base.BenchTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TfliteBertModelTest {
    /**
     * q3 and q4 ask the same thing about the same context but list different answers, which is
     * what keeps both scores below 100.
     */
    private val qaJson = """
        [
         {"context": "Our survey went north from quartzite emerald valley obsidian plateau then turned toward the cobalt salt marsh beyond granite cliffs",
          "qas": [
           {"answers": ["emerald valley"], "question": "What lies between quartzite and obsidian?", "id": "q1"},
           {"answers": ["salt marsh"], "question": "Which marsh lies between cobalt and beyond granite?", "id": "q2"}
          ]},
         {"context": "Harbour records name copperfield docks sunrise wharf bellingham as the busiest piers, ahead of windmere quay",
          "qas": [
           {"answers": ["sunrise wharf"], "question": "Which pier is between copperfield docks and bellingham?", "id": "q3"},
           {"answers": ["windmere quay"], "question": "Which pier sits between copperfield docks and bellingham?", "id": "q4"}
          ]}
        ]
    """.trimIndent()

    @Test
    fun exactMatchAndF1ComeFromTheAnswers() {
        BenchData.writeModel("mobile_bert.tflite", "bert",
            List(3) { listOf(1, 384) to "INT32" }, List(2) { listOf(1, 384) to "FLOAT32" })
        File(BenchTask.resolvePath("mobile_bert.json")).writeText(qaJson)

        val task = TfliteBertModel()
        assertTrue(task.isComplete())
        task.setup()
        task.run()

        // associate keys by id, so a repeated id would keep only its last text and the map
        // comparison would fail.
        val answers = task.getResults().associate { it.id to it.text }
        assertEquals(mapOf("q1" to "emerald valley", "q2" to "salt marsh", "q3" to "sunrise wharf", "q4" to "sunrise wharf"), answers)
        // q4's expected answer is another pier: 3 of 4 exact, and no word of q4 in common
        assertEquals(75f, task.result.p1, 1e-3f)
        // F1 equals exact match here only because each answer either matches fully or shares no
        // word: (100 + 100 + 100 + 0) / 4 = 75.
        assertEquals(75f, task.result.p2, 1e-3f)
        assertTrue(task.result.fps > 0f && task.result.fps.isFinite())
        task.reset()
    }
}
