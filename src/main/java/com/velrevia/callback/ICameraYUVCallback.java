/*
 * Delivers YUV frame bytes from a camera along with a length value.
 */
package com.velrevia.callback;

import com.velrevia.control.HiCamera;

public interface ICameraYUVCallback {
    void callbackYUVData(HiCamera camera, byte[] yuv, int length);
}
