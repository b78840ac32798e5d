/*
 * Stand-in for the SDK's native audio codecs: G.711 A-law and G.726 at 16 kbit/s (ITU-T G.726, 2-bit codes,
 * four to a byte, lowest bits first), between 8 kHz 16-bit little-endian PCM and the camera's audio.
 * 160 bytes of G.711 or 40 of G.726-16 are 160 samples, 320 bytes of PCM.
 */
package com.velrevia.coder;

public class HiAudioSDK {
    public static final int G726_16 = 2;
    public static final int AUDIO_ENCODING_LINEAR = 3;

    private static G726 decoder = new G726(), encoder = new G726();

    public static int G711Decode(byte[] out, byte[] in, int len) {
        for (int i = 0; i < len; i++) {
            int a = (in[i] ^ 0x55) & 0xff, t = (a & 0xf) << 4, seg = (a & 0x70) >> 4;
            t += seg == 0 ? 8 : 0x108;
            if (seg > 1)
                t <<= seg - 1;
            pcm(out, i, (a & 0x80) != 0 ? t : -t);
        }
        return len * 2;
    }

    /** pcmLen bytes of PCM into pcmLen / 2 bytes of A-law */
    public static int G711Encode(byte[] out, byte[] pcm, int pcmLen) {
        for (int i = 0; i < pcmLen / 2; i++) {
            int v = sample(pcm, i) >> 3, mask = 0xd5;
            if (v < 0) {
                mask = 0x55;
                v = -v - 1;
            }
            int seg = 0;
            while (seg < 8 && v > (0x20 << seg) - 1)
                seg++;
            int a = seg >= 8 ? 0x7f : seg << 4 | (v >> (seg < 2 ? 1 : seg)) & 0xf;
            out[i] = (byte) (a ^ mask);
        }
        return pcmLen / 2;
    }

    public static synchronized int G726Init(int rate, int encoding) {
        decoder = new G726();
        encoder = new G726();
        return 0;
    }

    public static synchronized int G726DeInit() {
        return G726Init(G726_16, AUDIO_ENCODING_LINEAR);
    }

    public static synchronized int G726Decode(byte[] in, int len, byte[] out, int[] outLen) {
        outLen[0] = decoder.decode(in, len, out);
        return 0;
    }

    /** len bytes of PCM into len / 8 bytes of G.726-16 */
    public static synchronized int G726Encode(byte[] pcm, int len, byte[] out, int[] outLen) {
        outLen[0] = encoder.encode(pcm, len, out);
        return 0;
    }

    private static int sample(byte[] pcm, int i) {
        return (short) ((pcm[i * 2] & 0xff) | pcm[i * 2 + 1] << 8);
    }

    private static void pcm(byte[] out, int i, int v) {
        out[i * 2] = (byte) v;
        out[i * 2 + 1] = (byte) (v >> 8);
    }

    /** the G.726 adaptive predictor and quantizer, 16 kbit/s, one coder state */
    public static class G726 {
        private static final int[] DQLN = {116, 365, 365, 116}, WI = {-704, 14048, 14048, -704}, FI = {0, 0xe00, 0xe00, 0};
        private int yl = 34816, yu = 544, dms = 0, dml = 0, ap = 0, td = 0;
        private final int[] a = new int[2], b = new int[6], pk = new int[2];
        private final int[] dq = {32, 32, 32, 32, 32, 32}, sr = {32, 32};

        /** len bytes of PCM into 2-bit codes, four a byte; returns the bytes written */
        public int encode(byte[] pcm, int len, byte[] out) {
            int n = len / 2;
            for (int i = 0; i < n; i++) {
                if (i % 4 == 0)
                    out[i / 4] = 0;
                out[i / 4] |= (byte) (encode(sample(pcm, i)) << (i % 4 * 2));
            }
            return (n + 3) / 4;
        }

        /** len bytes of 2-bit codes into PCM; returns the PCM bytes written */
        public int decode(byte[] in, int len, byte[] out) {
            int n = Math.min(len * 4, out.length / 2);
            for (int i = 0; i < n; i++)
                pcm(out, i, decode(in[i / 4] >> (i % 4 * 2) & 3));
            return n * 2;
        }

        int encode(int linear) {
            int sezi = predictorZero(), sez = sezi >> 1, se = (sezi + predictorPole()) >> 1;
            int d = (linear >> 2) - se, y = stepSize();
            int dqm = Math.abs(d), exp = quan(dqm >> 1), dl = (exp << 7) + (((dqm << 7) >> exp) & 0x7f);
            int i = dl - (y >> 2) < 261 ? 0 : 1;
            int code = d < 0 ? 3 - i : i;
            step(code, y, se, sez);
            return code;
        }

        int decode(int code) {
            int sezi = predictorZero(), sez = sezi >> 1, se = (sezi + predictorPole()) >> 1;
            return step(code, stepSize(), se, sez) << 2;
        }

        private int step(int code, int y, int se, int sez) {
            int d = reconstruct((code & 2) != 0, DQLN[code], y);
            int s = d < 0 ? se - (d & 0x3fff) : se + d;
            update(y, WI[code], FI[code], d, s, s + sez - se);
            return s;
        }

        private static int quan(int val) {
            int i = 0;
            while (i < 15 && val >= 1 << i)
                i++;
            return i;
        }

        private static int fmult(int an, int srn) {
            int anmag = an > 0 ? an : (-an) & 0x1fff;
            int anexp = quan(anmag) - 6;
            int anmant = anmag == 0 ? 32 : anexp >= 0 ? anmag >> anexp : anmag << -anexp;
            int wanexp = anexp + ((srn >> 6) & 0xf) - 13;
            int wanmant = (anmant * (srn & 077) + 0x30) >> 4;
            int r = wanexp >= 0 ? (wanmant << wanexp) & 0x7fff : wanmant >> -wanexp;
            return (an ^ srn) < 0 ? -r : r;
        }

        private int predictorZero() {
            int sum = 0;
            for (int i = 0; i < 6; i++)
                sum += fmult(b[i] >> 2, dq[i]);
            return sum;
        }

        private int predictorPole() {
            return fmult(a[1] >> 2, sr[1]) + fmult(a[0] >> 2, sr[0]);
        }

        private int stepSize() {
            if (ap >= 256)
                return yu;
            int y = yl >> 6, dif = yu - y, al = ap >> 2;
            if (dif > 0)
                y += (dif * al) >> 6;
            else if (dif < 0)
                y += (dif * al + 0x3f) >> 6;
            return y;
        }

        private static int reconstruct(boolean sign, int dqln, int y) {
            int dql = dqln + (y >> 2);
            if (dql < 0)
                return sign ? -0x8000 : 0;
            int dex = (dql >> 7) & 15, dqt = 128 + (dql & 127);
            int d = (dqt << 7) >> (14 - dex);
            return sign ? d - 0x8000 : d;
        }

        private static int toFloat(int mag, boolean negative) {
            int exp = quan(mag);
            if (mag == 0)
                return negative ? (short) 0xfc20 : 0x20;
            return (short) ((exp << 6) + ((mag << 6) >> exp) - (negative ? 0x400 : 0));
        }

        private void update(int y, int wi, int fi, int d, int s, int dqsez) {
            int pk0 = dqsez < 0 ? 1 : 0, mag = d & 0x7fff;
            int ylint = yl >> 15, ylfrac = (yl >> 10) & 0x1f, thr1 = (32 + ylfrac) << ylint;
            int thr2 = ylint > 9 ? 31 << 10 : thr1, dqthr = (thr2 + (thr2 >> 1)) >> 1;
            int tr = td != 0 && mag > dqthr ? 1 : 0;
            yu = Math.max(544, Math.min(5120, y + ((wi - y) >> 5)));
            yl += yu + ((-yl) >> 6);
            int a2p = 0;
            if (tr == 1) {
                a[0] = a[1] = 0;
                java.util.Arrays.fill(b, 0);
            } else {
                int pks1 = pk0 ^ pk[0];
                a2p = a[1] - (a[1] >> 7);
                if (dqsez != 0) {
                    int fa1 = pks1 != 0 ? a[0] : -a[0];
                    a2p += fa1 < -8191 ? -0x100 : fa1 > 8191 ? 0xff : fa1 >> 5;
                    if ((pk0 ^ pk[1]) != 0)
                        a2p = a2p <= -12160 ? -12288 : a2p >= 12416 ? 12288 : a2p - 0x80;
                    else
                        a2p = a2p <= -12416 ? -12288 : a2p >= 12160 ? 12288 : a2p + 0x80;
                }
                a[1] = a2p;
                a[0] -= a[0] >> 8;
                if (dqsez != 0)
                    a[0] += pks1 == 0 ? 192 : -192;
                int a1ul = 15360 - a2p;
                a[0] = Math.max(-a1ul, Math.min(a1ul, a[0]));
                for (int i = 0; i < 6; i++) {
                    b[i] -= b[i] >> 8;
                    if (mag != 0)
                        b[i] += (d ^ dq[i]) >= 0 ? 128 : -128;
                }
            }
            System.arraycopy(dq, 0, dq, 1, 5);
            dq[0] = toFloat(mag, d < 0);
            sr[1] = sr[0];
            sr[0] = s <= -32768 ? (short) 0xfc20 : toFloat(Math.abs(s), s < 0);
            pk[1] = pk[0];
            pk[0] = pk0;
            td = tr == 0 && a2p < -11776 ? 1 : 0;
            dms += (fi - dms) >> 5;
            dml += ((fi << 2) - dml) >> 7;
            if (tr == 1)
                ap = 256;
            else if (y < 1536 || td == 1 || Math.abs((dms << 2) - dml) >= (dml >> 3))
                ap += (0x200 - ap) >> 4;
            else
                ap += (-ap) >> 4;
        }
    }
}
