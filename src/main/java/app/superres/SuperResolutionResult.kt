package app.superres

import android.graphics.Bitmap

/**
 * Holds one image's output bitmap, PSNR, SSIM and batch time.
 */
data class SuperResolutionResult(
    val imagePath: String,
    val inferTime: Long,
    val resultBitmap: Bitmap,
    val psnr: Double,
    val ssim: Double
)
