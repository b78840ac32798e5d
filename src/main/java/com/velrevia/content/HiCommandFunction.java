/*
 * Holds the set of command codes a device reports. setCmdfunction replaces the whole set, so
 * getCmdFunction is true only for codes in the latest report, and false for every code before any
 * report.
 */
package com.velrevia.content;

import java.util.HashSet;
import java.util.Set;

/**
 * 设备支持的指令（登录后 61445 的应答）
 * */
public class HiCommandFunction {
    private final Set<Integer> mFunctions = new HashSet<Integer>();

    public synchronized boolean getCmdFunction(int cmd) {
        return mFunctions.contains(cmd);
    }

    public synchronized void setCmdfunction(VelreViaDefines.HI_P2P_FUNCTION func) {
        mFunctions.clear();
        for (int cmd : func.s32Function)
            mFunctions.add(cmd);
    }
}
