/*
 * Runs an image classifier from a test screen when the start button is tapped, then shows its
 * summary scores, frame rate and individual results. Setup and the run happen on the IO
 * dispatcher, and the text updates happen afterwards on the main thread. The per-image results
 * then play back one by one with a pause between them. The engine is reset once playback ends and
 * again when the activity is destroyed.
 */
package com.talrobex.dorvizo.ai.page.test

import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.inference2.EdenResnetTask
import app.util.setFirstOnClickListener
import com.talrobex.dorvizo.databinding.ActivityTestClassifierBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClassifierTestActivity : AppCompatActivity() {

    private lateinit var viewBinding: ActivityTestClassifierBinding

    /**
     * Shared by runClassifier and onDestroy, so reset can be called on it from both places.
     */
    val engine = EdenResnetTask()

    private fun runClassifier() {
        lifecycleScope.launch {
            // setup and run are blocking calls, so they run off the main thread, and engine.result
            // is read only after this block returns.
            withContext(Dispatchers.IO){
                engine.setup()
                engine.run()
            }
            viewBinding.accuracyText.text = "top1 : ${engine.result.p1}, top5: ${engine.result.p2}"
            // Rounds to two decimals in the default locale, so 12.3456 shows as "FPS:12.35".
            viewBinding.timeText.text = "FPS:${"%.2f".format(engine.result.fps)}"

            // 分类模型使用分类结果监听流
            engine.resultsFlow
                    .onEach {
                        // 暂停一下进行展示
                        delay(1000)
                    }.flowOn(Dispatchers.Default)
                    .collect {
                        // The one-second delay in onEach runs on Default because of flowOn, so
                        // each item shows for about a second, while collect stays on the main
                        // thread where views can be touched.
                        viewBinding.imageView.setImageBitmap(BitmapFactory.decodeFile(it.imagePath))
                        viewBinding.inferenceResultText.text = "${it.labels}"
                    }
            // collect returns only when the flow completes, so reset runs after every result has
            // been shown.
            engine.reset()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityTestClassifierBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        viewBinding.start.setFirstOnClickListener { runClassifier() }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Also resets when the activity is destroyed, when lifecycleScope cancels any run still in
        // progress.
        engine.reset()
    }
}
