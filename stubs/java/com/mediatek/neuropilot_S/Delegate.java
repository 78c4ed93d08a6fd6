/*
 * Stand-in, not MediaTek code: the neuropilot_S SDK's delegate interface (what NeuronDelegate and
 * NnApiDelegate implement).
 */
package com.mediatek.neuropilot_S;

public interface Delegate {
    long getNativeHandle();
}
