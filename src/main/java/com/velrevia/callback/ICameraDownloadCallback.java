/*
 * Reports download progress for a camera, with total and current sizes, a state code and a file
 * path.
 */
package com.velrevia.callback;

import com.velrevia.control.HiCamera;

public interface ICameraDownloadCallback {
    /** state: 0 start, 1 progress, 2 end, 3 file failed, 4 stream broken */
    void callbackDownloadState(HiCamera camera, int total, int curSize, int state, String path);
}
