package com.valvilio.nativeaudio;

public final class R {
    private R() {}
}
