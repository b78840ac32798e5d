/*
 * Keeps the latest YUV420 frame, with its width and height, on a GLSurfaceView; all accessors
 * share the view's lock.
 */
package com.velrevia.control;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * 视频显示视图。渲染器的替身：只保存最后一帧 YUV420 图像及其宽高
 * */
public class HiGLMonitor extends GLSurfaceView {
    private byte[] mYuv = null;
    private int mWidth = 0;
    private int mHeight = 0;

    public HiGLMonitor(Context context) {
        super(context);
    }

    public HiGLMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void setYuvFrameData(byte[] yuv, int width, int height) {
        // The frame is cloned, so the caller may reuse its buffer; yuv must not be null.
        mYuv = yuv.clone();
        mWidth = width;
        mHeight = height;
    }

    public synchronized byte[] getYuvFrameData() {
        // Returns the stored array itself, or null before the first frame. Reading it together
        // with both sizes as one frame needs a block synchronized on this view.
        return mYuv;
    }

    public synchronized int getFrameWidth() {
        return mWidth;
    }

    public synchronized int getFrameHeight() {
        return mHeight;
    }
}
