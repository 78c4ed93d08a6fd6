package com.talrobex.dorvizo.ai.model;

/**
 * One classifier model: its input size, the per-channel means subtracted from the pixels, the
 * scale they are divided by, the input and output node names and the model and label files.
 */
public class ModelConfig {
    public final String name;
    public final int inputSize;
    public final double meanR;
    public final double meanG;
    public final double meanB;
    public final float scale;
    public final String inputName;
    public final String outputName;
    public final String modelFile;
    public final String labelFile;

    public ModelConfig(String name, int inputSize, double meanR, double meanG, double meanB, float scale,
                       String inputName, String outputName, String modelFile, String labelFile) {
        this.name = name;
        this.inputSize = inputSize;
        this.meanR = meanR;
        this.meanG = meanG;
        this.meanB = meanB;
        this.scale = scale;
        this.inputName = inputName;
        this.outputName = outputName;
        this.modelFile = modelFile;
        this.labelFile = labelFile;
    }
}
