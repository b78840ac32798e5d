/*
 * Stand-in for the SDK's native sound-wave Wi-Fi setup: plays SSID and password as tones through AudioTrack,
 * one tone of 100 ms (paced by the clock too) for each 4 bits of "ssid\npwd", over and over until stopped.
 */
package com.velrevia.tools;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class HiSinVoiceData {
    private static final int RATE = 8000, TONE = RATE / 10;
    private final byte[] message;
    private volatile Thread player = null;

    public HiSinVoiceData(Context context, String ssid, String pwd) {
        message = (ssid + "\n" + pwd).getBytes();
    }

    public void startSinVoice() {
        stopSinVoice();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                play();
            }
        });
        player = t;
        t.start();
    }

    public void stopSinVoice() {
        player = null;
    }

    private void play() {
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, TONE * 2, AudioTrack.MODE_STREAM);
        track.play();
        byte[] tone = new byte[TONE * 2];
        Thread self = Thread.currentThread();
        long next = System.currentTimeMillis();
        while (player == self) {
            for (int i = 0; i < message.length * 2 && player == self; i++) {
                int nibble = i % 2 == 0 ? (message[i / 2] >> 4) & 0xf : message[i / 2] & 0xf;
                double freq = 1000 + nibble * 150;
                for (int n = 0; n < TONE; n++) {
                    short s = (short) (12000 * Math.sin(2 * Math.PI * freq * n / RATE));
                    tone[n * 2] = (byte) s;
                    tone[n * 2 + 1] = (byte) (s >> 8);
                }
                track.write(tone, 0, tone.length);
                next += 100;
                try {
                    Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    player = null;
                }
            }
        }
        track.stop();
        track.release();
    }
}
