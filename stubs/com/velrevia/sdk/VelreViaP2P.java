/*
 * Stand-in for the SDK's native P2P transport. In process, no network traffic: a session reaches the
 * StandInCamera of its uid (the cameras online are named by the system property velrevia.cameras).
 * Command answers wait on channel 0, alarms on 4, the alarm log on 1; frames on the live (2), playback (3)
 * and download (5) channels. The encoded server strings are kept with the session, never decoded.
 * Negative lengths: -1 SDK version not initialised, -3 no camera answers to the uid, -1000 command refused,
 * -1001 session gone, -1002 stream broken, -1003 nothing arrived in time, -1005 encrypted login refused.
 */
package com.velrevia.sdk;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class VelreViaP2P {
    private static final Map<Integer, StandInCamera.Session> sessions = new ConcurrentHashMap<Integer, StandInCamera.Session>();
    private static final AtomicInteger nextHandle = new AtomicInteger(0);

    public static int HIP2PSessionOpen(int ver, int[] handle, byte[] uid) {
        return HIP2PSessionOpenByServer(ver, handle, uid, null);
    }

    public static int HIP2PSessionOpenByServer(int ver, int[] handle, byte[] uid, byte[] server) {
        if (!VelreViaSDK.isInitialised(ver))
            return -1;
        StandInCamera camera = StandInCamera.online(new String(uid).trim());
        if (camera == null)
            return -3;
        handle[0] = nextHandle.getAndIncrement();
        sessions.put(handle[0], camera.open(ver, server));
        return 0;
    }

    public static int HIP2PSessionStatus(int ver, int handle, int[] mode, byte[] info) {
        StandInCamera.Session s = sessions.get(handle);
        if (s == null)
            return -1;
        mode[0] = 0;
        s.sessionInfo(info);
        return 0;
    }

    public static int HIP2PSessionClose(int ver, int handle) {
        StandInCamera.Session s = sessions.remove(handle);
        if (s != null)
            s.close();
        return 0;
    }

    public static int HIP2PCmdRequest(int ver, int handle, int channel, int type, byte[] data, int len) {
        StandInCamera.Session s = sessions.get(handle);
        if (s == null)
            return -1001;
        byte[] req = new byte[data == null ? 0 : Math.min(len, data.length)];
        if (req.length > 0)
            System.arraycopy(data, 0, req, 0, req.length);
        s.request(type, req);
        return 0;
    }

    /** len -1: any length */
    public static int HIP2PCmdReadResponse(int ver, int handle, int channel, int[] cmd, byte[] resp, int len, int timeout) {
        StandInCamera.Session s = sessions.get(handle);
        if (s == null)
            return -1001;
        Object item = take(s.channel(channel), timeout);
        if (!(item instanceof StandInCamera.Answer))
            return -1003;
        StandInCamera.Answer a = (StandInCamera.Answer) item;
        cmd[0] = a.cmd;
        if (a.status < 0)
            return a.status;
        int n = Math.min(len < 0 ? a.data.length : Math.min(len, a.data.length), resp.length);
        System.arraycopy(a.data, 0, resp, 0, n);
        return n;
    }

    public static int HIP2PStartChannel(int ver, int handle, int channel, int x) {
        StandInCamera.Session s = sessions.get(handle);
        if (s == null)
            return -1001;
        s.channel(channel).clear();
        return 0;
    }

    /** wakes every read that waits */
    public static int HIP2PStopRead(int ver) {
        for (StandInCamera.Session s : sessions.values())
            s.wakeReads();
        return 0;
    }

    public static int HIP2PReadFrame(int ver, int handle, int channel, byte[] buf, int len, int timeout) {
        StandInCamera.Session s = sessions.get(handle);
        if (s == null)
            return -1001;
        Object item = take(s.channel(channel), timeout);
        if (item == StandInCamera.BROKEN)
            return -1002;
        if (!(item instanceof byte[]))
            return 0;
        byte[] frame = (byte[]) item;
        int n = Math.min(Math.min(len, buf.length), frame.length);
        System.arraycopy(frame, 0, buf, 0, n);
        return n;
    }

    public static int HIP2PReadFrame_New(int ver, int handle, int channel, byte[] buf, int len, int timeout) {
        return HIP2PReadFrame(ver, handle, channel, buf, len, timeout);
    }

    public static int HIP2PReadDownLoad(int ver, int handle, int channel, byte[] buf, int len, int timeout) {
        return HIP2PReadFrame(ver, handle, channel, buf, len, timeout);
    }

    public static int HIP2PWriteFrame(int ver, int handle, int channel, byte[] buf, int len) {
        StandInCamera.Session s = sessions.get(handle);
        if (s == null)
            return -1001;
        s.talk(buf, len);
        return len;
    }

    private static Object take(BlockingQueue<Object> queue, int timeout) {
        try {
            return queue.poll(Math.max(timeout, 0), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }
}
