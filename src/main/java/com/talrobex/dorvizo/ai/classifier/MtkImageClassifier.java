/*
 * Runs image classifiers through the mtk_nn native library and addresses each loaded model by a
 * group id. The constructor picks a ModelConfig and sizes a pixel array and a direct input buffer
 * for the model's square input. readImage decodes and scales an image into that buffer. runModel
 * sends the buffer for inference and turns the returned bytes into the best labels. loadModel,
 * runModel and unloadModel all pass the current groupId, so setGroupId has to come before
 * loadModel for one id to be used throughout.
 */
package com.talrobex.dorvizo.ai.classifier;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Pair;

import com.talrobex.dorvizo.ai.model.ModelConfig;
import reflectutil.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class MtkImageClassifier extends ImageClassifier {

    private static final String TAG = "MtkImageClassifier";

    public static final String resnet34Path = assetPath("mtk/resnet34.lite");
    public static final String inceptionv3Path = assetPath("mtk/inceptionv3.lite");
    public static final String vgg16Path = assetPath("mtk/vgg16.lite");
    public static final String labelsPath = assetPath("mtk/imagenet_slim_labels.txt");
    static final String labels1001Path = assetPath("mtk/imagenet_slim_labels_1001.txt");

    static {
        System.loadLibrary("mtk_nn");
    }

    int groupId = -1;

    String modelName;

    int[] pixels;

    ByteBuffer inputBuffer;


    public MtkImageClassifier(String modelName) {
        switch (modelName) {
            case "inceptionv3":
                this.config = new ModelConfig(
                        "inceptionv3",
                        299,
                        0, 0, 0,
                        255,
                        "input",
                        "InceptionV3/Predictions/Reshape_1",
                        inceptionv3Path,
                        labels1001Path);
                break;
            case "resnet34":
                this.config = new ModelConfig(
                        "resnet34",
                        224,
                        103.939, 116.779, 123.68,
                        1,
                        "Placeholder",
                        "loss",
                        resnet34Path,
                        labelsPath);
                break;
            case "vgg16":
                this.config = new ModelConfig(
                        "vgg16",
                        224,
                        103.939, 116.779, 123.68,
                        1,
                        "Placeholder",
                        "data",
                        vgg16Path,
                        labelsPath);
                break;

        }
        this.modelName = modelName;
        // The buffers are sized from config, which only the three names above set. The buffer
        // holds three bytes per pixel: 224 by 224 gives 150528 bytes and 299 by 299 gives 268203.
        pixels = new int[config.inputSize * config.inputSize];
        inputBuffer = ByteBuffer.allocateDirect(config.inputSize * config.inputSize * 3).order(ByteOrder.nativeOrder());
        Logger.logValues(TAG, "init model with " + modelName + " groupId: " + groupId);
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
        Logger.logValues(TAG, "setGroupId: model: " + modelName + " groupId:" + groupId);
    }

    @Override
    public void readImage(String fileName) {
        // The image is scaled to the square input size without keeping its aspect ratio.
        try (FileInputStream stream = new FileInputStream(fileName)) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, config.inputSize, config.inputSize, true);
            // Pixels are read as ARGB ints. The buffer is then rewound, so each call writes from
            // position 0 over the previous image.
            scaledBitmap.getPixels(pixels, 0, scaledBitmap.getWidth(), 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
            ((Buffer) inputBuffer).rewind();
            // inceptionv3 takes RGB input, the other models take BGR
            if (TextUtils.equals(config.name, "inceptionv3")) {
                // Bits 16 to 23 of an ARGB int are red, 8 to 15 green and 0 to 7 blue. Alpha is
                // dropped.
                for (int val : pixels) {
                    inputBuffer.put((byte) (val >> 16 & 0xFF));
                    inputBuffer.put((byte) (val >> 8 & 0xFF));
                    inputBuffer.put((byte) (val & 0xFF));
                }
            } else {
                for (int val : pixels) {
                    inputBuffer.put((byte) (val & 0xFF));
                    inputBuffer.put((byte) (val >> 8 & 0xFF));
                    inputBuffer.put((byte) (val >> 16 & 0xFF));
                }
            }

            scaledBitmap.recycle();
            bitmap.recycle();
        } catch (IOException e) {
            // An IOException is only logged, and runModel then uses whatever the buffer holds.
            Logger.logError(TAG, e);
        }
    }

    @Override
    public void loadModel() {
        // Labels are prepared after the native init. The log reports their count together with the
        // init result and the library version.
        int result = initModel(config.modelFile, groupId);
        String version = getVersion();
        prepareModelData();
        Logger.log(TAG, "load model : " + modelName + " file:" + config.modelFile + " groupId:" + groupId + " version:" + version + " result:" + result + " labels:" + labels.size());
    }

    @Override
    public String runModel() {
        byte[] result = inferenceImage(inputBuffer, groupId);
        String s;
        // A null result or one with fewer than five bytes gives the string failed instead of
        // labels.
        if (result != null && result.length >= 5) {
            float[] scores = new float[result.length];
            for (int i = 0; i < result.length; i++) {
                // Masking with 0xFF reads each byte as unsigned, so a byte of -1 becomes a score
                // of 255.
                scores[i] = result[i] & 0xFF;
            }
            StringBuilder sb = new StringBuilder();
            // topResults yields pairs whose first element is an index into labels. Each label it
            // yields goes on its own line.
            for (Pair item : topResults(5, scores)) {
                sb.append(labels.get((Integer) item.first)).append("\n");
            }
            Logger.logValues(TAG, "runModel : " + sb.toString().replaceAll("\n+", ""));
            s = sb.toString();
        } else {
            Logger.logValues(TAG, "run model failed : " + Arrays.toString(result));
            s = "failed";
        }
        return s;
    }

    @Override
    public void unloadModel() {
        Logger.logValues(TAG, "before unloadModel: " + modelName + " groupId:" + groupId);
        releaseModel(groupId);
        Logger.logValues(TAG, "after unloadModel : " + modelName + " groupId: " + groupId);
    }

    public native static String getVersion();

    private native int initModel(String modelPath, int groupId);

    private native byte[] inferenceImage(ByteBuffer bitmap, int groupId);

    private native int releaseModel(int groupId);

}
