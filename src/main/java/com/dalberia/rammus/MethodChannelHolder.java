/*
 * Keeps one Flutter MethodChannel reachable through the INSTANCE singleton. The channel is a
 * static field, so getChannel returns null until setChannel is called, and each setChannel call
 * replaces the previous channel.
 */
package com.dalberia.rammus;

import io.flutter.plugin.common.MethodChannel;

public final class MethodChannelHolder {

    private static MethodChannel channel;
    public static final MethodChannelHolder INSTANCE = new MethodChannelHolder();

    private MethodChannelHolder() {
    }

    public final MethodChannel getChannel() {
        return channel;
    }

    public final void setChannel(MethodChannel channel) {
        MethodChannelHolder.channel = channel;
    }
}
