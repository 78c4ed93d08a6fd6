/*
 * Wraps a native NNAPI delegate. The constructor turns an Options object into the arguments of the
 * native createDelegate and stores the returned handle; getNativeHandle returns it and close frees
 * it once. The no-argument constructor uses default Options, which have no setters here.
 */
package com.mediatek.neuropilot_S.nnapi;

import com.mediatek.neuropilot_S.Delegate;
import com.mediatek.neuropilot_S.TensorFlowLite;

public class NnApiDelegate implements Delegate, AutoCloseable {
    public static final class Options {
        private int deviceIndex = -1;

        private String acceleratorName = null;
        private String cacheDir = null;
        private String tempDir = null;

        /**
         * A null maxThreads is sent as -1 and a null useNchw as false.
         */
        private Integer maxThreads = null;
        private Boolean allowFp16 = true;
        private Boolean useNchw = null;

        private int maxPartitions = 100;
        private long memoryLimit;
        private long bufferLimit;
        private long cacheLimit;
    }

    @Override
    public long getNativeHandle() {
        return handle;
    }

    public NnApiDelegate(Options options) {
        TensorFlowLite.init();
        handle = createDelegate(
            options.deviceIndex,
            options.acceleratorName,
            options.cacheDir,
            options.tempDir,
            options.maxThreads != null ? options.maxThreads : -1,
            options.allowFp16 != null,
            options.allowFp16 == null || !options.allowFp16,
            options.useNchw != null ? options.useNchw : false,
            options.maxPartitions,
            options.memoryLimit,
            options.bufferLimit,
            options.cacheLimit);
    }

    /**
     * Builds with default Options: device index -1, up to 100 partitions, and memory, buffer and
     * cache limits of 0.
     */
    public NnApiDelegate() {
        this(new Options());
    }

    @Override
    public void close() {
        // Resetting the handle to 0 keeps a repeated close from freeing it twice.
        if (handle != 0) {
            deleteDelegate(handle);
            handle = 0;
        }
    }

    private static native long createDelegate(int deviceIndex, String acceleratorName,
            String cacheDir, String tempDir, int maxThreads, boolean allowFp16, boolean noUseNnapi,
            boolean useNchw, int maxPartitions, long memoryLimit, long bufferLimit, long cacheLimit);

    private static native void deleteDelegate(long handle);

    private long handle = 0;
}
