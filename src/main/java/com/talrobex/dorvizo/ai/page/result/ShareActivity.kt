/*
 * Fills a share card from the intent's ranking and BenchManager's last results. When the user taps
 * share, the card view is drawn into a bitmap on the main thread, and a lifecycleScope coroutine
 * writes that bitmap to a PNG on the IO dispatcher. A dialog then shows whether the save worked,
 * but only while the page is not finishing. savePicture recycles the bitmap whatever the outcome,
 * so the bitmap is never drawn again after the launch.
 */
package com.talrobex.dorvizo.ai.page.result

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Environment
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.talrobex.dorvizo.App
import com.talrobex.dorvizo.BaseActivity
import com.talrobex.dorvizo.R
import com.talrobex.dorvizo.ai.page.data.SingleBenchResult
import com.talrobex.dorvizo.databinding.ActivityShareBinding
import dorvizo.BenchManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import reflectutil.Logger
import ui.dialog.SaveResultDialog

/**
 * A card with this phone's name, total score, ranking (extra "ranking") and the score of each
 * model of the last run; share saves the card as a PNG under the app's Pictures directory.
 */
class ShareActivity : BaseActivity() {
    private lateinit var viewBinding: ActivityShareBinding

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        viewBinding = ActivityShareBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        showScores()
        viewBinding.shareButton.setOnClickListener { saveCard() }
        viewBinding.cancelText.setOnClickListener { finish() }
    }

    private fun showScores() {
        viewBinding.myPhoneNameText.text = App.instance.getMarketName()
        // -1 means the ranking was not known yet when the result page opened this screen.
        val ranking = intent.getIntExtra(EXTRA_RANKING, -1)
        // Only a positive ranking is shown. Zero or the -1 default leaves the layout's own text in
        // place.
        if (ranking > 0) {
            viewBinding.rankingText.text = "${getString(R.string.ranking)}: $ranking"
        }
        val results = BenchManager.getLastBenchResults()
        // With no results, the total and every model row keep their layout text, and
        // computeAverageScore is not called.
        if (results.isEmpty()) {
            return
        }
        viewBinding.myScoreText.text = getString(R.string.score_unit, BenchManager.computeAverageScore())
        // Each known model name picks its row and label. Any other name reaches return@forEach,
        // which skips only that result and does not leave showScores.
        results.forEach { result ->
            val (view: TextView, name: Int) = when (result.modelName) {
                SingleBenchResult.NAME_SUPER_RESOLUTION -> viewBinding.superResolutionScoreText to R.string.super_resolution
                SingleBenchResult.NAME_FACE_NET -> viewBinding.faceRecognitionScoreText to R.string.face_recognition
                SingleBenchResult.NAME_BOKEH -> viewBinding.backgroundBlurScoreText to R.string.background_blur
                SingleBenchResult.NAME_CLASSIFIER -> viewBinding.objectRecognitionScoreText to R.string.object_recognition
                SingleBenchResult.NAME_BERT -> viewBinding.readingComprehensionScoreText to R.string.reading_comprehension
                else -> return@forEach
            }
            view.text = "${getString(name)}: ${getString(R.string.score_unit, result.score)}"
        }
    }

    private fun saveCard() {
        val card = viewBinding.centerContentLayout
        // A card not yet laid out has zero width or height, and createBitmap throws on that. In
        // that case null is passed on and the save is reported as failed.
        val bitmap = if (card.width > 0 && card.height > 0) {
            Bitmap.createBitmap(card.width, card.height, Bitmap.Config.ARGB_8888).also { card.draw(Canvas(it)) }
        } else {
            null
        }
        lifecycleScope.launch {
            // The && short-circuits, so with a null bitmap the IO block never runs and saved is
            // false.
            val saved = bitmap != null && withContext(Dispatchers.IO) { savePicture(bitmap) }
            if (!isFinishing) {
                SaveResultDialog(this@ShareActivity, saved).show()
            }
        }
    }

    private fun savePicture(bitmap: Bitmap): Boolean {
        // getExternalFilesDir returns null when external storage is unavailable. In that case the
        // Pictures folder under internal files is used.
        val dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: File(filesDir, Environment.DIRECTORY_PICTURES)
        return try {
            dir.mkdirs()
            val file = File(dir, "dorvizo_share_${System.currentTimeMillis()}.png")
            // The save returns compress's own boolean, so an encoding failure gives false without
            // reaching the catch.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: IOException) {
            Logger.e("ShareActivity", "save failed: ${e.message}")
            false
        } finally {
            bitmap.recycle()
        }
    }

    companion object {
        const val EXTRA_RANKING = "ranking"
    }
}
