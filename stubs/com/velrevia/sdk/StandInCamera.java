/*
 * Stand-in for the camera behind the P2P network (a device). The cameras online are named by the system
 * property velrevia.cameras: "uid,user,password" entries separated by ';'. A camera answers each command
 * from its state and the request: it checks the login (plain, or decrypted with DoAes as the phone's
 * encrypted login needs), reports its details, echoes transparent-channel data back in pieces, keeps its
 * alarm log, streams the media files of StandInMedia live and as its recording (playback and download),
 * sends their sound while listening is on, in the audio type velrevia.audiotype gives (0 G.711,
 * 1 G.726-16), writes what the phone says in talk to the file velrevia.talk.out (8 kHz 16-bit PCM) and
 * refuses what it doesn't know.
 */
package com.velrevia.sdk;

import com.velrevia.AesCode.DoAes;
import com.velrevia.coder.HiAudioSDK;
import com.velrevia.content.VelreViaDefines;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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

    static int audioType() {
        return Integer.getInteger("velrevia.audiotype", 0);
    }

    /** 160 samples of PCM in the audio type: 160 bytes of G.711 or 40 of G.726-16 */
    static byte[] encode(byte[] pcm, int audioType, HiAudioSDK.G726 g726) {
        byte[] out = new byte[audioType == 1 ? 40 : 160];
        if (audioType == 1)
            g726.encode(pcm, 320, out);
        else
            HiAudioSDK.G711Encode(out, pcm, 320);
        return out;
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
        volatile boolean listening = false;
        volatile Thread stream = null;
        private FileOutputStream talkOut = null;
        private HiAudioSDK.G726 talkDecoder = null;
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
            stream = null;
            talk(false);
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
                case 4097:
                    live();
                    break;
                case 4098:
                    stream = null;
                    answer(0, type, null, 0);
                    break;
                case 12547:
                case 12548:
                    listening = type == 12547;
                    answer(0, type, null, 0);
                    break;
                case 4113:
                case 4114:
                    talk(type == 4113);
                    answer(0, type, null, 0);
                    break;
                case 8195:
                case 16733:
                case 16768:
                    playback(type, data);
                    break;
                case 16689:
                    download();
                    break;
                case 16675:
                    channel(5).clear();
                    answer(0, type, null, 0);
                    break;
                default:
                    answer(0, type, null, -1000);
            }
        }

        /** 4097: the video's size and audio type, then its frames on channel 2, over and over */
        private void live() {
            StandInMedia media = StandInMedia.load();
            if (!media.hasVideo()) {
                answer(0, 4097, null, -1000);
                return;
            }
            answer(0, 4097, le(12).putInt(media.width).putInt(media.height).putInt(audioType()).array(), 0);
            startStream(2, media, false);
        }

        /** 8195, 16733, 16768 with command 1 (start) or 2 (stop): the recording between start and end markers on channel 3 */
        private void playback(int type, byte[] data) {
            StandInMedia media = StandInMedia.load();
            if (data.length < 6 || data[4] == 2 || !media.hasVideo()) {
                stream = null;
                answer(0, type, null, data.length >= 6 && data[4] == 2 ? 0 : -1000);
                return;
            }
            ByteBuffer b = le(type == 8195 ? 16 : 20).putInt(media.width).putInt(media.height).putInt(audioType()).putInt(1);
            answer(0, type, type == 8195 ? b.array() : b.putInt(4).array(), 0);
            startStream(3, media, type == 16768);
        }

        private void startStream(final int ch, final StandInMedia media, final boolean newForm) {
            channel(ch).clear();
            Thread t = new Thread() {
                @Override
                public void run() {
                    stream(ch, media, newForm, this);
                }
            };
            stream = t;
            t.setDaemon(true);
            t.start();
        }

        /** frames at the frame rate set, times in ms from the start; the live view loops, playback ends */
        private void stream(int ch, StandInMedia media, boolean newForm, Thread self) {
            boolean live = ch == 2;
            int audioType = audioType(), perFrame = version == 1 ? 5 : 1;
            HiAudioSDK.G726 g726 = new HiAudioSDK.G726();
            long start = System.currentTimeMillis(), packets = 0;
            int pts = 0;
            if (!live)
                frame(ch, newForm, 1174405120, new byte[0], 0, 0, false);
            for (int i = 0; stream == self && (live || i < media.frames.size()); i++) {
                long wait = start + pts - System.currentTimeMillis();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                boolean key = media.keyFrames.get(i % media.frames.size());
                frame(ch, newForm, 1180063816, media.frames.get(i % media.frames.size()), pts, key ? 1 : 0, key);
                if (live && !listening)
                    packets = pts / 20;
                for (; (packets + perFrame) * 20 <= pts; packets += perFrame) {
                    ByteArrayOutputStream audio = new ByteArrayOutputStream();
                    for (int n = 0; n < perFrame; n++)
                        audio.writeBytes(encode(media.pcmPacket(packets + n), audioType, g726));
                    frame(ch, newForm, 1178687560, audio.toByteArray(), (int) (packets * 20), audioType, false);
                }
                pts += 1000 / Math.max(1, videoParam.getInt(12));
            }
            if (!live && stream == self)
                frame(ch, newForm, 1174405122, new byte[0], pts, 0, false);
        }

        /** a frame behind its head (16 bytes, 20 in the newer playback form); I-frames' first 96 bytes encrypted when the login was */
        private void frame(int ch, boolean newForm, int flag, byte[] data, int pts, int type, boolean key) {
            byte[] d = data.clone();
            if (key && this.key != 0 && d.length >= 96)
                DoAes.P2PEDncrypt(this.key, 1, d, 96);
            ByteBuffer b = le((newForm ? 20 : 16) + d.length).put(VelreViaDefines.HI_P2P_S_AVFrame.parseContent(flag, d.length, pts, type));
            if (newForm)
                b.putInt(flag == 1180063816 || flag == 1178687560 ? 1 : 0);
            channel(ch).offer(b.put(d).array());
        }

        /**
         * 16689: file size (MB), type 0 (stream) and audio type, then the recording on channel 5 in blocks: a
         * 12-byte head (115 first, with the 16-byte system header, 1 data, 2 end) and the frames, one NAL unit
         * each. A recording that can't be read breaks the stream.
         */
        private void download() {
            StandInMedia media = StandInMedia.load();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int audioType = audioType(), pts = 0;
            long packets = 0;
            HiAudioSDK.G726 g726 = new HiAudioSDK.G726();
            body.write(le(16).putInt(0).putInt(media.width).putInt(media.height).putInt(audioType).array(), 0, 16);
            for (byte[] nal : media.nals) {
                int type = nal[4] & 0x1f;
                body.writeBytes(VelreViaDefines.HI_P2P_S_AVFrame.parseContent(1180063816, nal.length, pts, type == 5 ? 1 : 0));
                body.write(nal, 0, nal.length);
                if (type == 1 || type == 5) {
                    pts += 40;
                    for (; packets * 20 < pts; packets++) {
                        byte[] audio = encode(media.pcmPacket(packets), audioType, g726);
                        body.writeBytes(VelreViaDefines.HI_P2P_S_AVFrame.parseContent(1178687560, audio.length, (int) packets * 20, audioType));
                        body.write(audio, 0, audio.length);
                    }
                }
            }
            byte[] all = body.toByteArray();
            answer(0, 16689, le(8).putInt(all.length / (1024 * 1024) + 1).put((byte) 0).put((byte) audioType).array(), 0);
            if (!media.hasVideo()) {
                channel(5).offer(BROKEN);
                return;
            }
            for (int pos = 0; pos < all.length; pos += 8192) {
                int n = Math.min(8192, all.length - pos);
                channel(5).offer(le(12 + n).putInt(pos == 0 ? 115 : 1).putInt(n).putInt(0).put(all, pos, n).array());
            }
            channel(5).offer(le(12).putInt(2).array());
        }

        /** 4113 opens the talk file, 4114 closes it */
        private synchronized void talk(boolean on) {
            try {
                if (talkOut != null)
                    talkOut.close();
                talkOut = null;
                String path = System.getProperty("velrevia.talk.out");
                if (on && path != null) {
                    talkOut = new FileOutputStream(path, true);
                    talkDecoder = new HiAudioSDK.G726();
                }
            } catch (IOException e) {
                talkOut = null;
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
            int[] cmds = {4096, 4097, 4098, 4113, 4114, 8195, 12547, 12548, 16663, 16675, 16689, 16700, 16736, 16756,
                    16761, 61441, 61442, 61445, 16733, 16768};
            int count = key != 0 ? cmds.length : cmds.length - 2;
            ByteBuffer b = le(4 + count * 4).putInt(count);
            for (int i = 0; i < count; i++)
                b.putInt(cmds[i]);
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

        /** a talk frame: the 16-byte head (type = audio type), then G.711 or G.726-16, decoded into the talk file */
        synchronized void talk(byte[] frame, int len) {
            if (talkOut == null || len < 16)
                return;
            VelreViaDefines.HI_P2P_S_AVFrame head = new VelreViaDefines.HI_P2P_S_AVFrame();
            head.setData(frame);
            int size = Math.min(head.u32AVFrameLen, len - 16), type = head.u32VFrameType;
            byte[] data = Arrays.copyOfRange(frame, 16, 16 + size), pcm = new byte[type == 1 ? size * 8 : size * 2];
            if (type == 1)
                talkDecoder.decode(data, size, pcm);
            else
                HiAudioSDK.G711Decode(pcm, data, size);
            try {
                talkOut.write(pcm);
            } catch (IOException e) {
                talkOut = null;
            }
        }
    }
}
