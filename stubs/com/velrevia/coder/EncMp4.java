/*
 * Stand-in for the SDK's native MP4 writer: hands on to jcodec's MP4 muxer. Video is H.264 in Annex B
 * (type 0 key frame, 1 other frame), audio is 8 kHz 16-bit mono PCM (type 2); times are in ms.
 */
package com.velrevia.coder;

import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class EncMp4 {
    private static final Map<Integer, Writer> writers = new ConcurrentHashMap<Integer, Writer>();
    private static final AtomicInteger nextFd = new AtomicInteger(1);

    private static class Writer {
        SeekableByteChannel channel;
        MP4Muxer muxer;
        MuxerTrack video;
        PCMMP4MuxerTrack audio;
        Packet pending;
        long frameNo;
    }

    /** 0 when the file is made */
    public static int HIEncMp4init(int[] fd, int w, int h, String path, int chip) {
        Writer writer = new Writer();
        try {
            writer.channel = NIOUtils.writableChannel(new File(path));
            writer.muxer = MP4Muxer.createMP4MuxerToChannel(writer.channel);
            writer.video = writer.muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(w, h), ColorSpace.YUV420));
        } catch (Exception e) {
            NIOUtils.closeQuietly(writer.channel);
            return -1;
        }
        fd[0] = nextFd.getAndIncrement();
        writers.put(fd[0], writer);
        return 0;
    }

    public static synchronized int HIEncMp4write(int fd, byte[] data, int len, int type, int pts) {
        Writer writer = writers.get(fd);
        if (writer == null || len <= 0)
            return -1;
        ByteBuffer buf = ByteBuffer.wrap(data.clone(), 0, Math.min(len, data.length));
        try {
            if (type == 2) {
                if (writer.audio == null)
                    writer.audio = writer.muxer.addPCMAudioTrack(AudioFormat.MONO_S16_LE(8000));
                writer.audio.addSamples(buf);
                return 0;
            }
            flush(writer, pts);
            writer.pending = Packet.createPacket(buf, pts, 1000, 40, writer.frameNo++,
                    type == 0 ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized int HIEncMp4deinit(int fd) {
        Writer writer = writers.remove(fd);
        if (writer == null)
            return -1;
        try {
            flush(writer, -1);
            writer.muxer.finish();
            return 0;
        } catch (Exception e) {
            return -1;
        } finally {
            NIOUtils.closeQuietly(writer.channel);
        }
    }

    /** writes the frame that waited for the next one's time, which gives its duration */
    private static void flush(Writer writer, int nextPts) throws Exception {
        Packet p = writer.pending;
        if (p == null)
            return;
        if (nextPts > p.pts)
            p.duration = nextPts - p.pts;
        writer.video.addFrame(p);
        writer.pending = null;
    }
}
