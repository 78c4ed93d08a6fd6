/*
 * Stand-in for org.opencv.android.Utils, which ships only in OpenCV's Android SDK (not in the desktop OpenCV jar this
 * build uses): the two Bitmap <-> Mat conversions the app calls, done with the Bitmap's pixels and Mat.put/get.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** The bitmap's pixels into mat as an RGBA CV_8UC4 image of the bitmap's size. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            rgba[i * 4] = (byte) (color >> 16);
            rgba[i * 4 + 1] = (byte) (color >> 8);
            rgba[i * 4 + 2] = (byte) color;
            rgba[i * 4 + 3] = (byte) (color >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** An RGBA (CV_8UC4), RGB (CV_8UC3) or grey (CV_8UC1) mat of the bitmap's size into the bitmap's pixels. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        if (mat.cols() != width || mat.rows() != height) {
            throw new IllegalArgumentException("Mat of " + mat.cols() + "x" + mat.rows() + " does not fit a bitmap of "
                    + width + "x" + height);
        }
        int type = mat.type();
        int channels;
        if (type == CvType.CV_8UC4) {
            channels = 4;
        } else if (type == CvType.CV_8UC3) {
            channels = 3;
        } else if (type == CvType.CV_8UC1) {
            channels = 1;
        } else {
            throw new IllegalArgumentException("Mat type " + CvType.typeToString(type) + " is not CV_8UC1, CV_8UC3 or CV_8UC4");
        }
        byte[] data = new byte[width * height * channels];
        Mat continuous = mat.isContinuous() ? mat : mat.clone();
        continuous.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r = data[i * channels] & 0xff;
            int g = channels == 1 ? r : data[i * channels + 1] & 0xff;
            int b = channels == 1 ? r : data[i * channels + 2] & 0xff;
            int a = channels == 4 ? data[i * channels + 3] & 0xff : 0xff;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
        if (continuous != mat) {
            continuous.release();
        }
    }
}
