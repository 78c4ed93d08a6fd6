/*
 * Runs a super-resolution benchmark when the start button is tapped, shows mean PSNR, mean SSIM
 * and FPS, then plays back each result one per second. setup, run and getResults run in order on
 * the IO dispatcher, and the averaging only starts once that block returns. The result flow is
 * collected on the main thread so the views can be updated directly. reset is called both after
 * playback finishes and in onDestroy.
 */
package com.talrobex.dorvizo.ai.page.test

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.benchmark.EdenInference
import app.util.setFirstOnClickListener
import com.bumptech.glide.Glide
import com.talrobex.dorvizo.databinding.ActivityTestSuperResolutionBinding
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SuperResolutionTestActivity : AppCompatActivity() {
    private lateinit var viewBinding: ActivityTestSuperResolutionBinding
    val benchmark = EdenInference()

    /**
     * Both lists are filled on the IO thread and read only after withContext returns, so the reads
     * always see the finished lists.
     */
    private fun runBenchmark() {
        val psnrList = mutableListOf<Double>()
        val ssimList = mutableListOf<Double>()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                benchmark.setup()
                benchmark.run()
                benchmark.getResults().forEach {
                    psnrList.add(it.psnr)
                    ssimList.add(it.ssim)
                }
            }

            // If getResults returns nothing, average() gives NaN, which is what the text then
            // shows.
            val psnrMean = psnrList.average()
            Log.d("tst", "psnrMean: $psnrMean")
            val ssim = ssimList.average()
            Log.d("tst", "ssim: $ssim")
            // Each value is rounded to two decimals in the default locale, so 27.456 shows as
            // "27.46", or "27,46" in locales that use a comma.
            viewBinding.inferTimeText.text = "psnrMean: ${"%.2f".format(psnrMean)}, ssimMean: ${"%.2f".format(ssim)}, FPS: ${"%.2f".format(benchmark.result.fps)}"
            // Show each result for one second before moving to the next
            benchmark.resultsFlow
                .onEach { delay(1000) }
                .flowOn(Dispatchers.Default)
                .collect {
                    // The image at imagePath goes into orangeImage through Glide, while the result
                    // bitmap is set on resultImage directly.
                    Glide.with(this@SuperResolutionTestActivity).load(File(it.imagePath)).into(viewBinding.orangeImage)
                    viewBinding.resultImage.setImageBitmap(it.resultBitmap)
                }
            // This line is reached only after the whole flow has been collected; if the activity
            // closes first, the scope is cancelled and onDestroy does the reset.
            benchmark.reset()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityTestSuperResolutionBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        viewBinding.start.setFirstOnClickListener {
            runBenchmark()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        benchmark.reset()
    }
}
