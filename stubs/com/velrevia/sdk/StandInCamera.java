/*
 * Stand-in for the camera behind the P2P network (a device). The cameras online are named by the system
 * property velrevia.cameras: "uid,user,password" entries separated by ';'. A camera answers each command
 * from its state and the request: it checks the login (plain, or decrypted with DoAes as the phone's
 * encrypted login needs), reports its details, echoes transparent-channel data back in pieces, keeps its
 * alarm log and refuses what it doesn't know.
 */
package com.velrevia.sdk;

import com.velrevia.AesCode.DoAes;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class StandInCamera {
    static final Object BROKEN = new Object();
    private static final Object WAKE = new Object();
    private static final Map<String, StandInCamera> cameras = new ConcurrentHashMap<String, StandInCamera>();
    static final int CHIP_VERSION = 1;
    static final int TRANSPARENT_PIECE = 992;

    final String uid, user, password;
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    private final List<int[]> alarmLog = new ArrayList<int[]>();

    private StandInCamera(String uid, String user, String password) {
        this.uid = uid;
        this.user = user;
        this.password = password;
    }

    /** the camera of that uid when the settings name it, kept with its state while they do */
    static StandInCamera online(String uid) {
        for (String entry : System.getProperty("velrevia.cameras", "").split(";")) {
            String[] f = entry.trim().split(",", 3);
            if (f.length == 3 && f[0].equals(uid)) {
                StandInCamera camera = cameras.get(entry);
                if (camera == null) {
                    camera = new StandInCamera(f[0], f[1], f[2]);
                    cameras.put(entry, camera);
                }
                return camera;
            }
        }
        return null;
    }

    /** the camera's motion sensor: pushes an alarm to each logged-in session and keeps it in the log */
    public static void alarm(String uid, int type, byte[] data) {
        StandInCamera camera = online(uid);
        if (camera == null)
            return;
        synchronized (camera.alarmLog) {
            camera.alarmLog.add(new int[]{type, (int) (System.currentTimeMillis() / 1000)});
        }
        for (Session s : camera.sessions)
            if (s.loggedIn)
                s.answer(4, type, data, 0);
    }

    Session open(int version, byte[] server) {
        Session s = new Session(version, server);
        sessions.add(s);
        return s;
    }

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    static byte[] text(String s, int size) {
        return Arrays.copyOf(s.getBytes(), size);
    }

    static class Answer {
        final int cmd, status;
        final byte[] data;

        Answer(int cmd, byte[] data, int status) {
            this.cmd = cmd;
            this.data = data;
            this.status = status;
        }
    }

    class Session {
        final int version;
        final byte[] server;
        volatile boolean loggedIn = false;
        long key = 0;
        /** channel, stream, cbr, frame rate, bit rate, quality, I-frame interval */
        ByteBuffer videoParam = le(28).putInt(0).putInt(0).putInt(1).putInt(25).putInt(2048).putInt(1).putInt(50);
        private final Map<Integer, BlockingQueue<Object>> channels = new ConcurrentHashMap<Integer, BlockingQueue<Object>>();

        Session(int version, byte[] server) {
            this.version = version;
            this.server = server;
        }

        BlockingQueue<Object> channel(int ch) {
            BlockingQueue<Object> q = channels.get(ch);
            if (q == null) {
                channels.putIfAbsent(ch, new LinkedBlockingQueue<Object>());
                q = channels.get(ch);
            }
            return q;
        }

        void wakeReads() {
            for (BlockingQueue<Object> q : channels.values())
                q.offer(WAKE);
        }

        void close() {
            sessions.remove(this);
            loggedIn = false;
            if (key != 0)
                DoAes.P2PDinitEDncrypt(key);
            wakeReads();
        }

        /** remote, local and relay address, 20 bytes each */
        void sessionInfo(byte[] info) {
            byte[] addr = text(InetAddress.getLoopbackAddress().getHostAddress(), 20);
            System.arraycopy(addr, 0, info, 0, 20);
            System.arraycopy(addr, 0, info, 20, 20);
        }

        /** an answer on a command channel, encrypted when the login was */
        void answer(int ch, int cmd, byte[] data, int status) {
            byte[] out = data == null ? new byte[0] : data.clone();
            if (key != 0 && out.length > 0)
                DoAes.P2PEDncrypt(key, 1, out, out.length);
            channel(ch).offer(new Answer(cmd, out, status));
        }

        void request(int type, byte[] data) {
            if (type == 4096) {
                login(data);
                return;
            }
            if (!loggedIn) {
                answer(0, type, null, -1000);
                return;
            }
            if (key != 0 && data.length > 0)
                DoAes.P2PEDncrypt(key, 2, data, data.length);
            switch (type) {
                case 16700:
                    answer(0, type, le(80).put(new byte[16]).put(text(uid, 64)).array(), 0);
                    break;
                case 16663:
                    answer(0, type, le(76).putInt(0).put(text("IPCAM", 32)).put(text("V1.0.0", 32)).putInt(CHIP_VERSION).putInt(0).array(), 0);
                    break;
                case 16761:
                    answer(0, type, le(24).array(), 0);
                    break;
                case 61445:
                    answer(0, type, functions(), 0);
                    break;
                case 61441:
                    answer(0, type, videoParam.array(), 0);
                    break;
                case 61442:
                    if (data.length >= 28)
                        videoParam = le(28).put(data, 0, 28);
                    answer(0, type, null, 0);
                    break;
                case 16736:
                    transparent(data);
                    break;
                case 16756:
                    alarmLog();
                    break;
                default:
                    answer(0, type, null, -1000);
            }
        }

        private void login(byte[] data) {
            if (data.length == 644) {
                long k = DoAes.P2PInitEDncrypt(uid, password);
                byte[] req = data.clone();
                byte[] u = new byte[320], p = new byte[320];
                DoAes.P2PEDncrypt(k, 2, req, req.length);
                DoAes.P2PEDncrypt2(k, 0, uid, user, user.length(), 0, u);
                DoAes.P2PEDncrypt2(k, 0, uid, password, password.length(), 1, p);
                if (Arrays.equals(u, Arrays.copyOfRange(req, 4, 324)) && Arrays.equals(p, Arrays.copyOfRange(req, 324, 644))) {
                    key = k;
                    loggedIn = true;
                    answer(0, 4096, null, 0);
                } else {
                    DoAes.P2PDinitEDncrypt(k);
                    answer(0, 4096, null, -1005);
                }
            } else if (data.length == 132 && user.equals(field(data, 4)) && password.equals(field(data, 68))) {
                loggedIn = true;
                answer(0, 4096, null, 0);
            } else {
                answer(0, 4096, null, -1000);
            }
        }

        private String field(byte[] data, int pos) {
            int end = pos;
            while (end < pos + 64 && data[end] != 0)
                end++;
            return new String(data, pos, end - pos);
        }

        private byte[] functions() {
            int[] cmds = {4096, 16663, 16700, 16736, 16756, 16761, 61441, 61442, 61445};
            ByteBuffer b = le(4 + cmds.length * 4).putInt(cmds.length);
            for (int cmd : cmds)
                b.putInt(cmd);
            return b.array();
        }

        /** the serial device behind the transparent channel echoes what it gets, in pieces */
        private void transparent(byte[] data) {
            for (int pos = 0; pos < data.length; pos += TRANSPARENT_PIECE) {
                int once = Math.min(TRANSPARENT_PIECE, data.length - pos);
                ByteBuffer b = le(8 + once).putInt(pos + once < data.length ? 115 : 101)
                        .putShort((short) once).putShort((short) data.length).put(data, pos, once);
                answer(0, 16736, b.array(), 0);
            }
        }

        /** alarm log on channel 1: count, then type and time of each alarm */
        private void alarmLog() {
            synchronized (alarmLog) {
                ByteBuffer b = le(4 + alarmLog.size() * 8).putInt(alarmLog.size());
                for (int[] a : alarmLog)
                    b.putInt(a[0]).putInt(a[1]);
                answer(1, 16756, b.array(), 0);
            }
        }

        void talk(byte[] frame, int len) {
        }
    }
}
