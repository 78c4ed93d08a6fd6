/*
 * Classifies images with the native snpe_jni library. The constructor picks a ModelConfig by model
 * name. loadModel loads the model and allocates buffers sized to that config. readImage turns an
 * image file into normalized floats and hands them to native code. runModel executes the network
 * and returns the top five labels, one per line. readImage needs the buffers that loadModel
 * allocates, so loadModel must run first, and unloadModel frees the native side.
 */
package com.talrobex.dorvizo.ai.classifier;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Pair;

import com.talrobex.dorvizo.App;
import com.talrobex.dorvizo.ai.model.ModelConfig;
import reflectutil.Logger;

import java.io.FileInputStream;
import java.io.IOException;

public class QualImageClassifier extends ImageClassifier {
    public static final String vgg16ModelFile = assetPath("qcom/vgg16.dlc");
    static final String imagenetLabelsFile = assetPath("qcom/imagenet_slim_labels.txt");
    static final String inceptionLabelsFile = assetPath("qcom/labels_dlc_inceptionv3.txt");

    static final String resnet34ModelFile = assetPath("qcom/resnet34.dlc");

    static final String inceptionv3ModelFile = assetPath("qcom/inceptionv3.dlc");

    static {
        // Loaded in the static initializer so the native methods are linked before any instance or
        // static call reaches them.
        System.loadLibrary("snpe_jni");
    }

    /**
     * Read once when the class initializes, so App.instance must already be set by then.
     */
    private static String nativeLibraryDir = App.instance.getApplicationInfo().nativeLibraryDir;

    public static int isRuntimeAvailable() {
        return snpeRuntimeAvailable(nativeLibraryDir);
    }

    private float[] inputBuffer;
    private int[] pixels;
    /**
     * Per-channel means and a scale drive normalization in readImage. With scale 1 only the mean
     * is subtracted. For inceptionv3, (255-128)/128 gives about 0.992 and 0 gives -1.
     */
    QualImageClassifier(String model) {
        Logger.log("QualImageClassifier", "QualImageClassifier init model = " + model);
        switch (model) {
            case "vgg16":
                config = new ModelConfig("vgg16", 224,
                        103.939, 116.779, 123.68, 1, "data", "prob",
                        vgg16ModelFile, imagenetLabelsFile);
                break;
            case "resnet34":
                config = new ModelConfig("resnet34", 224,
                        103.939, 116.779, 123.68, 1, "data", "prob",
                        resnet34ModelFile, imagenetLabelsFile);
                break;
            case "inceptionv3":
                config = new ModelConfig("inceptionv3", 299,
                        128.0, 128.0, 128.0, 128, "Mul:0", "softmax:0",
                        inceptionv3ModelFile, inceptionLabelsFile);
                // Only the inceptionv3 case sets valFile.
                valFile = "val_dlc.txt";
                break;
            default:
                // An unrecognized name assigns no config here.
                break;
        }
    }

    @Override
    public void readImage(String image) {
        try (FileInputStream stream = new FileInputStream(image)) {
            Bitmap decodedBitmap = BitmapFactory.decodeStream(stream);
            // The image is stretched to a square of inputSize pixels, ignoring aspect ratio, so
            // its pixel count matches the pixels array.
            Bitmap bitmap = Bitmap.createScaledBitmap(decodedBitmap, config.inputSize, config.inputSize, true);

            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            int index = 0;
            for (int j = 0; j < bitmap.getHeight(); j++) {
                for (int i = 0; i < bitmap.getWidth(); i++) {
                    int pixel = pixels[j * bitmap.getWidth() + i];
                    // Android packs pixels as ARGB, so the low byte is blue, then green, then red.
                    // For 0xFF102030 with vgg16, blue is 48 and becomes 48-103.939 = -55.939.
                    float meanSubtracted0 = (pixel & 0XFF) - (float) config.meanB;
                    float normalized0 = meanSubtracted0 / config.scale;
                    float meanSubtracted1 = ((pixel >> 8) & 0XFF) - (float) config.meanG;
                    float normalized1 = meanSubtracted1 / config.scale;
                    float meanSubtracted2 = ((pixel >> 16) & 0XFF) - (float) config.meanR;
                    float normalized2 = meanSubtracted2 / config.scale;

                    // Channels are interleaved per pixel: RGB order for inceptionv3, BGR for the
                    // other models.
                    if (TextUtils.equals(config.name, "inceptionv3")) {
                        inputBuffer[index++] = normalized2;
                        inputBuffer[index++] = normalized1;
                        inputBuffer[index++] = normalized0;
                    } else {
                        inputBuffer[index++] = normalized0;
                        inputBuffer[index++] = normalized1;
                        inputBuffer[index++] = normalized2;
                    }
                }
            }

            // The buffer is bound to the config's input layer name for the next snpeExecute.
            snpeLoadInput(config.inputName, inputBuffer);

            bitmap.recycle();
            decodedBitmap.recycle();
        } catch (IOException e) {
            Logger.log("QualImageClassifier", e);
        }
    }

    @Override
    public void loadModel() {
        // Try loading the model up to 5 times, pausing after each failure
        int retry = 5;
        // If all five attempts fail, the method still returns normally and goes on to allocate the
        // buffers.
        while (retry-- > 0) {
            try {
                prepareModelData();
                String result = snpeLoadModel(config.modelFile);

                Logger.log("QualImageClassifier", "load model " + config.name + ", " + result);
                break;
            } catch (Throwable t) {
                Logger.log("QualImageClassifier", t.getMessage(), t);

                // Each failure triggers a GC and a 3-second pause; an interrupt is only printed
                // and the loop continues.
                System.gc();
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // For 224 this is 50176 ints and 150528 floats; for 299 it is 89401 ints and 268203
        // floats.
        pixels = new int[config.inputSize * config.inputSize];
        inputBuffer = new float[config.inputSize * config.inputSize * 3];
    }

    @Override
    public String runModel() {
        StringBuilder sb = new StringBuilder();
        float[] outputValues = snpeExecute(config.outputName);

        int k = 5;
        // Each Pair's first element is a label index into labels.
        for (Pair label : topResults(k, outputValues)) {
            sb.append(labels.get((Integer) label.first)).append("\n");
        }
        return sb.toString();
    }

    @Override
    public void unloadModel() {
        // The native release returns a status string that is only logged.
        String result = snpeRelease();
        Logger.log("QualImageClassifier", "unload model " + config.name + ", " + result);
    }

    private native String snpeLoadModel(String modelDlcFile);

    private native static int snpeRuntimeAvailable(String nativeLibraryPath);

    private native String snpeLoadInput(String inputName, float[] values);

    private native float[] snpeExecute(String outputName);

    private native String snpeRelease();
}
