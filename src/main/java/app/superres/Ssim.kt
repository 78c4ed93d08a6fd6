package app.superres

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Mean structural similarity of two 8-bit images of the same size and type, one value per channel (4 for RGBA):
 * 11x11 Gaussian windows with sigma 1.5, C1 = (0.01 * 255)^2, C2 = (0.03 * 255)^2.
 */
fun computeSsim(first: Mat, second: Mat): DoubleArray {
    val c1 = 6.5025
    val c2 = 58.5225
    val window = Size(11.0, 11.0)
    val i1 = Mat()
    val i2 = Mat()
    first.convertTo(i1, CvType.CV_64F)
    second.convertTo(i2, CvType.CV_64F)
    fun blur(src: Mat) = Mat().also { Imgproc.GaussianBlur(src, it, window, 1.5) }
    fun product(a: Mat, b: Mat) = Mat().also { Core.multiply(a, b, it) }

    val mu1 = blur(i1)
    val mu2 = blur(i2)
    val mu1Sq = product(mu1, mu1)
    val mu2Sq = product(mu2, mu2)
    val mu1Mu2 = product(mu1, mu2)
    val sigma1Sq = blur(product(i1, i1)).also { Core.subtract(it, mu1Sq, it) }
    val sigma2Sq = blur(product(i2, i2)).also { Core.subtract(it, mu2Sq, it) }
    val sigma12 = blur(product(i1, i2)).also { Core.subtract(it, mu1Mu2, it) }

    // (2 mu1 mu2 + C1)(2 sigma12 + C2) / ((mu1^2 + mu2^2 + C1)(sigma1^2 + sigma2^2 + C2))
    val numerator = Mat()
    val t = Mat()
    Core.addWeighted(mu1Mu2, 2.0, mu1Mu2, 0.0, c1, numerator)
    Core.addWeighted(sigma12, 2.0, sigma12, 0.0, c2, t)
    Core.multiply(numerator, t, numerator)
    val denominator = Mat()
    Core.add(mu1Sq, mu2Sq, denominator)
    Core.add(denominator, Scalar.all(c1), denominator)
    Core.add(sigma1Sq, sigma2Sq, t)
    Core.add(t, Scalar.all(c2), t)
    Core.multiply(denominator, t, denominator)
    val ssimMap = Mat()
    Core.divide(numerator, denominator, ssimMap)
    val channels = first.channels()
    val mean = Core.mean(ssimMap).`val`.copyOf(channels)

    listOf(i1, i2, mu1, mu2, mu1Sq, mu2Sq, mu1Mu2, sigma1Sq, sigma2Sq, sigma12, numerator, t, denominator, ssimMap)
        .forEach { it.release() }
    return mean
}
