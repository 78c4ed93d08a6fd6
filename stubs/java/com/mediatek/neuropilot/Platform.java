/*
 * Stand-in, not MediaTek code: the NeuroPilot SDK's (below Android R) platform probe, under the SDK's
 * minified names. b() answers the constant b on a MediaTek phone (ro.board.platform or ro.hardware
 * "mt..."), and 0 elsewhere.
 */
package com.mediatek.neuropilot;

import com.mediatek.standin.MediaTekBoard;

public final class Platform {
    /** What b() answers on a phone whose APU NeuroPilot runs on. */
    public static final int b = 1;

    private Platform() {
    }

    public static int b() {
        return MediaTekBoard.detected() ? b : 0;
    }
}
