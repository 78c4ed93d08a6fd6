/*
 * Runs the face-net engine when the start button is tapped, then shows its accuracy, threshold and
 * frame rate in one line of text. setup and run are blocking, so they run on the IO dispatcher.
 * The fields are read back on the main thread once that block returns. The engine is reset after
 * each run and again when the activity is destroyed.
 */
package com.talrobex.dorvizo.ai.page.test

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.facenet.engine.EdenFaceNetRunner
import app.util.setFirstOnClickListener
import com.talrobex.dorvizo.databinding.ActivityTestFacenetBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FaceNetTestActivity : AppCompatActivity() {

    private lateinit var viewBinding: ActivityTestFacenetBinding

    val engine = EdenFaceNetRunner()

    private fun runFaceNetTest() {
        lifecycleScope.launch {
            // The engine's fields are read only after this block finishes, so they hold this run's
            // values.
            withContext(Dispatchers.IO) {
                engine.setup()
                engine.run()
            }

            val acc = engine.accuracy
            val thr = engine.threshold
            // Two decimals in the default locale, so 30.456 becomes "30.46".
            val fps = "%.2f".format(engine.result.fps)
            viewBinding.resultText.text = "VAL = $acc, threshold = $thr, FPS: $fps"
            // Called only after the values above have been read into the text.
            engine.reset()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityTestFacenetBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        viewBinding.start.setFirstOnClickListener { runFaceNetTest() }
    }


    override fun onDestroy() {
        super.onDestroy()

        // lifecycleScope is cancelled on destroy, so a run may stop before it reaches its own
        // reset; this call covers that case.
        engine.reset()
    }
}
