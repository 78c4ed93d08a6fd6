/*
 * Runs a BertInference benchmark when the start button is tapped and shows its results. The tap
 * launches a coroutine that runs setup and run on a background dispatcher. It then writes the
 * exact, f1 and FPS figures, or the error message, to exactText. Answers from resultsFlow follow
 * one at a time in contentText. The benchmark is reset when the flow ends and again when the
 * activity is destroyed.
 */
package com.talrobex.dorvizo.ai.page.test

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.util.setFirstOnClickListener
import bert.eden.BertInference
import com.talrobex.dorvizo.databinding.ActivityTestBertBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import qa.bert.Answer

class BertTestActivity : AppCompatActivity() {
    private lateinit var viewBinding: ActivityTestBertBinding
    /**
     * One instance lasts as long as the activity and is shared by every run and by onDestroy.
     */
    val benchmark = BertInference()

    private val clickListener: (View) -> Unit = { v ->
        when (v) {
            is Button -> runBenchmark()
        }
    }

    private fun runBenchmark() {
        // The coroutine is tied to the activity lifecycle, so destroying the activity cancels a
        // run. Code after withContext resumes on the main thread.
        lifecycleScope.launch {
            // Setup and run are kept off the main thread. An exception is logged and shown in
            // place of the figures, which would be stale or defaults.
            val error = withContext(Dispatchers.Default) {
                try {
                    benchmark.setup()
                    benchmark.run()
                    null
                } catch (e: Exception) {
                    Log.d("fzp", "query crashed")
                    e.printStackTrace()
                    e
                }
            }

            // These are read only after withContext returns. Each value is rounded to two places,
            // so 0.876 shows as 0.88.
            val p1Text = String.format("%.2f", benchmark.result.p1)
            val p2Text = String.format("%.2f", benchmark.result.p2)
            val fpsText = String.format("%.2f", benchmark.result.fps)
            viewBinding.exactText.text =
                if (error != null) "query crashed: ${error.message}" else "exact: ${p1Text}, f1: ${p2Text}, FPS: ${fpsText}"

            // Each answer is shown one second after the previous one
            benchmark.resultsFlow
                .map { answer ->
                    delay(1000L)
                    answer
                }
                .flowOn(Dispatchers.Default)
                .collect(object : FlowCollector<Answer> {
                    override suspend fun emit(value: Answer) {
                        viewBinding.contentText.text =
                            "pos: ${value.pos} \ntext:${value.text}" +
                                    " \ninferTime:${value.inferTime} \nid:${value.id}"
                    }
                })

            // This line is reached only once the flow completes. A run cancelled by destruction
            // skips it, and onDestroy resets instead.
            benchmark.reset()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityTestBertBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        viewBinding.start.setFirstOnClickListener(clickListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        benchmark.reset()
    }

}
