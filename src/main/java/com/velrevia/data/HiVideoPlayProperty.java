/*
 * Carries the state of one video stream. The constructor used fixes receiveChannel and stores
 * either the stream parameters or the playback start time, and setProperty fills in the size and
 * audio type from the reply. The flags and qos counters are public fields that nothing here
 * changes.
 */
package com.velrevia.data;

import com.velrevia.content.VelreViaDefines;
import com.velrevia.tools.Packet;

/**
 * 监听(通道 2)或回放(通道 3)的播放属性
 * */
public class HiVideoPlayProperty {
    public int streamType;
    public int receiveChannel;
    public VelreViaDefines.HI_P2P_S_VIDEO_PARAM video_param;
    public int width;
    public int height;
    public int audioType;
    public String recordingPath;
    public boolean isRecording = false;
    public boolean isListening = false;
    public VelreViaDefines.STimeDay mPlaybackStartTime = null;
    public boolean isQosSetVideo = false;
    public int qosSaveFrameTime = 0;
    public int qosFrameCountInInterval = 0;
    public int qosRecvBitCount = 0;

    public HiVideoPlayProperty(VelreViaDefines.HI_P2P_S_VIDEO_PARAM param) {
        video_param = param;
        streamType = param.u32Stream;
        receiveChannel = 2;
    }

    public HiVideoPlayProperty(VelreViaDefines.STimeDay startTime) {
        mPlaybackStartTime = startTime;
        receiveChannel = 3;
    }

    /** 4097 应答：宽(4) 高(4) 音频类型(4) */
    public void setProperty(byte[] resp) {
        // Each value is a little-endian int, so resp needs at least 12 bytes; the bytes 80 02 00
        // 00 at offset 0 give a width of 640.
        width = Packet.byteArrayToInt_Little(resp, 0);
        height = Packet.byteArrayToInt_Little(resp, 4);
        audioType = Packet.byteArrayToInt_Little(resp, 8);
    }
}
