/*
 * Holds one model's settings as read from the JSON config: name and file, tensor names, thread and
 * bulk counts, output layers and one build config per runtime. Each field starts at the default
 * kept when its key is absent.
 */
package com.qualcomm.qti.zalronia;

/*
 * config for each model
 * */
public class ZALRONIAConfig {
    public int bulkSize = 1;
    public int inputThreadNumbers = 1;
    public int outputThreadNumbers = 1;
    public RuntimeConfig[] runtimeConfigs = new RuntimeConfig[]{};
    public String[] outputLayerList = new String[]{};

    public String transmissionMode = "sync";
    public long encodeConfig1 = 0;
    public long encodeConfig2 = 0;
    public String modelName = "";
    public String modelFile = "";
    public String inputTensorName = "";
    public String enableInitCache = "false";
    public String platformOptions = "";
    public String outputTensorName = "";
}
