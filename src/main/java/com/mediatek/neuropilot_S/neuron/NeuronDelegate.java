/*
 * Wraps a native Neuron delegate. Options collects the settings, and the constructor passes each
 * of its fields to the native createDelegate and keeps the handle it returns. getNativeHandle
 * exposes that handle and close frees it once. Boxed options that were never set are replaced
 * before the native call, and the handle is zero before creation and after close.
 */
package com.mediatek.neuropilot_S.neuron;

import com.mediatek.neuropilot_S.Delegate;
import com.mediatek.neuropilot_S.TensorFlowLite;

/**
 * {@link Delegate} for Neuron inference.
 *
 * @see NeuronDelegate.Options
 */
public class NeuronDelegate implements Delegate, AutoCloseable {
    /**
     * Only cacheDir and the fallback flag have setters here; every other field reaches the native
     * side with the default written below.
     */
    public static final class Options {
        private int version = 1;

        private String modelPath = null;
        private String cacheDir = null;
        private String tempDir = null;

        /**
         * Null means not set: the constructor sends a null thread count as -1 and a null fallback
         * flag as false.
         */
        private Integer threadCount = null;
        private Boolean fallbackEnabled = null;

        private int priority = 100;
        private boolean allowFp16;
        private boolean useNchw;
        private boolean enableCache;

        private int deviceIndex = -1;
        private int memoryLimit;
        private String cachePrefix = null;
        private boolean useNnapi = true;
        private boolean verbose;

        public Options setCacheDir(String cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        public Options setFallback(boolean fallbackEnabled) {
            this.fallbackEnabled = fallbackEnabled;
            return this;
        }
    }

    @Override
    public long getNativeHandle() {
        return handle;
    }

    public NeuronDelegate(Options options) {
        TensorFlowLite.init();
        handle = createDelegate(
            options.version,
            options.modelPath,
            options.cacheDir,
            options.tempDir,
            options.threadCount != null ? options.threadCount : -1,
            options.fallbackEnabled != null ? options.fallbackEnabled : false,
            options.priority,
            options.allowFp16,
            options.useNchw,
            options.enableCache,
            options.deviceIndex,
            options.memoryLimit,
            options.cachePrefix,
            options.useNnapi,
            options.verbose);
    }

    @Override
    public void close() {
        // Zeroing the handle makes a second close do nothing and makes getNativeHandle return 0
        // afterwards.
        if (handle != 0) {
            deleteDelegate(handle);
            handle = 0;
        }
    }

    private static native long createDelegate(int version, String modelPath, String cacheDir,
            String tempDir, int threadCount, boolean fallbackEnabled, int priority,
            boolean allowFp16, boolean useNchw, boolean enableCache, int deviceIndex,
            int memoryLimit, String cachePrefix, boolean useNnapi, boolean verbose);

    private static native void deleteDelegate(long handle);

    private long handle = 0;
}
