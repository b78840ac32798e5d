/*
 * Decodes received audio packets into 8 kHz mono 16-bit PCM and streams them to an AudioTrack.
 * init chooses the codec and starts playback, audioPlay decodes each packet and optionally writes
 * it, and uninit releases the track and, for type 1, the G.726 state. mAudioType, set by init,
 * ties the three calls together.
 */
package com.velrevia.data;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.velrevia.coder.HiAudioSDK;

/**
 * 监听声音：G.711(0) 或 G.726-16(1) 解码为 8kHz 16 位 PCM，经 AudioTrack 播放
 * */
public class HiAudioPlay {
    private AudioTrack mAudioTrack = null;
    private int mAudioType = 0;

    public boolean init(int audioType) {
        mAudioType = audioType;
        if (audioType == 1)
            HiAudioSDK.G726Init(HiAudioSDK.G726_16, HiAudioSDK.AUDIO_ENCODING_LINEAR);
        // At least 3200 bytes, which is 1600 samples or 200 ms of audio at 8 kHz and 16 bits.
        int size = Math.max(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            // Releases the failed track and undoes G726Init, so a false return leaves nothing
            // open.
            uninit();
            return false;
        }
        mAudioTrack.play();
        return true;
    }

    /** 解码一段声音，play 为 true 时播放；返回解码后的 PCM */
    public byte[] audioPlay(byte[] data, int len, boolean play) {
        byte[] pcm;
        if (mAudioType == 1) {
            int[] outLen = new int[1];
            // G.726-16 packs 4 samples into each byte, so each input byte becomes 8 PCM bytes: a
            // 40-byte packet decodes to 320.
            pcm = new byte[len * 8];
            HiAudioSDK.G726Decode(data, len, pcm, outLen);
        } else {
            // G.711 holds one sample per byte, so 160 input bytes decode to 320 PCM bytes.
            pcm = new byte[len * 2];
            HiAudioSDK.G711Decode(pcm, data, len);
        }
        if (play && mAudioTrack != null)
            mAudioTrack.write(pcm, 0, pcm.length);
        return pcm;
    }

    public void uninit() {
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
        if (mAudioType == 1)
            HiAudioSDK.G726DeInit();
    }
}
