/*
 * Pairs one command type with its payload; the buffer is kept by reference.
 */
package com.velrevia.data;

public class SendIOCtrlData {
    public int IOCtrlType;
    public byte[] IOCtrlBuf;

    public SendIOCtrlData(int type, byte[] buf) {
        IOCtrlType = type;
        IOCtrlBuf = buf;
    }
}
