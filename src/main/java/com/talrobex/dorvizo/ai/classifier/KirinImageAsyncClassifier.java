/*
 * Runs the Kirin models through a second native library. Each operation is started by a native
 * call and finished by a callback to the ImageClassifierInterface methods this class implements.
 * Callbacks only reach this object when it is the listener given to registerListener. The loaded
 * flag inherited from KirinImageClassifier is set in onLoadModelDone and cleared in
 * onUnloadModelDone, not by loadModel or unloadModel. runModel turns the asynchronous run into a
 * blocking call: it waits on this object's monitor until onRunModelDone stores the labels and
 * calls notifyAll.
 */
package com.talrobex.dorvizo.ai.classifier;

import android.text.TextUtils;

import com.talrobex.dorvizo.ai.model.ModelConfig;
import reflectutil.Logger;

public class KirinImageAsyncClassifier extends KirinImageClassifier implements ImageClassifierInterface {
    static final String kirin980LabelsPath = assetPath("kirin980/imagenet_slim_labels.txt");
    static final String kirin980Labels1001Path = assetPath("kirin980/imagenet_slim_labels_1001.txt");
    static final String kirin980Resnet34Path = assetPath("kirin980/resnet34.cambricon");
    static final String kirin980Inceptionv3Path = assetPath("kirin980/inceptionv3.cambricon");
    static final String kirin980Vgg16Path = assetPath("kirin980/vgg16.cambricon");
    static {
        // Runs after the superclass's static block has loaded its own library, because a
        // superclass is initialized before its subclass.
        System.loadLibrary("classifier2");
    }
    private boolean is980;
    private byte[] modelBytes;

    /**
     * super sets config from the model name. When is980 is set, that config is replaced by one
     * with the kirin980 asset paths, zero means and a scale of 1. Names other than the three keep
     * the superclass's config, and every name keeps it when is980 is false.
     */
    KirinImageAsyncClassifier(String modelName, boolean is980){
        super(modelName);
        this.is980 = is980;
        Logger.log("KirinImageAsync", "KirinImageAsyncClassifier init model = " + modelName + " is980:" + is980);
        if (is980) {
            switch (modelName) {
                case "resnet34":
                    this.config = new ModelConfig(
                            "resnet34",
                            224,
                            0,
                            0,
                            0,
                            1,
                            "",
                            "",
                            kirin980Resnet34Path,
                            kirin980LabelsPath);
                    break;
                case "inceptionv3":
                    this.config = new ModelConfig(
                            "inceptionv3",
                            299,
                            0,
                            0,
                            0,
                            1,
                            "",
                            "",
                            kirin980Inceptionv3Path,
                            kirin980Labels1001Path);
                    break;
                case "vgg16":
                    this.config = new ModelConfig(
                            "vgg16",
                            224,
                            0,
                            0,
                            0,
                            1,
                            "",
                            "",
                            kirin980Vgg16Path,
                            kirin980LabelsPath);
                    break;
            }
        }
    }

    @Override
    public void prepareModelData() {
        super.prepareModelData();
        // Keeps the label file's text as bytes. loadModel passes them to the native start call
        // together with the model path.
        modelBytes = readFile(this.config.labelFile).getBytes();
    }

    @Override
    public void readImage(String fileName) {
        readImgAsyncNative(fileName, this.config.name);
    }

    @Override
    public void loadModel() {
        Logger.log("KirinImageAsync", "load model: " + this.config.name);
        // prepareModelData runs on every call, loaded or not. The native init and start only run
        // while loaded is false, and loaded stays false until onLoadModelDone arrives.
        prepareModelData();
        if (!this.loaded) {
            initModelParaAsyncNative(this.config.name, this.config.inputSize, (float)this.config.meanR, (float)this.config.meanG, (float)this.config.meanB, this.config.scale);
            startModelFromSdcardAsyncNative(this.config.name, modelBytes, this.config.modelFile);
        }
    }

    /**
     * The labels of one run, set by onRunModelDone.
     */
    private String runResult;

    @Override
    public synchronized String runModel() {
        // The native call only starts the run; the labels arrive through onRunModelDone, on this
        // thread or another one, so they are waited for (at most 10 s, then null).
        runResult = null;
        runModelAsyncNative(this.config.name);
        long deadline = System.currentTimeMillis() + 10000;
        // The loop rechecks the result and the deadline after each wakeup, so an early or
        // unrelated notify just waits again. Math.max keeps the timeout at 1 ms or more, because
        // wait(0) would wait with no limit.
        while (runResult == null && System.currentTimeMillis() < deadline) {
            try {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                // An interrupt ends the wait, and whatever result is set is returned, possibly
                // null.
                break;
            }
        }
        return runResult;
    }

    @Override
    public void unloadModel() {
        // Only a loaded model is stopped, and loaded is cleared later by onUnloadModelDone.
        if (this.loaded) {
            Logger.log("KirinImageAsync", "------stop model");
            stopModelAsyncNative();
        } else {
            Logger.log("KirinImageAsync", "model not loaded!");
        }
    }

    public void registerListener(ImageClassifierInterface listener) {
        Logger.log("KirinImageAsync", "registerListenerJNI");
        registerListenerJNINative(listener, is980);
    }

    @Override
    public void onLoadModelDone(int status) {
        Logger.log("KirinImageAsync", "KirinImageAsyncClassifier onLoadModelDone");
        this.loaded = true;
    }

    /**
     * Holds the monitor, which runModel releases while it waits, so this callback can enter. If
     * the callback arrives on the same thread inside runModelAsyncNative, the lock is reentrant
     * and runModel's loop is skipped.
     */
    @Override
    public synchronized void onRunModelDone(int status, String []result) {
        Logger.log("KirinImageAsync", "KirinImageAsyncClassifier onRunModelDone");
        // A null array still ends the wait, as an empty string. Otherwise the labels are joined
        // one per line with a trailing newline: cat and dog give "cat\ndog\n".
        runResult = result == null ? "" : TextUtils.join("\n", result) + "\n";
        notifyAll();
    }

    @Override
    public void onUnloadModelDone(int status) {
        Logger.log("KirinImageAsync", "KirinImageAsyncClassifier onUnloadModelDone");
        this.loaded = false;
    }

    @Override
    public void onTimeout(int status) {

    }

    @Override
    public void onError(int status, int event_data) {

    }

    @Override
    public void onServiceDied() {

    }

    private native void registerListenerJNINative(ImageClassifierInterface listener, boolean is980);
    private native void stopModelAsyncNative();
    private native int runModelAsyncNative(String imgName);
    private native void initModelParaAsyncNative(String modelName, int tensorSize, float stdR, float stdG, float stdB, float scale);
    private native void startModelFromSdcardAsyncNative(String modelName, byte []bytes, String modelPath);
    private native boolean readImgAsyncNative(String imgFileName, String modelName);
}
