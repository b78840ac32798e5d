/*
 * Hands frames between threads through one locked list. addLast wakes any waiting reader, and the
 * _New variants share the same list.
 */
package com.velrevia.data;

import java.util.LinkedList;

/**
 * 帧队列（线程安全）；队列为空时 removeHead 最多等待 10ms
 * */
public class FrameQueue {
    private final LinkedList<FrameData> mList = new LinkedList<FrameData>();

    public synchronized void addLast(FrameData data) {
        mList.addLast(data);
        notifyAll();
    }

    public void addLast_New(FrameData_New data) {
        addLast(data);
    }

    public synchronized FrameData removeHead() {
        if (mList.isEmpty()) {
            try {
                // Waits only once: an addLast during the wait returns that frame, otherwise null
                // comes back after about 10 ms. An interrupt also gives null.
                wait(10);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return mList.isEmpty() ? null : mList.removeFirst();
    }

    public FrameData_New removeHead_New() {
        FrameData data = removeHead();
        // A plain FrameData at the head is still removed and dropped here, and null is returned.
        return data instanceof FrameData_New ? (FrameData_New) data : null;
    }

    public synchronized void removeAll() {
        mList.clear();
    }

    public synchronized int getCount() {
        return mList.size();
    }
}
