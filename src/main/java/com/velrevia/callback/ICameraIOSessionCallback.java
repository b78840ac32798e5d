/*
 * Delivers a camera's control data by type together with a status, plus its session state changes.
 */
package com.velrevia.callback;

import com.velrevia.control.HiCamera;

public interface ICameraIOSessionCallback {
    void receiveIOCtrlData(HiCamera camera, int type, byte[] data, int status);

    void receiveSessionState(HiCamera camera, int state);
}
