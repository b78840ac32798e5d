/*
 * Reports a camera's play and recording state changes with a width and height, and separately the
 * playback UTC time.
 */
package com.velrevia.callback;

import com.velrevia.control.HiCamera;

public interface ICameraPlayStateCallback {
    /** state: 0 first picture, 1/2 playback start/end, 3/4 recording start/end, 5 recording file failed */
    void callbackState(HiCamera camera, int state, int width, int height);

    void callbackPlayUTC(HiCamera camera, int time);
}
