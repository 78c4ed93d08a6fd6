package com.qualcomm.qti.zalronia;

//configs for each graph reference to each runtime
public class RuntimeConfig {
    public String runtime;
    public String userBufferMode;
    public String outputUserBufferMode;
    public String performanceProfile;
    public int batch;
    public String enableCPUFallback;
    /**
     * The JSON parser never sets this, so it stays null.
     */
    public String[] runtimeList;
}
