/*
 * Stand-in, not MediaTek code: how the NeuroPilot stand-in's Platform classes tell a MediaTek phone.
 * A phone is MediaTek when its ro.board.platform or ro.hardware names a MediaTek chip ("mt6893", ...).
 */
package com.mediatek.standin;

import java.util.Locale;

public final class MediaTekBoard {
    private MediaTekBoard() {
    }

    public static boolean detected() {
        return isMediaTekName(property("ro.board.platform")) || isMediaTekName(property("ro.hardware"));
    }

    private static boolean isMediaTekName(String value) {
        return value.trim().toLowerCase(Locale.ROOT).startsWith("mt");
    }

    private static String property(String key) {
        String value = android.os.SystemProperties.get(key);
        return value == null ? "" : value;
    }
}
