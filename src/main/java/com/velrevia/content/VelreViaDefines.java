/*
 * Encodes request structures into fixed-size little-endian byte arrays and decodes replies and
 * stream headers from them, with each nested class mirroring one layout. Encoders write through
 * le(size), so the output length always equals the layout size. Decoders read through intAt and
 * copyOf, which yield zeros for missing bytes instead of throwing. The exceptions are classes that
 * index the array directly or read through a ByteBuffer.
 */
package com.velrevia.content;

import com.velrevia.tools.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 指令与码流的结构体（小端）
 * */
public class VelreViaDefines {

    /**
     * array() returns the backing array of exactly size bytes, and any byte not written stays
     * zero.
     */
    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Reads start at position 0 of the wrapped array, which is not copied.
     */
    static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Returns 0 when data is null or has fewer than pos + 4 bytes; for example, a 70-byte reply
     * read at offset 68 gives 0.
     */
    static int intAt(byte[] data, int pos) {
        return data != null && data.length >= pos + 4 ? Packet.byteArrayToInt_Little(data, pos) : 0;
    }

    /**
     * Copies at most size - 1 bytes, so the field always ends in a zero byte. For example, "admin"
     * into 64 gives 5 bytes followed by 59 zeros, and a 70-byte string is cut to 63. Null gives
     * all zeros, and the text is encoded with the default charset.
     */
    static byte[] bytes(String s, int size) {
        byte[] out = new byte[size];
        byte[] b = s == null ? new byte[0] : s.getBytes();
        System.arraycopy(b, 0, out, 0, Math.min(b.length, size - 1));
        return out;
    }

    /**
     * Missing bytes stay zero: null data, or a pos at or past the end, gives all zeros, and a
     * short tail is zero-padded up to size.
     */
    static byte[] copyOf(byte[] data, int pos, int size) {
        byte[] out = new byte[size];
        if (data != null && data.length > pos)
            System.arraycopy(data, pos, out, 0, Math.min(size, data.length - pos));
        return out;
    }

    /** 时间：年(2) 月 日 星期 时 分 秒，8 字节 */
    public static class STimeDay {
        public short u16Year;
        public byte u8Month, u8Day, u8Wday, u8Hour, u8Minute, u8Second;

        public STimeDay(int year, int month, int day, int wday, int hour, int minute, int second) {
            u16Year = (short) year;
            u8Month = (byte) month;
            u8Day = (byte) day;
            u8Wday = (byte) wday;
            u8Hour = (byte) hour;
            u8Minute = (byte) minute;
            u8Second = (byte) second;
        }

        public byte[] parseContent() {
            // The year takes two bytes, followed by six single bytes; the casts in the constructor
            // keep only the low bits, so out-of-range values wrap.
            return le(8).putShort(u16Year).put(u8Month).put(u8Day).put(u8Wday).put(u8Hour).put(u8Minute).put(u8Second).array();
        }
    }

    /** 视频参数，28 字节 */
    public static class HI_P2P_S_VIDEO_PARAM {
        public int u32Channel, u32Stream, u32Cbr, u32Frame, u32BitRate, u32Quality, u32IFrmInter;

        /** 监听开始时的视频参数：主码流(0)或子码流(1)，转发连接(mode 1)时码率减半 */
        public HI_P2P_S_VIDEO_PARAM(int stream, int mode) {
            // Stream 0 with mode 1 gives 25 frames, a bitrate of 2048 / 2 = 1024 and an I-frame
            // interval of 50. Stream 1 with mode 0 gives 15, 512 and 30. Any stream other than 0
            // takes the sub-stream values, while channel, cbr and quality are fixed at 0, 1 and 1.
            this(0, stream, 1, stream == 0 ? 25 : 15, (stream == 0 ? 2048 : 512) / (mode == 1 ? 2 : 1), 1, stream == 0 ? 50 : 30);
        }

        public HI_P2P_S_VIDEO_PARAM(byte[] data) {
            // Reads seven ints at offsets 0 to 24; a short array leaves the later fields at 0.
            this(intAt(data, 0), intAt(data, 4), intAt(data, 8), intAt(data, 12), intAt(data, 16), intAt(data, 20), intAt(data, 24));
        }

        public HI_P2P_S_VIDEO_PARAM(int channel, int stream, int cbr, int frame, int bitRate, int quality, int iFrmInter) {
            u32Channel = channel;
            u32Stream = stream;
            u32Cbr = cbr;
            u32Frame = frame;
            u32BitRate = bitRate;
            u32Quality = quality;
            u32IFrmInter = iFrmInter;
        }

        public static byte[] parseContent(int channel, int stream, int cbr, int frame, int bitRate, int quality, int iFrmInter) {
            // Seven 4-byte ints, in field order, make up the 28-byte layout.
            return le(28).putInt(channel).putInt(stream).putInt(cbr).putInt(frame).putInt(bitRate).putInt(quality).putInt(iFrmInter).array();
        }

        public byte[] parseContent() {
            return parseContent(u32Channel, u32Stream, u32Cbr, u32Frame, u32BitRate, u32Quality, u32IFrmInter);
        }
    }

    public static class HI_P2P_S_LIVE_REQ {
        /**
         * Four ints in argument order, 16 bytes in total.
         */
        public static byte[] parseContent(int stream, int operation, int reserve, int quality) {
            return le(16).putInt(stream).putInt(operation).putInt(reserve).putInt(quality).array();
        }
    }

    public static class HI_P2P_S_TALK_REQ {
        public static byte[] parseContent(int channel, int audioType) {
            return le(8).putInt(channel).putInt(audioType).array();
        }
    }

    /** 回放请求：通道(4) 命令(2，1 开始 2 停止) 保留(2) 时间(8) */
    public static class HI_P2P_S_PB_PLAY_REQ {
        public static byte[] parseContent(int channel, short command, STimeDay time) {
            // The two reserved bytes are written as zero, so the time starts at offset 8.
            return le(16).putInt(channel).putShort(command).putShort((short) 0).put(time.parseContent()).array();
        }
    }

    /** 录像下载请求：通道(4) 时间(8) 类型(4) */
    public static class HI_P2P_START_REC_UPLOAD_REQ_EXT {
        public STimeDay sStartTime;
        public int u32Type;

        public HI_P2P_START_REC_UPLOAD_REQ_EXT(STimeDay time, int type) {
            sStartTime = time;
            u32Type = type;
        }

        public byte[] parseContent() {
            // Channel is always written as 0, and the type follows the 8-byte time at offset 12.
            return le(16).putInt(0).put(sStartTime.parseContent()).putInt(u32Type).array();
        }
    }

    /** 录像下载应答：文件大小(MB，4) 文件类型(1，0 码流 1 avi) 音频类型(1) */
    public static class HI_P2P_START_REC_UPLOAD_RESP_EXT {
        public int u32FileSize;
        public byte u8FileType, u8AudioType;

        public HI_P2P_START_REC_UPLOAD_RESP_EXT(byte[] data) {
            u32FileSize = intAt(data, 0);
            // Unlike the intAt reads, these direct reads need at least 6 bytes and throw on
            // shorter or null data.
            u8FileType = data[4];
            u8AudioType = data[5];
        }
    }

    public static class HI_P2P_STOP_REC_UPLOAD_REQ {
        public static byte[] parseContent(int channel) {
            return le(4).putInt(channel).array();
        }
    }

    /** 登录：通道(4) 用户名(64) 密码(64) */
    public static class HI_P2P_LOGIN_INFO {
        public static byte[] parseContent(int channel, String user, String pwd) {
            // 4 + 64 + 64 = 132 bytes, and each string field keeps a trailing zero byte through
            // bytes().
            return le(132).putInt(channel).put(bytes(user, 64)).put(bytes(pwd, 64)).array();
        }
    }

    /** 加密登录：通道(4) 加密用户名(320) 加密密码(320) */
    public static class HI_P2P_ENCRIPT_LONGIN_INFO {
        public static byte[] parseContent(int channel, byte[] user, byte[] pwd) {
            // 4 + 320 + 320 = 644 bytes, with each input truncated or zero-padded to 320.
            return le(644).putInt(channel).put(copyOf(user, 0, 320)).put(copyOf(pwd, 0, 320)).array();
        }
    }

    /** 设备信息：通道(4) 型号(32) 软件版本(32) 芯片版本(4) 最大码率受限(4) */
    public static class HI_P2P_GET_DEV_INFO_EXT {
        public int u32Channel;
        public byte[] aszSystemModel, aszSystemSoftVersion;
        public int u32ChipVersion, u32LimitMaxBitRate;

        public HI_P2P_GET_DEV_INFO_EXT(byte[] data) {
            u32Channel = intAt(data, 0);
            // Model and version stay as raw zero-padded bytes; the layout spans 76 bytes, with the
            // last int at offset 72.
            aszSystemModel = copyOf(data, 4, 32);
            aszSystemSoftVersion = copyOf(data, 36, 32);
            u32ChipVersion = intAt(data, 68);
            u32LimitMaxBitRate = intAt(data, 72);
        }
    }

    /** 校验码(16) uid(64) */
    public static class HI_P2P_GET_UUID_CRCKEY {
        public byte[] szCrcKey, szUID;

        public HI_P2P_GET_UUID_CRCKEY(byte[] data) {
            // A 16-byte key followed by a 64-byte uid; a short reply leaves trailing zeros.
            szCrcKey = copyOf(data, 0, 16);
            szUID = copyOf(data, 16, 64);
        }
    }

    public static class HI_P2P_DEV_MOLD {
        public int mold;

        public HI_P2P_DEV_MOLD(byte[] data) {
            mold = intAt(data, 0);
        }
    }

    public static class HI_P2P_DEV_FISH {
        public int fish, mold, type, xcircle, ycircle, rcircle;

        public HI_P2P_DEV_FISH(byte[] data) {
            // Six ints at 4-byte steps, covering 24 bytes.
            fish = intAt(data, 0);
            mold = intAt(data, 4);
            type = intAt(data, 8);
            xcircle = intAt(data, 12);
            ycircle = intAt(data, 16);
            rcircle = intAt(data, 20);
        }
    }

    /** 设备支持的指令：个数(4) 指令(4 * 个数) */
    public static class HI_P2P_FUNCTION {
        public int[] s32Function;

        public HI_P2P_FUNCTION(byte[] data) {
            // The declared count is capped by what the array holds: 12 bytes with a count of 5
            // gives (12 - 4) / 4 = 2 codes, and a negative count gives 0. data must not be null,
            // since its length is read directly.
            int count = Math.max(0, Math.min(intAt(data, 0), (data.length - 4) / 4));
            s32Function = new int[count];
            for (int i = 0; i < count; i++)
                s32Function[i] = intAt(data, 4 + i * 4);
        }
    }

    /** 透传：标志(4，115 分片 101 最后一片) 本片长度(2) 总长度(2) 数据 */
    public static class HI_P2P_TRANSPARENT_CHN_INFO {
        public int u32Flag, u16OnceLen, u16TotalLen;
        public byte[] sData;

        public HI_P2P_TRANSPARENT_CHN_INFO(byte[] data) {
            // getInt and getShort need at least 8 bytes, or a BufferUnderflowException is thrown.
            // sData is everything after that header, whatever u16OnceLen says.
            ByteBuffer b = le(data);
            u32Flag = b.getInt();
            // Masking reads the 16-bit fields as unsigned, so the bytes E8 FD give 65000, not
            // -536.
            u16OnceLen = b.getShort() & 0xffff;
            u16TotalLen = b.getShort() & 0xffff;
            sData = copyOf(data, 8, data.length - 8);
        }
    }

    /** 帧头：标志 长度 时间戳(ms) 帧类型(视频 1 为 I 帧，音频为音频类型)，16 字节 */
    public static class HI_P2P_S_AVFrame {
        public int u32AVFrameFlag, u32AVFrameLen, u32AVFramePTS, u32VFrameType;

        public HI_P2P_S_AVFrame() {
        }

        public void setData(byte[] data) {
            // Reads four ints at offsets 0 to 12; missing bytes give 0.
            u32AVFrameFlag = intAt(data, 0);
            u32AVFrameLen = intAt(data, 4);
            u32AVFramePTS = intAt(data, 8);
            u32VFrameType = intAt(data, 12);
        }

        public static byte[] parseContent(int flag, int len, int pts, int type) {
            return le(16).putInt(flag).putInt(len).putInt(pts).putInt(type).array();
        }
    }

    /** 新回放流帧头：多一个开始结束标志，20 字节 */
    public static class HI_P2P_S_AVFrame_New extends HI_P2P_S_AVFrame {
        public int u32AVStartEndFlag;

        @Override
        public void setData(byte[] data) {
            super.setData(data);
            // The extra int sits at offset 16, after the 16 bytes the base class reads.
            u32AVStartEndFlag = intAt(data, 16);
        }
    }

    /** qos 上报：实测参数 + 设置参数 */
    public static class HI_LIVE_VIDEO_PARAM {
        public HI_P2P_S_VIDEO_PARAM sMeasured, sSet;

        public HI_LIVE_VIDEO_PARAM(HI_P2P_S_VIDEO_PARAM measured, HI_P2P_S_VIDEO_PARAM set) {
            sMeasured = measured;
            sSet = set;
        }

        public byte[] parseContent() {
            // Measured parameters occupy bytes 0 to 27, and set parameters occupy bytes 28 to 55.
            return le(56).put(sMeasured.parseContent()).put(sSet.parseContent()).array();
        }
    }

    /** 录像下载块头：标志(4，115 开始 1 数据 2 结束) 长度(4) 保留(4) */
    public static class HI_P2P_REC_FILE_STREAM_HEAD {
        public int sFileFlag, u32Len;

        public HI_P2P_REC_FILE_STREAM_HEAD() {
        }

        public void setData(byte[] data) {
            // Only the first two ints are read; the reserved third is ignored.
            sFileFlag = intAt(data, 0);
            u32Len = intAt(data, 4);
        }
    }

    /** 录像文件头：标志(4) 视频宽高(8) 音频格式(4) */
    public static class HI_S_SysHeader {
        public int u32SysFlag;
        public HI_S_VideoHeader struVHeader = new HI_S_VideoHeader();
        public int u32AudioFormat;

        public HI_S_SysHeader(byte[] data, int offset) {
            // All four ints are read relative to offset, covering 16 bytes.
            u32SysFlag = intAt(data, offset);
            struVHeader.u32Width = intAt(data, offset + 4);
            struVHeader.u32Height = intAt(data, offset + 8);
            u32AudioFormat = intAt(data, offset + 12);
        }
    }

    public static class HI_S_VideoHeader {
        public int u32Width, u32Height;
    }
}
