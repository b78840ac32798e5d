/*
 * Stand-in for the SDK's native LAN camera search; only its result type is used.
 */
package com.velrevia.tools;

public class HiSearchSDK {
    public static class HiSearchResult {
    }
}
