/*
 * Lists five element types, each tied to a fixed integer code, and turns a code back into its
 * constant.
 */
package com.mediatek.neuropilot;

public enum DataType {
    FLOAT32(1),
    INT32(2),
    UINT8(3),
    INT64(4),
    STRING(5);

    private final int code;
    /**
     * Cached once because values() returns a new array copy on every call.
     */
    private static final DataType[] ALL_VALUES = values();

    DataType(int code){
        this.code = code;
    }

    static DataType fromCode(int code) {
        for (DataType t : ALL_VALUES) {
            if (t.code == code) {
                return t;
            }
        }
        throw new IllegalArgumentException("DataType error: DataType " + code + " is not recognized in Java (version " +
                                               TensorFlowLite.runtimeVersion() + ")");
    }
}
