/*
 * Runs a bokeh benchmark from a button and shows its quality scores and result images. A click
 * launches a coroutine on the activity's lifecycle scope. That coroutine sets up and runs the
 * shared task on the IO dispatcher, averages its SSIM and PSNR values, then replays each result
 * from the task's flow into the text and image views. The task is reset after the replay and again
 * when the activity is destroyed.
 */
package com.talrobex.dorvizo.ai.page.test

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ai.bokeh.EdenBokehTask
import com.bumptech.glide.Glide
import com.talrobex.dorvizo.databinding.ActivityTestBokehBinding
import com.bumptech.glide.request.RequestOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util.setFirstOnClickListener
import java.io.File

class BokehTestActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTestBokehBinding

    /**
     * Shared by runBenchmark and onDestroy, so one task instance is set up, run and reset.
     */
    val runner = EdenBokehTask()

    private fun runBenchmark() {
        lifecycleScope.launch {
            val ssimList = mutableListOf<Double>()
            val psnrList = mutableListOf<Double>()

            // setup must come before run. The lists are filled here and read only after
            // withContext returns.
            withContext(Dispatchers.IO) {
                runner.setup()
                runner.run()
                runner.getResults().forEach {
                    ssimList.add(it.ssim)
                    psnrList.add(it.psnr)
                }
            }
            // average() returns NaN for an empty list, so with no results both means show as NaN.
            val ssimMean = ssimList.average()
            val psnrMean = psnrList.average()
            Log.d("fzp", "ssimMean: $ssimMean")
            Log.d("fzp", "psnrMean: $psnrMean")
            binding.resultText.text =
                "ssimMean: ${String.format("%.2f", ssimMean)}, psnrMean: ${String.format("%.2f", psnrMean)}, FPS: ${String.format("%.2f", runner.result.fps)}"


            // Each result is held back for a second so it stays on screen
            runner.resultsFlow.onEach {
                delay(1000)
            }.flowOn(Dispatchers.Default).collect{result ->
                binding.timeText.text = "PSNR: ${String.format("%.2f", result.psnr)}\n SSIM: ${String.format("%.4f", result.ssim)}"
                Glide.with(this@BokehTestActivity)
                    .load(File(result.resultImagePath))
                    .apply(RequestOptions())
                    .into(binding.resultImage)
            }
            // Reached only once the flow completes. If the coroutine is cancelled first, the reset
            // in onDestroy applies instead.
            runner.reset()
        }
    }

    private fun onButtonClick(view: View) {
        runBenchmark()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTestBokehBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.segmentation.setFirstOnClickListener {
            onButtonClick(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        runner.reset()
    }
}
