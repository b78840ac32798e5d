/*
 * Holds the device-information structure once it has been set and answers two questions from it.
 * Before setDeviceInfo is called, getChipVersion returns -1 and isLimitMaxBitRate returns false.
 */
package com.velrevia.data;

import com.velrevia.content.VelreViaDefines;

/**
 * 登录后查询到的设备信息（16663 的应答）
 * */
public class HiDeviceInfo {
    private VelreViaDefines.HI_P2P_GET_DEV_INFO_EXT mDeviceInfo = null;

    public void setDeviceInfo(VelreViaDefines.HI_P2P_GET_DEV_INFO_EXT info) {
        mDeviceInfo = info;
    }

    public VelreViaDefines.HI_P2P_GET_DEV_INFO_EXT getDeviceInfo() {
        return mDeviceInfo;
    }

    public int getChipVersion() {
        return mDeviceInfo == null ? -1 : mDeviceInfo.u32ChipVersion;
    }

    public boolean isLimitMaxBitRate() {
        return mDeviceInfo != null && mDeviceInfo.u32LimitMaxBitRate == 1;
    }
}
