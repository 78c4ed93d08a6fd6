/*
 * Holds one image's saved result path, PSNR, SSIM and inference time.
 */
package app.bench.bokeh

data class BokehResult(
    val resultImagePath: String,
    val psnr: Double,
    val ssim: Double,
    val inferTime: Long
)
