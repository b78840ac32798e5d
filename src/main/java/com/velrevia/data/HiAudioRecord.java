/*
 * Captures microphone audio as 8 kHz mono 16-bit PCM and encodes it into 20 ms packets. init sets
 * the codec and starts recording, each record call blocks until one packet is filled and encoded,
 * and uninit releases the recorder. mAudioType, set by init, decides both the codec and
 * getDataLen.
 */
package com.velrevia.data;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.velrevia.coder.HiAudioSDK;

/**
 * 对讲录音：经 AudioRecord 录 8kHz 16 位 PCM，每 160 个采样编码为一包 G.711(0，160 字节) 或 G.726-16(1，40 字节)
 * */
public class HiAudioRecord {
    private AudioRecord mAudioRecord = null;
    private int mAudioType = 0;
    /**
     * 320 bytes hold 160 samples, which is 20 ms at 8 kHz. Every record call reuses this buffer,
     * so calls must not overlap.
     */
    private final byte[] mPcm = new byte[320];

    public boolean init(int audioType) {
        mAudioType = audioType;
        if (audioType == 1)
            HiAudioSDK.G726Init(HiAudioSDK.G726_16, HiAudioSDK.AUDIO_ENCODING_LINEAR);
        int size = Math.max(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            uninit();
            return false;
        }
        mAudioRecord.startRecording();
        return true;
    }

    public int getDataLen() {
        return mAudioType == 1 ? 40 : 160;
    }

    public int getAudioType() {
        return mAudioType;
    }

    /** 录一包并编码，录音失败返回 null */
    public byte[] record() {
        if (mAudioRecord == null)
            return null;
        int read = 0;
        // AudioRecord.read may return fewer bytes than asked for, so reading continues until the
        // packet is full. A zero or negative result drops the partial packet.
        while (read < mPcm.length) {
            int n = mAudioRecord.read(mPcm, read, mPcm.length - read);
            if (n <= 0)
                return null;
            read += n;
        }
        byte[] out = new byte[getDataLen()];
        if (mAudioType == 1)
            HiAudioSDK.G726Encode(mPcm, mPcm.length, out, new int[1]);
        else
            HiAudioSDK.G711Encode(out, mPcm, mPcm.length);
        return out;
    }

    public void uninit() {
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }
}
