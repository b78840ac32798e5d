/*
 * Stand-in for the SDK's native H.264 decoder: hands on to jcodec's decoder and gives the picture as YUV420
 * planar (Y, then U, then V).
 */
package com.velrevia.coder;

import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class H264Decoder {
    private static final Map<Integer, org.jcodec.codecs.h264.H264Decoder> decoders = new ConcurrentHashMap<Integer, org.jcodec.codecs.h264.H264Decoder>();
    private static final AtomicInteger nextHandle = new AtomicInteger(1);

    public static int HIH264Dec_init(int[] handle) {
        handle[0] = nextHandle.getAndIncrement();
        decoders.put(handle[0], new org.jcodec.codecs.h264.H264Decoder());
        return 0;
    }

    /** 0 when yuv420 holds the decoded w x h picture */
    public static int HIH264Dec_decoder(int handle, byte[] data, int len, int w, int h, byte[] yuv420) {
        org.jcodec.codecs.h264.H264Decoder decoder = decoders.get(handle);
        if (decoder == null || len <= 0 || len > data.length || yuv420 == null || yuv420.length < w * h * 3 / 2)
            return -1;
        int aw = (w + 15) & ~15, ah = (h + 15) & ~15;
        try {
            Picture pic = decoder.decodeFrame(ByteBuffer.wrap(data, 0, len), new byte[][]{new byte[aw * ah], new byte[aw * ah / 4], new byte[aw * ah / 4]});
            if (pic == null || pic.getPlaneWidth(0) < w || pic.getPlaneHeight(0) < h)
                return -1;
            int pos = 0;
            for (int plane = 0; plane < 3; plane++) {
                int pw = plane == 0 ? w : w / 2, ph = plane == 0 ? h : h / 2;
                for (int y = 0; y < ph; y++, pos += pw)
                    for (int x = 0; x < pw; x++)
                        yuv420[pos + x] = (byte) (pic.getPlaneData(plane)[y * pic.getPlaneWidth(plane) + x] + 128);
            }
            return 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static int HIH264Dec_uninit(int handle) {
        decoders.remove(handle);
        return 0;
    }
}
