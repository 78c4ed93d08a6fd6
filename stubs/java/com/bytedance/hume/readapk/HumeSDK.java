// Stand-in for ByteDance's HumeSDK (the channel SDK that reads the channel written into the APK by
// ByteDance's ad platform), which is not served; written for this project, not the SDK's code.
// This build's APK carries no such channel, so the answer is always "" (no channel).
package com.bytedance.hume.readapk;

import android.content.Context;

public final class HumeSDK {
    private HumeSDK() {
    }

    public static String getChannel(Context context) {
        return "";
    }
}
