/*
 * Parses a frame header and copies the payload into an array of exactly the payload size; the
 * getters expose the header fields.
 */
package com.velrevia.data;

import com.velrevia.content.VelreViaDefines;

/**
 * 一帧音视频数据：帧头 + 数据
 * */
public class FrameData {
    public VelreViaDefines.HI_P2P_S_AVFrame head;
    public byte[] frmData;

    /** buf = 16 字节帧头 + 数据 */
    public FrameData(byte[] buf, int len) {
        this(new VelreViaDefines.HI_P2P_S_AVFrame(), buf, 16, len);
    }

    public FrameData(VelreViaDefines.HI_P2P_S_AVFrame head, byte[] data, int len) {
        this.head = head;
        frmData = new byte[len];
        // No header parsing happens here: head is used as given, and len bytes are copied from the
        // start of data.
        System.arraycopy(data, 0, frmData, 0, len);
    }

    protected FrameData(VelreViaDefines.HI_P2P_S_AVFrame head, byte[] buf, int headLen, int len) {
        head.setData(buf);
        this.head = head;
        // The payload length is the header's length capped by the bytes present. With len 1016, a
        // header length of 1000 gives 1000, and a header length of 2000 gives 1016 - 16 = 1000; a
        // len below 16 gives 0.
        int size = Math.max(0, Math.min(head.u32AVFrameLen, len - headLen));
        frmData = new byte[size];
        System.arraycopy(buf, headLen, frmData, 0, size);
    }

    public int getFrameFlag() {
        return head.u32AVFrameFlag;
    }

    /** 回放的开始/结束标记帧没有数据，返回标记本身 */
    public int getFrmSize() {
        // Flags from 1174405120 to 1174405122 return the flag value instead of a length, so
        // callers can test for those markers.
        if (head.u32AVFrameFlag >= 1174405120 && head.u32AVFrameFlag <= 1174405122)
            return head.u32AVFrameFlag;
        return frmData.length;
    }

    public int getTimeStamp() {
        return head.u32AVFramePTS;
    }

    public boolean isIFrame() {
        return head.u32AVFrameFlag == 1180063816 && head.u32VFrameType == 1;
    }
}
