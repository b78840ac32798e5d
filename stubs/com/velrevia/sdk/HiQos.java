/*
 * Stand-in for the SDK's native QoS rules. Every 2 s the live view measures how much stream time and how
 * many frames arrived: HiGetValue gives the tolerated and the largest deviation of that time from 2000 ms
 * and the frame count; HiReduce lowers bit rate and frame rate toward what arrived; HiImprove raises them
 * again step by step, within what the picture height, the chip, the connection and the camera's limit allow.
 * The parameters are the 28-byte HI_P2P_S_VIDEO_PARAM.
 */
package com.velrevia.sdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HiQos {
    static final int MIN_FRAME = 5, MIN_BITRATE = 64;

    public static int HiGetValue(int interval, int count, int frame, int[] out) {
        out[0] = 2 * 1000 / Math.max(frame, 1);
        out[1] = 500;
        out[2] = count;
        return 0;
    }

    public static int HiImprove(byte[] src, int mode, int height, int chip, int limit, byte[] dest) {
        ByteBuffer p = ByteBuffer.wrap(src).order(ByteOrder.LITTLE_ENDIAN);
        int maxFrame = chip == 1 ? 25 : 30;
        int maxBitRate = (height <= 360 ? 512 : height <= 720 ? 2048 : 4096) / (limit == 1 || mode == 1 ? 2 : 1);
        int frame = Math.min(p.getInt(12) + 5, maxFrame);
        int bitRate = Math.min(p.getInt(16) * 5 / 4, maxBitRate);
        return write(p, frame, bitRate, dest);
    }

    public static int HiReduce(byte[] src, int bitCount, int measuredFrame, int height, int chip, byte[] dest) {
        ByteBuffer p = ByteBuffer.wrap(src).order(ByteOrder.LITTLE_ENDIAN);
        int frame = Math.max(MIN_FRAME, Math.min(p.getInt(12) - 5, measuredFrame));
        int bitRate = Math.max(MIN_BITRATE, Math.min(p.getInt(16) * 3 / 4, bitCount * 8 / 1024));
        return write(p, frame, bitRate, dest);
    }

    private static int write(ByteBuffer src, int frame, int bitRate, byte[] dest) {
        ByteBuffer d = ByteBuffer.wrap(dest).order(ByteOrder.LITTLE_ENDIAN);
        d.put(src.array(), 0, 28);
        d.putInt(12, frame).putInt(16, bitRate).putInt(24, frame * 2);
        return 0;
    }
}
