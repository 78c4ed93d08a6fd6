package com.talrobex.dorvizo.ai.classifier;

import reflectutil.Logger;

/**
 * Loads the Huawei HiAI client library that libclassifier links against, before libclassifier
 * itself is loaded. Devices without it (and the host's stand-in libclassifier, which needs
 * nothing) go on without it.
 */
final class NativeLoader {

    private NativeLoader() {
    }

    static void prepare() {
        try {
            System.loadLibrary("hiai");
        } catch (Throwable t) {
            Logger.log("NativeLoader", "no libhiai: " + t.getMessage());
        }
    }
}
