package com.qualcomm.qti.zalronia;

public final class R {
    private R() {
    }
}
