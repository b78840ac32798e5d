/*
 * Stand-in for the SDK's native ring buffer, one for the process, as the download reads it.
 */
package com.velrevia.tools;

public class HiRingBuffer {
    private static byte[] buf = new byte[0];
    private static int head = 0, len = 0;

    public static synchronized int init(int size) {
        buf = new byte[size];
        head = len = 0;
        return 0;
    }

    public static synchronized int deinit() {
        buf = new byte[0];
        head = len = 0;
        return 0;
    }

    public static synchronized int write(byte[] data, int off, int n) {
        if (n < 0 || n > freeLen())
            return -1;
        for (int i = 0; i < n; i++)
            buf[(head + len + i) % buf.length] = data[off + i];
        len += n;
        return 0;
    }

    /** 0 when n bytes were read */
    public static synchronized int read(byte[] out, int n) {
        if (n < 0 || n > len || n > out.length)
            return -1;
        for (int i = 0; i < n; i++)
            out[i] = buf[(head + i) % buf.length];
        head = (head + n) % buf.length;
        len -= n;
        return 0;
    }

    public static synchronized int dataLen() {
        return len;
    }

    public static synchronized int freeLen() {
        return buf.length - len;
    }
}
