/*
 * Static entry point to the zalronia native library, which is loaded when the class is
 * initialized. A caller first runs init with a JSON config path. That parses the models into
 * configsMap and then runs native init. buildFromFile then looks up a model by name and hands its
 * config to the native builder. Most other members are native methods whose work happens in that
 * library; the Java load helpers only shape their input before calling them. All state is static,
 * and the class is never instantiated.
 */
package com.qualcomm.qti.zalronia;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ZALRONIAManager {
    /**
     * Stays null until init parses a config file, and getZALRONIAConfig returns it as is.
     */
    private static Map<String, ZALRONIAConfig> configsMap;
    public final static String LOG_TAG = "zalronia-android";

    // whether the native library has already been initialized
    private static boolean sInitialized = false;

    static {
        // Loading at class initialization makes the native methods below callable before any of
        // them runs; if the library is missing, class initialization throws UnsatisfiedLinkError.
        System.loadLibrary("zalronia-android");
    }

    /**
     * The constructor is private and the class is abstract, so the class is only used through its
     * static members.
     */
    private ZALRONIAManager() {
    }

    /**
     * Resolves a model name through the map built by init and passes its config to the private
     * native overload. It returns false when init has not parsed a file yet or when no model was
     * kept under that name, for example one whose model file did not exist.
     */
    public static boolean buildFromFile(String key) {
        if (configsMap == null) {
            Log.e(LOG_TAG, "Config file should not be empty.");
            return false;
        }
        ZALRONIAConfig config = configsMap.get(key);
        if (config == null) {
            Log.e(LOG_TAG, "Can't find any config through key " + key + ", please check json config");
            return false;
        }

        return buildFromFile(config);
    }

    public static Map<String, ZALRONIAConfig> getZALRONIAConfig() {
        return configsMap;
    }

    /**
     * Synchronized so that parsing and native init run once. Later calls return true without
     * reading the new file or path. On a parse error or a failed native init it returns false
     * and leaves sInitialized false, so init can be called again.
     */
    public static synchronized boolean init(String dlLibPath, String zalroniaExportedConfigFile) {
        if (!sInitialized) {
            // parse the exported config file
            try {
                // A successful parse replaces configsMap even if the native init that follows then
                // fails.
                configsMap = parseJsonFromConfigFile(zalroniaExportedConfigFile);
                for (String key : configsMap.keySet()) {
                    Log.d(LOG_TAG, key);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            // Native init runs only after the parse succeeded, so a config that fails to parse
            // stops before the library is initialized.
            if (!init(dlLibPath)) {
                return false;
            }
            sInitialized = true;
        } else {
            Log.i(LOG_TAG, "ZALRONIA has already been initialized");
        }
        return true;
    }


    /**
     * Sends one float array as the input named by the first entry of getInputTensorNames, which
     * must return at least one name; the map passed on holds only that one entry.
     */
    public static boolean loadBatchData(float[] data, int runtimeIndex, int batchsize) {
        HashMap<String, float[]> name2inputs = new HashMap<>();
        String[] keys = getInputTensorNames();
        name2inputs.put(keys[0], data);
        return loadBatchData(name2inputs, runtimeIndex, batchsize);
    }

    /**
     * Same as the batch form with a batch size of 1; a separate native loadData takes a bare float
     * array instead of a map.
     */
    public static boolean loadData(HashMap<String, float[]> data, int runtimeIndex) {
        return loadBatchData(data, runtimeIndex, 1);
    }

    /**
     * The keys models, modelFile, name, bulkSize and buildConfig are required, and so is each
     * runtime's runtime, userBufferMode, performanceProfile, enableCPUFallback and batch. A
     * missing key throws JSONException and discards the whole parse. Optional keys fall back to
     * the ZALRONIAConfig defaults.
     */
    private static HashMap<String, ZALRONIAConfig> parseJsonFromConfigFile(String jsonFile) throws IOException, JSONException {
        // Keyed by model name, so when two models share a name only the later one is kept.
        HashMap<String, ZALRONIAConfig> zalroniaConfigs = new HashMap<>();
        String json = readFileAsString(jsonFile);
        JSONObject rootObj = new JSONObject(json);
        JSONArray modelArr = rootObj.getJSONArray("models");
        for (int i = 0; i < modelArr.length(); ++i) {
            JSONObject obj = modelArr.getJSONObject(i);
            ZALRONIAConfig config = new ZALRONIAConfig();
            String modelFile = obj.getString("modelFile");
            String name = obj.getString("name");
            config.bulkSize = obj.getInt("bulkSize");
            if (obj.has("inputThreadNumbers")) {
                config.inputThreadNumbers = obj.getInt("inputThreadNumbers");
            }
            if (obj.has("outputThreadNumbers")) {
                config.outputThreadNumbers = obj.getInt("outputThreadNumbers");
            }
            // The JSON key executeMode fills the field named transmissionMode, whose default is
            // sync.
            if (obj.has("executeMode")) {
                config.transmissionMode = obj.getString("executeMode");
            }
            // The two encode values are read only as a pair; if either key is missing, both stay
            // 0.
            if (obj.has("encodeConfig1") && obj.has("encodeConfig2")) {
                config.encodeConfig1 = obj.getLong("encodeConfig1");
                config.encodeConfig2 = obj.getLong("encodeConfig2");
            }
            if (obj.has("inputTensorName")) {
                config.inputTensorName = obj.getString("inputTensorName");
            }
            if (obj.has("enableInitCache")) {
                config.enableInitCache = obj.getString("enableInitCache");
            }
            if (obj.has("outputLayerNames")) {
                JSONArray outputLayerArr = obj.getJSONArray("outputLayerNames");
                // A present outputLayerNames array replaces the default empty array, even when it
                // is itself empty.
                config.outputLayerList = new String[outputLayerArr.length()];
                for (int j = 0; j < outputLayerArr.length(); ++j) {
                    config.outputLayerList[j] = outputLayerArr.getString(j);
                }
            }
            if (obj.has("platformOptions")) {
                config.platformOptions = obj.getString("platformOptions");
            }
            if (obj.has("outputTensorName")) {
                config.outputTensorName = obj.getString("outputTensorName");
            }
            JSONArray buildConfigArr = obj.getJSONArray("buildConfig");
            config.modelName = name;
            config.modelFile = modelFile;

            // parse runtime configs
            config.runtimeConfigs = new RuntimeConfig[buildConfigArr.length()];
            // One RuntimeConfig is built per buildConfig entry, in array order.
            // outputUserBufferMode defaults to an empty string, and runtimeList is not filled
            // here.
            for (int j = 0; j < buildConfigArr.length(); ++j) {
                config.runtimeConfigs[j] = new RuntimeConfig();
                JSONObject buildConfigObj = buildConfigArr.getJSONObject(j);
                String runtime = buildConfigObj.getString("runtime");
                String userBufferMode = buildConfigObj.getString("userBufferMode");
                String outputUserBufferMode = "";
                if (buildConfigObj.has("outputUserBufferMode")) {
                    outputUserBufferMode = buildConfigObj.getString("outputUserBufferMode");
                }
                String performanceProfile = buildConfigObj.getString("performanceProfile");
                String enableCPUFallback = buildConfigObj.getString("enableCPUFallback");
                int batch = buildConfigObj.getInt("batch");
                config.runtimeConfigs[j].batch = batch;
                config.runtimeConfigs[j].userBufferMode = userBufferMode;
                config.runtimeConfigs[j].outputUserBufferMode = outputUserBufferMode;
                config.runtimeConfigs[j].performanceProfile = performanceProfile;
                config.runtimeConfigs[j].runtime = runtime;
                config.runtimeConfigs[j].enableCPUFallback = enableCPUFallback;
            }

            File modelF = new File(modelFile);
            // A relative modelFile names a file next to the config file (the resource zip cannot
            // know the absolute data path on the device).
            if (!modelF.isAbsolute()) {
                // For example, modelFile m.dlc with config /data/app/cfg.json becomes
                // /data/app/m.dlc. A config path with no parent leaves the model path relative to
                // the working directory.
                modelF = new File(new File(jsonFile).getParentFile(), modelFile);
                config.modelFile = modelF.getPath();
            }
            // Models whose file is missing are logged and dropped instead of failing the parse, so
            // buildFromFile later reports them as not found.
            if (modelF.exists()) {
                zalroniaConfigs.put(name, config);
            } else {
                Log.d(LOG_TAG, "model doesn't exists: " + modelF.getAbsolutePath());
            }
        }

        return zalroniaConfigs;
    }

    private static String readFileAsString(String filePath) throws IOException {
        FileInputStream input = new FileInputStream(filePath);
        Reader reader = new InputStreamReader(input);
        StringBuilder b = new StringBuilder();
        // Reads 16 K chars at a time until read reports end of stream; this InputStreamReader
        // decodes with the platform default charset.
        final char[] buf = new char[16 * 1024];
        int n;
        while ((n = reader.read(buf)) > 0) {
            b.append(buf, 0, n);
        }

        reader.close();
        return b.toString();
    }

    public static native void release();

    /**
     * Native map form that the Java loadData and loadBatchData overloads delegate to.
     */
    public static native boolean loadBatchData(Map<String, float[]> data, int runtimeIndex, int batchsize);

    private static native boolean init(String dlLibPath);

    public static native boolean executeInputOutputAsync(List<String> nextInputName, int precInputIdx, int precInputBulk);

    public static native boolean registerZALRONIAManagerListener(ZALRONIAManagerListener listener);

    /**
     * Reached only through buildFromFile(String), after the map lookup succeeds.
     */
    private static native boolean buildFromFile(ZALRONIAConfig config);

    public static native String[] getOutputTensorNames();

    public static native boolean loadData(float[] data, int runtimeIndex);

    public static native boolean executeOutputAsync();

    public static native String[] getInputTensorNames();

    public static native Map<String, float[]> getOutputSync(int batchsize);

    public static native boolean executeSync();

    public static native int[] getInputDimensions();

    public static native int[] getInputDimensions(String inputName);

    public static native int[] getOutputDimensions(String outputName);

    public static native double[] getTime();

    public static native String getSnpeVersion();
}
