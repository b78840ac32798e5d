/*
 * Part of the stand-in camera: the media files it streams and holds as its recording, named by the system
 * properties velrevia.video (H.264 Annex B) and velrevia.audio (a WAV file, read as 8 kHz 16-bit mono).
 */
package com.velrevia.sdk;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

class StandInMedia {
    static final byte[] START_CODE = {0, 0, 0, 1};
    /** NAL units with their start codes, in stream order */
    final List<byte[]> nals = new ArrayList<byte[]>();
    /** access units: parameter sets go with the IDR picture after them */
    final List<byte[]> frames = new ArrayList<byte[]>();
    final List<Boolean> keyFrames = new ArrayList<Boolean>();
    int width = 0, height = 0;
    byte[] pcm = new byte[0];

    /** the media the settings name; no video when the file can't be read */
    static StandInMedia load() {
        StandInMedia media = new StandInMedia();
        try {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            for (ByteBuffer nal : H264Utils.splitFrame(ByteBuffer.wrap(Files.readAllBytes(new File(System.getProperty("velrevia.video", "")).toPath())))) {
                byte[] unit = new byte[4 + nal.remaining()];
                System.arraycopy(START_CODE, 0, unit, 0, 4);
                nal.duplicate().get(unit, 4, nal.remaining());
                int type = unit[4] & 0x1f;
                media.nals.add(unit);
                if (type == 7 && media.width == 0) {
                    ByteBuffer sps = nal.duplicate();
                    sps.get();
                    Size size = H264Utils.getPicSize(H264Utils.readSPS(sps));
                    media.width = size.getWidth();
                    media.height = size.getHeight();
                }
                pending.write(unit);
                if (type == 1 || type == 5) {
                    media.frames.add(pending.toByteArray());
                    media.keyFrames.add(type == 5);
                    pending.reset();
                }
            }
        } catch (Exception e) {
            media.frames.clear();
        }
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(new AudioFormat(8000, 16, 1, true, false),
                    AudioSystem.getAudioInputStream(new File(System.getProperty("velrevia.audio", ""))));
            media.pcm = in.readAllBytes();
        } catch (Exception e) {
            media.pcm = new byte[0];
        }
        return media;
    }

    boolean hasVideo() {
        return !frames.isEmpty() && width > 0 && height > 0;
    }

    /** 20 ms of sound (160 samples) from the given packet on, looping; silence without a sound file */
    byte[] pcmPacket(long packet) {
        byte[] out = new byte[320];
        for (int i = 0; pcm.length >= 320 && i < 320; i++)
            out[i] = pcm[(int) ((packet * 320 + i) % (pcm.length / 320 * 320))];
        return out;
    }
}
