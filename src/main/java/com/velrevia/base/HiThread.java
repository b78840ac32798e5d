/*
 * isRunning is volatile, so a loop that checks it sees stopThread from any thread; sleep ends
 * early on wakeup.
 */
package com.velrevia.base;

/**
 * SDK线程基类：可唤醒的 sleep，stopThread 不等待线程结束（线程自身也会调用它）
 * */
public class HiThread extends Thread {
    protected volatile boolean isRunning = false;
    private final Object mLock = new Object();

    public void startThread() {
        isRunning = true;
        // A Thread can be started only once, so a second startThread throws
        // IllegalThreadStateException.
        start();
    }

    public void stopThread() {
        isRunning = false;
        wakeup();
    }

    public void wakeup() {
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    public void sleep(int ms) {
        synchronized (mLock) {
            try {
                // wait(0) waits until woken, so sleep(0) returns only on wakeup or stopThread.
                mLock.wait(ms);
            } catch (InterruptedException e) {
                isRunning = false;
            }
        }
    }
}
