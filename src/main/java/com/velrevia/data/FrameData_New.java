/*
 * Passes an HI_P2P_S_AVFrame_New, so the base constructor's setData call also reads the start-end
 * flag, and a 20-byte header is skipped.
 */
package com.velrevia.data;

import com.velrevia.content.VelreViaDefines;

/**
 * 新回放流的一帧：20 字节帧头（多 u32AVStartEndFlag）+ 数据
 * */
public class FrameData_New extends FrameData {
    public VelreViaDefines.HI_P2P_S_AVFrame_New head;

    public FrameData_New(byte[] buf, int len) {
        super(new VelreViaDefines.HI_P2P_S_AVFrame_New(), buf, 20, len);
        // This field hides the base head, and after this cast both refer to the same object.
        head = (VelreViaDefines.HI_P2P_S_AVFrame_New) super.head;
    }
}
