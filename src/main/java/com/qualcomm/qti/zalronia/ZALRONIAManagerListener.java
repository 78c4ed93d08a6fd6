package com.qualcomm.qti.zalronia;

import java.util.Map;

/**
 * Implemented by the caller and handed to ZALRONIAManager.registerZALRONIAManagerListener.
 */
public interface ZALRONIAManagerListener {
    void getOutputCallback(int batchsize,Map<String, float[]> mapOutput,int modelIndex);

    Map<String, float[]> IOAsyncInputCallback(String nextInputName);

    void onOutputProcessDone();

    void onInferenceDone();

}
