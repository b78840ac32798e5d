/*
 * A first-in, first-out list of pending commands whose methods all lock the queue, so several
 * threads can share it. Dequeue returns null rather than waiting when the queue is empty.
 */
package com.velrevia.data;

import java.util.LinkedList;

/**
 * 待发送指令队列
 * */
public class SendIOCtrlQueue {
    private final LinkedList<SendIOCtrlData> mList = new LinkedList<SendIOCtrlData>();

    public synchronized void Enqueue(int type, byte[] buf) {
        mList.addLast(new SendIOCtrlData(type, buf));
    }

    public synchronized SendIOCtrlData Dequeue() {
        return mList.isEmpty() ? null : mList.removeFirst();
    }

    public synchronized void removeAll() {
        mList.clear();
    }

    public synchronized boolean isEmpty() {
        return mList.isEmpty();
    }
}
