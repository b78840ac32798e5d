/*
 * Stand-in for the P2P library's start-up call: a P2P SDK version opens sessions only after it has been
 * initialised (VelreViaP2P answers -1 before that).
 */
package com.velrevia.sdk;

public class VelreViaSDK {
    private static final boolean[] initialised = new boolean[2];

    public static synchronized int initsdkVersion(Object context, int version) {
        initialised[version == 0 ? 0 : 1] = true;
        return 0;
    }

    static synchronized boolean isInitialised(int version) {
        return initialised[version == 0 ? 0 : 1];
    }
}
