package com.talrobex.dorvizo.ai.model.bean;

/**
 * One HiAI offline model: the caller fills where the model is (modelSaveDir + offlineModel), its
 * name and whether AIPP runs; HiaiBridge.loadModelSync / loadModelSyncEvrerex fill the rest from
 * the loaded model (first input's and first output's N, C, H, W, the number of inputs and outputs,
 * the model's version and framework).
 */
public class ModelInfo {
    private String modelSaveDir = "";
    private boolean useAIPP;
    private String offlineModel = "";
    private String offlineModelName = "";
    private int input_N;
    private int input_C;
    private int input_H;
    private int input_W;
    private int input_Number;
    private int output_N;
    private int output_C;
    private int output_H;
    private int output_W;
    private int output_Number;
    private String offlineModelVersion = "";
    private String framework = "";

    public String getModelSaveDir() {
        return modelSaveDir;
    }

    public void setModelSaveDir(String modelSaveDir) {
        this.modelSaveDir = modelSaveDir;
    }

    public boolean isUseAIPP() {
        return useAIPP;
    }

    public void setUseAIPP(boolean useAIPP) {
        this.useAIPP = useAIPP;
    }

    public String getOfflineModel() {
        return offlineModel;
    }

    public void setOfflineModel(String offlineModel) {
        this.offlineModel = offlineModel;
    }

    public String getOfflineModelName() {
        return offlineModelName;
    }

    public void setOfflineModelName(String offlineModelName) {
        this.offlineModelName = offlineModelName;
    }

    public int getInput_N() {
        return input_N;
    }

    public int getInput_C() {
        return input_C;
    }

    public int getInput_H() {
        return input_H;
    }

    public int getInput_W() {
        return input_W;
    }

    public int getInput_Number() {
        return input_Number;
    }

    public int getOutput_N() {
        return output_N;
    }

    public int getOutput_C() {
        return output_C;
    }

    public int getOutput_H() {
        return output_H;
    }

    public int getOutput_W() {
        return output_W;
    }

    public int getOutput_Number() {
        return output_Number;
    }

    public String getOfflineModelVersion() {
        return offlineModelVersion;
    }

    public String getFramework() {
        return framework;
    }
}
