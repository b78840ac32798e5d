/*
 * Writes the media files that the tests connect with into a given folder: an H.264 stream of
 * flat-coloured frames encoded with jcodec, and a WAV tone written through javax.sound. Each
 * method also puts its file's path in a system property, velrevia.video or velrevia.audio, and
 * overwrites any earlier value. Because every test's connect calls both, this also restores a path
 * that an earlier test changed.
 */
package com.velrevia.control;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Makes the stand-in camera's media files: a small H.264 clip and a tone. */
public class TestMedia {
    /**
     * 160 and 120 are both multiples of 16, so a frame holds whole macroblocks. The tests compare
     * decoded frame sizes against these values.
     */
    public static final int WIDTH = 160, HEIGHT = 120;

    /** frames of one colour (Y, U, V), a moving bar on top; the first is the only key frame */
    public static File clip(File dir, int frames, int y, int u, int v) throws Exception {
        File file = new File(dir, "clip.h264");
        H264Encoder encoder = H264Encoder.createH264Encoder();
        Picture pic = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
        // Six bytes a pixel is four times the 1.5 of a YUV 4:2:0 frame, which leaves room for one
        // encoded frame.
        ByteBuffer buf = ByteBuffer.allocate(WIDTH * HEIGHT * 6);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < frames; i++) {
                // jcodec pictures hold each sample minus 128, so Y 81 is stored as -47.
                java.util.Arrays.fill(pic.getPlaneData(0), (byte) (y - 128));
                java.util.Arrays.fill(pic.getPlaneData(1), (byte) (u - 128));
                java.util.Arrays.fill(pic.getPlaneData(2), (byte) (v - 128));
                // The bar is 16 luma samples in the top row, starting at column i * 4 and moving 4
                // columns a frame; for example, frame 9 covers columns 36 to 51. The stored 127
                // stands for 255, the brightest luma.
                for (int x = 0; x < 16; x++)
                    pic.getPlaneData(0)[(i * 4 + x) % WIDTH] = 127;
                // buf is reused, so clear resets it before each encode.
                buf.clear();
                ByteBuffer data = encoder.encodeFrame(pic, buf).getData();
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                // Frames are appended back to back, which gives a bare Annex B stream with no
                // container.
                out.write(bytes);
            }
        }
        System.setProperty("velrevia.video", file.getPath());
        return file;
    }

    /** a 1 kHz tone, 8 kHz 16-bit mono WAV */
    public static File tone(File dir, double seconds) throws Exception {
        File file = new File(dir, "tone.wav");
        // 8000 samples a second at 2 bytes each means 1 s makes 16000 bytes.
        byte[] pcm = new byte[(int) (8000 * seconds) * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 8000));
            pcm[i * 2] = (byte) s;
            pcm[i * 2 + 1] = (byte) (s >> 8);
        }
        // The format is 8 kHz, 16 bits, mono, signed and little-endian, matching the byte order
        // written above.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        // The stream length is counted in frames, one per 2-byte mono sample.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2), AudioFileFormat.Type.WAVE, file);
        System.setProperty("velrevia.audio", file.getPath());
        return file;
    }
}
