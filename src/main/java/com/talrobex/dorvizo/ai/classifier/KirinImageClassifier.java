/*
 * Runs image classifiers synchronously through the native library classifier, which NativeLoader
 * prepares before it is loaded. The constructor picks a ModelConfig by model name. loadModel
 * prepares the data, passes the input size, means and scale to native code, and starts the model;
 * runModel returns the native result string. The public loaded flag records whether a model is
 * running, and KirinImageAsyncClassifier also drives it.
 */
package com.talrobex.dorvizo.ai.classifier;

import com.talrobex.dorvizo.ai.model.ModelConfig;
import reflectutil.Logger;

public class KirinImageClassifier extends ImageClassifier {

    static final String labelsPath = assetPath("kirin/imagenet_slim_labels.txt");
    static final String labels1001Path = assetPath("kirin/imagenet_slim_labels_1001.txt");
    static final String resnet34Path = assetPath("kirin/resnet34.cambricon");
    static final String inceptionv3Path = assetPath("kirin/inceptionv3.cambricon");
    static final String vgg16Path = assetPath("kirin/vgg16.cambricon");

    /**
     * Shared with KirinImageAsyncClassifier, which sets and clears it from its callbacks. Load and
     * unload in both classes check it first.
     */
    public boolean loaded = false;

    static {
        NativeLoader.prepare();
        System.loadLibrary("classifier");
    }

    /**
     * inceptionv3 uses 128 for all three means and for the scale. resnet34 and vgg16 share
     * per-channel means with a scale of 1. Each model has its own asset path, and inceptionv3 has
     * its own label file. Other names leave config as the parent class leaves it.
     */
    KirinImageClassifier(String modelName) {
        Logger.log("KirinImageClassifier", "KirinImageClassifier init model = " + modelName);
        switch (modelName) {
            case "inceptionv3":
                this.config = new ModelConfig(
                        "inceptionv3",
                        299,
                        128,
                        128,
                        128,
                        128,
                        "",
                        "",
                        inceptionv3Path,
                        labels1001Path);
                break;
            case "resnet34":
                this.config = new ModelConfig(
                        "resnet34",
                        224,
                        103.939,
                        116.779,
                        123.68,
                        1,
                        "",
                        "",
                        resnet34Path,
                        labelsPath);
                break;
            case "vgg16":
                this.config = new ModelConfig(
                        "vgg16",
                        224,
                        103.939,
                        116.779,
                        123.68,
                        1,
                        "",
                        "",
                        vgg16Path,
                        labelsPath);
                break;
        }
    }

    @Override
    public void readImage(String fileName) {
        readImgNative(fileName);
    }

    @Override
    public void loadModel() {
        Logger.log("KirinImageClassifier", "KirinImageClassifier load model: " + this.config.name);
        // When the model is already loaded, the native steps are skipped and loaded stays true. A
        // start that does not return 2 returns early and leaves loaded false, so a later call
        // tries again.
        if (!this.loaded) {
            prepareModelData();
            initModelParaNative(this.config.name, this.config.inputSize, (float)this.config.meanR, (float)this.config.meanG, (float)this.config.meanB, this.config.scale);
            int status = startModelnative(this.config.name, this.config.modelFile, this.config.labelFile);
            // status 2 means the model is loaded
            if (status != 2) {
                Logger.log("KirinImageClassifier", "KirinImageClassifier load model fail status = " + status);
                return;
            }
        }
        this.loaded = true;
    }

    @Override
    public String runModel() {
        return runModelnative();
    }

    @Override
    public void unloadModel() {
        if (this.loaded) {
            Logger.log("KirinImageClassifier", "------stop model");
            int status = stopModelnative();
            // status 4 means the model is unloaded
            if (status != 4) {
                Logger.log("KirinImageClassifier", "KirinImageClassifier unload model fail!");
            } else {
                loaded = false;
            }
        } else {
            Logger.log("KirinImageClassifier", "KirinImageClassifier model not loaded!");
        }
    }

    private native int readImgNative(String fileName);

    private native int startModelnative(String modelName, String defModelPath, String defSynsetPath);

    private native int stopModelnative();

    private native int initModelParaNative(String modelName, int tensorSize, float stdR, float stdG, float stdB, float scale);

    private native String runModelnative();


}
