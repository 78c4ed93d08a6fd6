/*
 * Supplies a native handle that the interpreter wrapper applies through applyDelegate.
 */
package com.mediatek.neuropilot;

public interface Delegate {
    public abstract long getNativeHandle();
}
