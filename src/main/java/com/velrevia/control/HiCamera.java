/*
 * Manages one P2P camera session from connecting through live view, playback, talk, recording and
 * download. connect() starts ThreadConnect_EXT, which resolves a server string from the UID
 * prefix, opens a session, starts the command send and receive threads, logs in, then polls
 * session status every second and reopens the session when it drops. Commands go through
 * sendIOCtrl into a queue drained by ThreadSendIOCtrl. Replies are read by ThreadReceiveIOCtrl and
 * routed through the checkCommand* handlers, which start the media, talk and download threads once
 * the device confirms a request. Frames move from ThreadReceiveFrame through video, audio and
 * record queues to the decode and recording threads, which share the session handle and
 * mVideoPlayProperty without locks.
 */
package com.velrevia.control;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;

import com.velrevia.AesCode.DoAes;
import com.velrevia.base.HiLog;
import com.velrevia.base.HiThread;
import com.velrevia.base.LogUtils;
import com.velrevia.callback.ICameraDownloadCallback;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.callback.ICameraPlayStateCallback;
import com.velrevia.callback.ICameraYUVCallback;
import com.velrevia.coder.EncMp4;
import com.velrevia.coder.H264Decoder;
import com.velrevia.coder.HiAudioSDK;
import com.velrevia.coder.HiCoderBitmap;
import com.velrevia.coder.JPGDecoder;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.content.HiCommandFunction;
import com.velrevia.data.FrameData;
import com.velrevia.data.FrameData_New;
import com.velrevia.data.FrameQueue;
import com.velrevia.data.HiAudioPlay;
import com.velrevia.data.HiAudioRecord;
import com.velrevia.data.HiDeviceInfo;
import com.velrevia.data.HiVideoPlayProperty;
import com.velrevia.data.SendIOCtrlData;
import com.velrevia.data.SendIOCtrlQueue;
import com.velrevia.getuid.HiUID;
import com.velrevia.sdk.VelreViaP2P;
import com.velrevia.sdk.VelreViaSDK;
import com.velrevia.sdk.HiQos;
import com.velrevia.tools.HiRingBuffer;
import com.velrevia.tools.Packet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * 摄像机类
 * */
public class HiCamera  implements Serializable{

    private final static String[] limit={"WWWW","TTTT","UUUU"};
    /** 连接状态  disconnected **/
    public final static int		CAMERA_CONNECTION_STATE_DISCONNECTED = 0;
    /** 连接状态  connecting **/
    public final static int		CAMERA_CONNECTION_STATE_CONNECTING = 1;
    /** 连接状态  connected **/
    public final static int		CAMERA_CONNECTION_STATE_CONNECTED = 2;
    /** 连接状态 登录成功**/
    public final static int		CAMERA_CONNECTION_STATE_LOGIN = 4;
    /** 连接状态  WRONG_PASSWORD **/
    public final static int		CAMERA_CONNECTION_STATE_WRONG_PASSWORD = 3;
    /** 连接状态  UID_ERROR **/
    public final static int	CAMERA_CONNECTION_STATE_UIDERROR = -8;
    /** 通道状态  故障 **/
    public final static int		CAMERA_CHANNEL_STREAM_ERROR = 5;

    /** 通道状态  数据通道故障**/
    public final static int		CAMERA_CHANNEL_CMD_ERROR = 6;
    private final static long serialVersionUID = 1L;
    public byte[] saveuid;
    /**
     * Session handle, or -1 when no session is open. Every worker loop checks for a negative value
     * and idles. The connect thread, the receive threads and stopThread close the session and set
     * it back to -1, and the connect thread's status poll treats -1 as a lost session and
     * reconnects.
     */
    private volatile int mSessionHandle = -1;
    /**
     * Only written through setConnectState, which also notifies the session listeners.
     * ThreadReceiveIOCtrl delivers alarm-channel replies only while it equals
     * CAMERA_CONNECTION_STATE_LOGIN, and that state is set only after the 16700 reply is checked.
     */
    private volatile int mConnectState = CAMERA_CONNECTION_STATE_DISCONNECTED;

    /**
     * Command used to push video parameters. It starts as 12546; the reply to 61441 switches it to
     * 61442 when the device answers with a non-negative size, or back to 12546 (also clearing
     * isQos) on failure. checkCommandLiveView treats a reply to either value as the cue to send
     * the live request 4097.
     */
    public volatile int  CMD_SET_VIDEO_PARAM=12546;


    /**
     * UID and credentials. login() and login_EXT() read the username and password each time they
     * run, so setter changes apply at the next login, including one triggered by an automatic
     * reconnect.
     */
    private String mUid;
    private String mUsername;
    private String mPassword;

    /**
     * Commands queued by sendIOCtrl and drained one at a time by ThreadSendIOCtrl. The queue is
     * cleared by startIOThread, login, login_EXT and reconnect, so commands queued before or
     * during a previous session are dropped rather than sent on the new one.
     */
    private SendIOCtrlQueue mSendIOCtrlQueue = null;
    /**
     * Filled by ThreadReceiveFrame and drained by ThreadDecodeVideo. Besides video frames it
     * carries frames with the three marker flags, which are queued even when isShowVideo is false.
     * PauseLiveShow, stopLiveShow and stopPlayback empty it.
     */
    private FrameQueue mVideoFrameQueue = null;
    /**
     * Audio frames queued by ThreadReceiveFrame only while listening or on receive channel 3, and
     * drained by ThreadDecodeAudio.
     */
    private FrameQueue mAudioFrameQueue = null;
    /**
     * Feeds ThreadRecording: the receive thread adds video frames while isRecording is set, and
     * ThreadDecodeAudio adds decoded audio through recordingMp4Audio. ThreadRecording empties it
     * when it starts so frames from before the request are not written.
     */
    private FrameQueue mRecordFrameQueue = null;

    /**
     * Each worker field is set by its start* method only when null and is stopped and nulled by
     * its stop* method, so a non-null field is what stops a second copy of that worker from
     * starting.
     */
    private ThreadConnect_EXT mThreadConnect = null;	//连接线程
    private ThreadSendIOCtrl mThreadSendIOCtrl = null;
    private ThreadReceiveIOCtrl mThreadReceiveIOCtrl = null;
    private ThreadReceiveFrame mThreadReceiveFrame = null;
    private ThreadDecodeAudio mThreadDecodeAudio = null;
    private ThreadDecodeVideo mThreadDecodeVideo = null;
    private ThreadQos mThreadQos = null;
    private ThreadSendAudio mThreadSendAudio = null;
    private ThreadP2PAlarm mThreadP2PAlarm = null;
    private ThreadRecording mThreadRecording = null;
    private ThreadReceiveDownloadVideo mThreadDownload = null;
    /**
     * Copied from the status poll's connect_mode output every second and reset to -1 when the
     * session closes. startLiveShow passes it into the video parameters and ThreadQos passes it to
     * HiQos.HiImprove.
     */
    private volatile int mConnectMode = -1;
    private List<ICameraIOSessionCallback> mCameraIOSessionCallback = null;
    private List<ICameraPlayStateCallback> mCameraPlayStateCallback = null;
    private List<ICameraDownloadCallback> mCameraDownloadCallback = null;
    private List<ICameraYUVCallback> mCameraYUVCallback = null;
    /**
     * Number of failed session-open attempts the connect thread tolerates. startThread and
     * reconnect both reset it to 10, so a value from setReconnectTimes only lasts until the next
     * of those calls.
     */
    private volatile int mReconnectTimes = 10;
    /**
     * Describes the current live or playback stream: size, audio type, receive channel, listening
     * and recording flags and QoS counters. startLiveShow and startPlayback replace it, and
     * stopPlayback nulls it. Most worker threads read it on every pass and idle or skip work while
     * it is null.
     */
    private volatile HiVideoPlayProperty mVideoPlayProperty = null;
    /**
     * Table of commands the device supports, filled from the 61445 reply; getCommandFunction reads
     * it to choose the playback command.
     */
    private HiCommandFunction mCmdFunc = null;
    /**
     * Filled from the 16663 reply; its chip version feeds HiQos and the MP4 encoder, and its
     * bit-rate limit flag feeds HiQos.HiImprove.
     */
    private HiDeviceInfo mDeviceInfo = null;
    /**
     * Download state. download_param is stored from the 16689 reply and read by
     * ThreadReceiveDownloadVideo. Path and file name come from startDownloadRecording, and all
     * three are cleared 100 ms after stopDownloadRecording.
     */
    private VelreViaDefines.HI_P2P_START_REC_UPLOAD_RESP_EXT download_param = null;
    private String download_path = null;
    private String download_file = null;
    /**
     * View that receives decoded YUV frames. DoDecodeVideo and ShowPic do not draw while it is
     * null, and DoDecodeVideo also skips the YUV listeners in that case.
     */
    private HiGLMonitor mMonitor = null;
    /**
     * Static, so every HiCamera shares one context and each constructor call replaces it.
     * FindP2PSer and getappname need it for the UID lookup and the package name.
     */
    private static Context mContext = null;

    /**
     * Sent in the talk request by startTalk and passed to HiAudioRecord.init when the send-audio
     * thread starts, so a change applies at the next talk session.
     */
    private int talkAudioType = 0;
    /**
     * ThreadReceiveFrame starts the QoS thread only while this is true and frames come on receive
     * channel 2. A failed 61441 reply clears it.
     */
    private boolean isQos = true;
    private boolean isP2PAlarm = true;
    /**
     * When false, ThreadReceiveFrame drops video frames before queueing them. Recording copies and
     * QoS counters are still updated.
     */
    private boolean isShowVideo = true;
    /**
     * Passed to HiAudioPlay.audioPlay with every audio slice. The decode thread keeps draining the
     * audio queue whatever its value.
     */
    private boolean isPlayAudio = true;
    /**
     * Set by startDownloadRecording2 when fileType is 2. ThreadReceiveDownloadVideo then writes
     * the raw payload to a .h264 file instead of muxing it into MP4.
     */
    private boolean isdownH264file=false;//是否下载原视频文件
    /**
     * Set by the start methods and cleared by the stop methods. Reply handlers start media, talk
     * or download threads only while it is true, so a confirmation arriving after a stop does not
     * restart them. Live view, playback, talk and download all share this one flag.
     */
    private boolean isStart = false;
    /**
     * Number of bytes already reassembled into bytTransparentRecv from 16736 chunks. It is reset
     * to 0 after a complete message is delivered or a chunk would overflow the 5000-byte buffer.
     */
    public int TransparentRecvlen= 0;
    public int Transparentlen= 5000;

    public byte[] bytTransparentRecv = new byte[Transparentlen];
    public byte[] bytTransparentSend = new byte[Transparentlen];
    /**
     * Set when command 16756 is sent. While true, each pass of ThreadReceiveIOCtrl makes an extra
     * read on channel 1 with a 15 s timeout into a 262176-byte buffer. It is cleared only when a
     * 16756 reply is read, so other replies on that channel leave it set for the next pass.
     */
    private boolean isGetAlarmLog=false;
    /**
     * Set by startLiveShow. The first 12546/61442 reply then sends the live request 4097 and
     * clears it, so the live request always follows the parameter set and is sent once.
     */
    private boolean isOpenLineShow=false;
    /**
     * First argument of every VelreViaP2P call. The constructor sets it from the UID prefix and
     * FindP2PSer overwrites it. A value of 1 also makes the talk and audio paths treat each audio
     * frame as five recorder-sized chunks.
     */
    private int P2P_SDK_VERSION ;
    /**
     * 1 selects the encrypted login and makes commands, replies and the first 96 bytes of I-frames
     * pass through DoAes. FindP2PSer sets it from the lookup result. login_EXT() sets it to -1
     * when the encryption context cannot be created, and the connect thread turns any value other
     * than 1 into 0 before a plain login.
     */
    private int login_EXT=0;
    /**
     * Encryption context from DoAes.P2PInitEDncrypt; 0 means none. login_EXT() releases the old
     * one before creating another, and disconnect releases it together with its mutex.
     */
    private long p2penhand=0;
    /**
     * Set to 1 only when a 16768 playback reply starts the playback threads, and reset to 0 by
     * startLiveShow. While it is 1, the receive, video decode and audio decode threads use the
     * FrameData_New read and queue calls.
     */
    private int Playbackonline =0;
    /**
     * Taken from the 16760 or 16761 reply, or 0 when the reply is empty or an error. getmold
     * returns it, and a value of 1 forces video quality 1 in startLiveShow and ThreadQos.
     */
    private int fishmode = 0;
    /**
     * 64 bytes filled by each HIP2PSessionStatus poll. getAddr reads three 20-byte slices of it.
     */
    private byte[] sessionInfo = new byte[64];
    /**
     * Decode-progress flags shared with ThreadDecodeVideo, which resets all three when it starts.
     * isFirstIFrame makes decoding wait for an I-frame, IsSnapFrame limits the play-start callback
     * to one per decode thread, and isDecodeBuffer lets getYuvBuffer return data only after a
     * successful decode.
     */
    boolean isFirstIFrame = false;
    Boolean IsSnapFrame = false;
    private boolean isDecodeBuffer = false;
    /**
     * Server string passed to HIP2PSessionOpenByServer by ThreadConnect_EXT. FindP2PSer replaces
     * it when the UID has a dash at index 1 to 6; otherwise this initial value is used.
     */
    private String server="EJLXEKLTLKIFAUHULRICEESWLNIHPGIDAOEPHXSQEHEMIBPALQIAEREKENLKIEEOHUHWEEELEG-$$";

    public boolean isQos() {
        return isQos;
    }
    public void setQos(boolean isQos) {
        this.isQos = isQos;
    }

    public int getTalkAudioType() {
        return talkAudioType;
    }
    /**
     * Only stored; it takes effect at the next startTalk and the next ThreadSendAudio start.
     */
    public void setTalkAudioType(int talkAudioType) {
        this.talkAudioType = talkAudioType;
    }

    public boolean isP2PAlarm() {
        return isP2PAlarm;
    }

    /**
     * Clearing the flag stops a running alarm thread at once. Setting it true starts nothing here;
     * it only lets startP2PAlarmThread run later.
     */
    public void setP2PAlarm(boolean isP2PAlarm) {
        this.isP2PAlarm = isP2PAlarm;
        if(isP2PAlarm == false){
            stopP2PAlarmThread();
        }
    }

    /**
     * Stores credentials and context and chooses the SDK version from the UID's first four
     * characters. It then creates the listener lists, queues, command-function table and device
     * info. No connection is opened until connect().
     */
    public HiCamera(Context context,String uid,String user,String pwd) {
        HiLog.e("new  HiCamera    start   ");
        mUid = uid;
        mUsername = user;
        mPassword = pwd;
        mContext = context;
        P2P_SDK_VERSION=0;

        // The prefix is read only when the UID is longer than four characters. A case-insensitive
        // match on one of the nine prefixes gives version 1, so "xxxx1234" selects 1; a null or
        // four-character UID keeps 0.
        if (uid != null && uid.length() > 4) {
            String tmp = uid.substring(0, 4);
                    //FFFF GGGG HHHH IIII JJJJ KKKK XXXX YYYY ZZZZ
                    if (tmp.equalsIgnoreCase("FFFF") || tmp.equalsIgnoreCase("GGGG") || tmp.equalsIgnoreCase("HHHH")
                            || tmp.equalsIgnoreCase("IIII") || tmp.equalsIgnoreCase("JJJJ") || tmp.equalsIgnoreCase("KKKK")
                            || tmp.equalsIgnoreCase("XXXX") || tmp.equalsIgnoreCase("YYYY") || tmp.equalsIgnoreCase("ZZZZ")  ) {


                    P2P_SDK_VERSION=1;
                    }
                    else {
                         P2P_SDK_VERSION=0;
                    }

        }


        // Synchronized wrappers, because register and unregister calls come from the caller's
        // thread while worker threads dispatch to the same lists.
        mCameraIOSessionCallback = Collections.synchronizedList(new Vector<ICameraIOSessionCallback>());
        mCameraPlayStateCallback = Collections.synchronizedList(new Vector<ICameraPlayStateCallback>());
        mCameraDownloadCallback = Collections.synchronizedList(new Vector<ICameraDownloadCallback>());
        mCameraYUVCallback = Collections.synchronizedList(new Vector<ICameraYUVCallback>());
        mSendIOCtrlQueue = new SendIOCtrlQueue();
        mVideoFrameQueue = new FrameQueue();
        mAudioFrameQueue = new FrameQueue();
        mRecordFrameQueue = new FrameQueue();
        mCmdFunc = new HiCommandFunction();
        mDeviceInfo = new HiDeviceInfo();

    }

    /**
     * 连接摄像机
     * @see #disconnect()
     * @see #getConnectState()
     * */
    public void connect() {
        HiLog.i("rehghhhhhhhhhhhhhhhhhh"+getUid());
        // Only one connect thread exists at a time, so a second call while it is running does
        // nothing. disconnect nulls the field, which lets a later call build a fresh thread.
        if (mThreadConnect == null) {
            mThreadConnect = new ThreadConnect_EXT();
            mThreadConnect.startThread();
        }
    }

    /**
     * 断开摄像机连接
     * @see #connect()
     * */
    public void disconnect() {
        // The connect thread is stopped first: its stopThread closes the session, sets the handle
        // to -1 and reports DISCONNECTED. The QoS, media, IO and talk workers are stopped after
        // that. disconnect is also called from worker threads (the connect loop and login-reply
        // handling), so it can run on the very thread it stops.
        HiLog.e("disconnect"+getUid());
       //关闭连接线程
        if (mThreadConnect != null){
            mThreadConnect.stopThread();
        }
            mThreadConnect = null;
        HiLog.e("disconnect");
        stopQosThread();//停码流线程
        HiLog.e("disconnect"+getUid());
        stopLiveViewThread();//停监听线程
        HiLog.e("disconnect");
        stopIOThread();//断连接
        HiLog.e("disconnect");
        stopTalk(); //停语音线程
        HiLog.e("disconnect"+getUid());
        // The mutex is released before the encryption context, in the reverse order of
        // login_EXT(), which creates the context and then calls InitMutex.
        if(p2penhand!=0){
            DoAes.DInitMutex(p2penhand);
            DoAes.P2PDinitEDncrypt(p2penhand);
        }
        p2penhand=0;
        HiLog.e("disconnect"+getUid());
    }

    /**
     * 开始监听视频
     * @see #stopLiveShow()
     * @param streamType 视频流类型
     * @param monitor 视频显示视图
     * */
    public void startLiveShow(int streamType, HiGLMonitor monitor) {
        // Starting live view is a three-step exchange. This method sends the video parameter
        // command; the reply makes checkCommandLiveView send the live request 4097; the 4097 reply
        // fills mVideoPlayProperty and starts the receive and decode threads. If a previous
        // property exists with a different stream type, the old receive channel is restarted
        // first.
        mMonitor = monitor;
        isStart = true;
        isPlayAudio=true;
        Playbackonline=0;
        if(mVideoPlayProperty != null){
            HiLog.e("startLiveShow::::"+streamType+":::"+(mVideoPlayProperty.streamType==1?0:1));
            if(streamType != mVideoPlayProperty.streamType){
                VelreViaP2P.HIP2PStartChannel(P2P_SDK_VERSION,mSessionHandle, mVideoPlayProperty.receiveChannel, 5);
            }
            mVideoPlayProperty = null;
        }
        // A new property is built from the requested stream type and the current connect mode, so
        // the QoS counters and listening and recording flags start fresh for this stream.
        mVideoPlayProperty = new HiVideoPlayProperty(new VelreViaDefines.HI_P2P_S_VIDEO_PARAM(streamType,mConnectMode));
        // Mold 1 devices always get quality 1, the same rule ThreadQos applies when it changes the
        // parameters.
        if(1 == getmold()){
            mVideoPlayProperty.video_param.u32Quality = 1;
        }
        mVideoPlayProperty.video_param.u32Cbr = 0;
        isOpenLineShow=true;
        sendIOCtrl(CMD_SET_VIDEO_PARAM, mVideoPlayProperty.video_param.parseContent());
    }


    /**
     * 设置视频显示视图
     * @see #startLiveShow(int, HiGLMonitor)
     * @param monitor 视频显示视图
     * */
    public void setLiveShowMonitor(HiGLMonitor monitor){
        if(monitor == null)
            return;
        mMonitor = monitor;
    }

    /**
     * 停止监听视频
     * @see #startLiveShow(int, HiGLMonitor)
     * */
    public void stopLiveShow() {
        // isStart is cleared first so that a late 4097 reply cannot start threads. The rest of the
        // teardown is posted 100 ms later on a Handler built from the calling thread, so the
        // caller must have a Looper, such as the main thread. mVideoPlayProperty is kept, which
        // lets the next startLiveShow compare stream types.
        isStart = false;

            if (mVideoPlayProperty == null)
                return;
            stopQosThread();//停码流线程
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The stop command 4098 is queued before the local threads are torn down. The
                // queues are emptied last so leftover frames are not decoded by the next session.
                sendIOCtrl(4098, null);

                stopRecording();
                stopLiveViewThread();//停监听线程

                HiLog.e("-----------stopLiveShow------------:"+mThreadConnect);
                stopTalk(); //停语音线程

                if (mVideoFrameQueue != null)
                    mVideoFrameQueue.removeAll();
                if (mAudioFrameQueue != null)
                    mAudioFrameQueue.removeAll();
                if (mRecordFrameQueue != null)
                    mRecordFrameQueue.removeAll();

            }
        }, 100);
    }



    /**
     * 继续刷新监听接收到的数据
     * @see #PauseLiveShow()
     * */
    public void ResumeLiveShow() {
        isShowVideo = true;
    }

    /**
     * 暂停刷新监听接收到的数据
     * @see #ResumeLiveShow()
     * */
    public void PauseLiveShow() {
        // Frames already queued are dropped so resuming does not show stale images. Later video
        // frames are discarded in ThreadReceiveFrame while isShowVideo is false.
        if (mVideoFrameQueue != null)
            mVideoFrameQueue.removeAll();
        isShowVideo = false;
    }

    /**
     * 非监听状态打开声音监听
     * @see #stopListening()
     * */
    public void startListening() {
        // Needs an active stream property. isListening is set only when the 12547 reply arrives,
        // and until then ThreadReceiveFrame keeps dropping audio frames on channels other than 3.
        if(mVideoPlayProperty == null)
            return;
        isPlayAudio=true;
        sendIOCtrl(12547, null);//打开声音监听
    }

    /**
     * 非监听状态关闭声音监听
     * @see #startListening()
     * */
    public void stopListening() {
        // Playback stops at once through isPlayAudio. isListening, which gates queueing, is
        // cleared only when the 12548 reply arrives.
        sendIOCtrl(12548, null);//关闭声音监听
        isPlayAudio=false;
    }

    /**
     * 暂停播放监听声音，暂停后监听接收到的声音数据不进行解码播放
     * @see #stopListening()
     * @see #ResumePlayAudio()
     * */
    public void PausePlayAudio()
    {
        // Only the flag passed to audioPlay changes; the decode thread still drains the queue.
        isPlayAudio=false;
    }

    /**
     * 恢复播放监听声音，设置后可播放监听接收到的声音数据
     * @see #startListening()
     * @see #PausePlayAudio()
     * */
    public void ResumePlayAudio()
    {
        isPlayAudio=true;
    }


    /**
     * 开始双向语音对讲
     * @see #stopTalk()
     * */
    public void startTalk(){
        // Only requests talk. The send-audio thread starts when the 4113 reply reaches
        // checkCommandTalk, and only if isStart is still true at that point.
        isStart = true;
        sendIOCtrl(4113, VelreViaDefines.HI_P2P_S_TALK_REQ.parseContent(0,talkAudioType));
    }

    /**
     * 关闭双向语音对讲
     * @see #startTalk()
     * */
    public void stopTalk(){
        // The stop request is queued and the send thread is stopped without waiting for a reply.
        // Clearing isStart also affects live view, playback and download, which read the same
        // flag.
        isStart = false;
        sendIOCtrl(4114, null);
        stopSendAudioThread();
    }

    /**
     * 开始回放视频
     * @see #stopPlayback()
     * @param startTime 回放开始时间
     * @param monitor 回放视频显示视图
     * */
    public void startPlayback(VelreViaDefines.STimeDay startTime, HiGLMonitor monitor) {
        // The playback command is chosen from the device's function table: 16768 first, then
        // 16733, otherwise 8195, each carrying the start time and 1. The playback threads start
        // only when the matching reply passes checkCommandPlayback. A null start time returns
        // before anything is sent, but isStart has already been set.
        isStart = true;
        if(startTime == null)
            return;
        isPlayAudio=true;
        mMonitor = monitor;
        if(mVideoPlayProperty != null){
            mVideoPlayProperty = null;
        }
        mVideoPlayProperty = new HiVideoPlayProperty(startTime);
        // The receive channel comes from the new property and is restarted with argument 10 before
        // the play request is sent.
        VelreViaP2P.HIP2PStartChannel(P2P_SDK_VERSION,mSessionHandle, mVideoPlayProperty.receiveChannel, 10);
        if(mVideoPlayProperty != null && mVideoPlayProperty.mPlaybackStartTime != null){
            if (getCommandFunction(16768))
                sendIOCtrl(16768, VelreViaDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(0, (short)1, mVideoPlayProperty.mPlaybackStartTime));
            else if (getCommandFunction(16733))
                sendIOCtrl(16733, VelreViaDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(0, (short)1, mVideoPlayProperty.mPlaybackStartTime));
            else
                sendIOCtrl(8195, VelreViaDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(0, (short)1, mVideoPlayProperty.mPlaybackStartTime));

        }
    }

    /**
     * 关闭回放视频
     * @see #startPlayback(VelreViaDefines.STimeDay startTime, HiGLMonitor monitor)
     * */
    public void stopPlayback() {
        // Sends the same command that startPlayback would choose, with 2 in place of 1. The
        // property is nulled before the threads are stopped, so a thread still running sees null
        // and idles. Without a property it only stops the threads.
        isStart = false;
        if (mVideoPlayProperty == null){
            stopPlaybackThread();
            return;
        }

        if (getCommandFunction(16768))
            sendIOCtrl(16768, VelreViaDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(0, (short)2, mVideoPlayProperty.mPlaybackStartTime));
        else if (getCommandFunction(16733))
            sendIOCtrl(16733, VelreViaDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(0, (short)2, mVideoPlayProperty.mPlaybackStartTime));
        else
            sendIOCtrl(8195, VelreViaDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(0, (short)2, mVideoPlayProperty.mPlaybackStartTime));
        mVideoPlayProperty = null;
        stopPlaybackThread();//停监听线程
        if (mVideoFrameQueue != null)
            mVideoFrameQueue.removeAll();
        if (mAudioFrameQueue != null)
            mAudioFrameQueue.removeAll();
    }

    /**
     * 设置回放视频显示视图
     * @see #startPlayback(VelreViaDefines.STimeDay startTime, HiGLMonitor monitor)
     * */
    public void setPlaybackMonitor(HiGLMonitor monitor){
        // Unlike setLiveShowMonitor, this accepts null, which makes DoDecodeVideo stop drawing and
        // stop calling YUV listeners.
        mMonitor = monitor;
    }


    /**
     * 开始录像
     * @param savePath 录像保存路径
     * @see #stopRecording()
     * */
    public void startRecording(String savePath) {
        // Recording works only on receive channel 2 and otherwise returns silently. Path and flag
        // are set before the thread starts: ThreadRecording reads the path to create the MP4 file,
        // and ThreadReceiveFrame checks isRecording before copying frames into the record queue.
        if(mVideoPlayProperty == null)
            return;
        if(mVideoPlayProperty.receiveChannel != 2)
            return;
        mVideoPlayProperty.recordingPath = savePath;
        mVideoPlayProperty.isRecording = true;
        startRecordingThread();
    }

    /**
     * 停止录像
     * @see #startRecording(String savePath)
     * */
    public void stopRecording() {
        // Clearing the flag stops the receive and audio threads from feeding the record queue
        // before the thread itself is stopped. The thread then closes the MP4 file and reports
        // state 4 if it had begun writing.
        if(mVideoPlayProperty != null){
            mVideoPlayProperty.recordingPath = null;
            mVideoPlayProperty.isRecording = false;
        }
        stopRecordingThread();
    }


    /**
     * 开始下载录像
     * @param startTime 录像开始时间
     * @param download_path 录像保存路径
     * @param download_file 录像文件名称
     * @see #stopDownloadRecording()
     * */
    public void startDownloadRecording(VelreViaDefines.STimeDay startTime,String download_path,String download_file) {
        // Always saves as MP4, because isdownH264file is cleared. Channel 5 is started because
        // ThreadReceiveDownloadVideo reads from it. The download thread is started by
        // checkCommandDownload when the 16689 reply arrives, if isStart is still set.
        isStart = true;
        isdownH264file = false;
        VelreViaDefines.HI_P2P_START_REC_UPLOAD_REQ_EXT tmp =  new VelreViaDefines.HI_P2P_START_REC_UPLOAD_REQ_EXT(startTime, 2);
        this.download_path = download_path;
        this.download_file = download_file;
        VelreViaP2P.HIP2PStartChannel(P2P_SDK_VERSION,mSessionHandle,5, 10);
        sendIOCtrl(16689, tmp.parseContent());
    }

    /**
     * 开始下载录像
     * @param startTime 录像开始时间
     * @param download_path 录像保存路径
     * @param download_file 录像文件名称
     *@param fileType     录像文件存储类型，2 时存储为H264，其它存储为MP4
     * @see #stopDownloadRecording()
     * */
    public void startDownloadRecording2(VelreViaDefines.STimeDay startTime,String download_path,String download_file,int fileType) {
        // fileType 2 selects the raw .h264 output. It matters only when the device reports file
        // type 0; type 1 is always written as .avi.
        isStart = true;
        isdownH264file = false;
        if (fileType == 2) {
            isdownH264file = true;
        }
        VelreViaDefines.HI_P2P_START_REC_UPLOAD_REQ_EXT tmp =  new VelreViaDefines.HI_P2P_START_REC_UPLOAD_REQ_EXT(startTime, 2);
        this.download_path = download_path;
        this.download_file = download_file;
        VelreViaP2P.HIP2PStartChannel(P2P_SDK_VERSION,mSessionHandle,5, 10);
        sendIOCtrl(16689, tmp.parseContent());
    }

    /**
     * 停止下载录像
     * @see #startDownloadRecording(VelreViaDefines.STimeDay, String, String)
     * */
    public void stopDownloadRecording() {
        // The stop request is sent at once. The thread stop, the field reset and HIP2PStopRead run
        // 100 ms later on a Handler built from the calling thread, so the caller needs a Looper.
        isStart = false;
        HiLog.e("--------stopDownloadRecording-------");
        sendIOCtrl(16675, VelreViaDefines.HI_P2P_STOP_REC_UPLOAD_REQ.parseContent(0));
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopDownloadThread();
                download_path = null;
                download_file = null;
                download_param = null;
                VelreViaP2P.HIP2PStopRead(P2P_SDK_VERSION);
            }
        }, 100);

    }

    /**
     * 发送摄像机指令，无返回
     * @param type 指令类型
     * @param IOCtrlBuf 指令
     * */
    public void sendIOCtrl(int type, byte[] IOCtrlBuf) {
        // Command 16756 also arms the long channel-1 read in ThreadReceiveIOCtrl. Commands queued
        // while the send thread is missing wait in the queue, but startIOThread clears the queue
        // when a session opens, so commands sent before connecting are lost.
        if(type==16756)
        {
            isGetAlarmLog=true;
        }
        mSendIOCtrlQueue.Enqueue(type, IOCtrlBuf);
        if (mThreadSendIOCtrl != null) {
            mThreadSendIOCtrl.wakeup();
        }
    }

    /**
     * 获取截图
     * @return 返回缩放前截图
     * */
    public Bitmap getSnapshot(){
        // Converts the decode thread's latest YUV frame at the stream's size. It returns null
        // until the first successful decode or when the size is outside 1..5000. The RGB array
        // holds w*h*3 bytes, but an RGB_565 bitmap copies only w*h*2: for 1280x720 that is
        // 1,843,200 of the 2,764,800 bytes.
        HiLog.e("saveSnapshot");
        if (mThreadDecodeVideo == null)
            return null;
        if (mVideoPlayProperty == null)
            return null;
        byte[] mCurrentYuv = mThreadDecodeVideo.getYuvBuffer();
        if (mCurrentYuv == null)
            return null;
        int screenWidth = mVideoPlayProperty.width;
        int screenHeight = mVideoPlayProperty.height;
        if (screenWidth <= 0 || screenHeight <= 0||screenWidth>5000||screenHeight>5000)
            return null;

        HiLog.e("getSnapshot:" + screenWidth + "height:" + screenHeight);
        byte[] rgb = new byte[screenWidth * screenHeight * 3];
        HiLog.e("getSnapshot:" + screenWidth + "height:" + screenHeight);
        HiCoderBitmap.YUVToRGB565 (mCurrentYuv,  screenWidth, screenHeight, rgb);
        HiLog.e("getSnapshot:" + screenWidth + "height:" + screenHeight);
        ByteBuffer buffer = ByteBuffer.wrap(rgb);
        Bitmap bmp = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
        if (buffer != null)
            bmp.copyPixelsFromBuffer(buffer);
        return bmp;
    }

    /**
     * 获取截图
     * @return 返回缩放后截图
     * @param mode  1   需要进行截图缩放     0	原图像返回（不缩放）
     * @param outWidth 缩放的目标宽度（mode为1时有效）
     * @param  outHeight 缩放的目标高度（mode为1时有效）
     * */
    public Bitmap getSnapshot_EXT(int mode , int outWidth, int outHeight) {

        // Scales only when mode is 1, both targets are positive and the source is larger in at
        // least one dimension; otherwise it behaves like getSnapshot and the output takes the
        // source size. A scaled result is used only if its length equals the I420 size, such as
        // 640x360 giving 345,600 bytes. If that check fails, an empty bitmap of the target size is
        // returned.
        HiLog.e("saveSnapshot");
        if (mThreadDecodeVideo == null)
            return null;
        if (mVideoPlayProperty == null)
            return null;
        byte[] mCurrentYuv = mThreadDecodeVideo.getYuvBuffer();
        if (mCurrentYuv == null)
            return null;
        int screenWidth = mVideoPlayProperty.width;
        int screenHeight = mVideoPlayProperty.height;
        if (screenWidth <= 0 || screenHeight <= 0||screenWidth>5000||screenHeight>5000)
            return null;

        HiLog.e("getSnapshot:" + screenWidth + "height:" + screenHeight);
        ByteBuffer buffer=null;
        if (1 == mode&& outWidth > 0&&outHeight>0&&(screenWidth>outWidth||screenHeight>outHeight))
        {
            int outLen[] = new int[1];
            byte[] rgb = new byte[outWidth * outHeight * 3];
            HiLog.e("getSnapshot:" + screenWidth + "height:" + screenHeight);
            byte[]yuv= JPGDecoder.HIJPGDec_swsscaleYUV(mCurrentYuv,screenWidth,screenHeight,  outWidth,outHeight,  outLen);
            HiLog.e("getSnapshot:" + outWidth + "height:" + outHeight + ":::::::" + outLen[0]);
            if (outLen[0] == (outWidth * outHeight * 3) / 2) {
                HiCoderBitmap.YUVToRGB565(yuv, outWidth, outHeight, rgb);
                buffer = ByteBuffer.wrap(rgb);
            }
        }
       else
        {
            byte[] rgb = new byte[screenWidth * screenHeight * 3];
            HiLog.e("getSnapshot:" + screenWidth + "height:" + screenHeight);
            HiCoderBitmap.YUVToRGB565(mCurrentYuv, screenWidth, screenHeight, rgb);
            HiLog.e("getSnapshot:" + screenWidth + "height:" + screenHeight);
            buffer = ByteBuffer.wrap(rgb);
            outWidth=screenWidth;
            outHeight=screenHeight;
        }
        Bitmap bmp = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.RGB_565);
        if (buffer != null)
            bmp.copyPixelsFromBuffer(buffer);
        return bmp;
    }
    //开始IO操作线程，连接后立即开启，退出连接时关闭
    private void startIOThread() {
        // The queue is cleared before the threads start so a new session never sends commands left
        // from an earlier one. Threads already running are kept.
        if (mSendIOCtrlQueue != null)
            mSendIOCtrlQueue.removeAll();
        if (mThreadSendIOCtrl == null) {
            mThreadSendIOCtrl = new ThreadSendIOCtrl();
            mThreadSendIOCtrl.startThread();
        }
        if (mThreadReceiveIOCtrl == null) {
            mThreadReceiveIOCtrl = new ThreadReceiveIOCtrl();
            mThreadReceiveIOCtrl.startThread();
        }
    }
    //关闭IO操作线程
    private void stopIOThread() {
        // Also called from disconnect, which can run on the receive thread, so that thread can be
        // stopping itself here.
        if (mThreadSendIOCtrl != null) {
            mThreadSendIOCtrl.stopThread();
        }
        if (mThreadReceiveIOCtrl != null) {
            mThreadReceiveIOCtrl.stopThread();
        }
        mThreadSendIOCtrl = null;
        mThreadReceiveIOCtrl = null;
    }

    //开启拉取p2p alarm 线程
    private void startP2PAlarmThread(){
        // Respects isP2PAlarm. The alarm thread reads channel 4, which ThreadReceiveIOCtrl also
        // polls on every pass.
        if(!isP2PAlarm)
            return;
        if (mThreadP2PAlarm == null) {
            mThreadP2PAlarm = new ThreadP2PAlarm();
            mThreadP2PAlarm.startThread();
        }
    }

    //停止拉取p2p alarm 线程
    private void stopP2PAlarmThread(){
        if (mThreadP2PAlarm != null) {
            mThreadP2PAlarm.stopThread();
        }
        mThreadP2PAlarm = null;
    }

    //开启实时监听线程，视频显示线程 音频播放线程
    private void startLiveViewThread() {
        // Called from the 4097 reply. ThreadDecodeVideo waits for a property and takes its size
        // once, so the property must be set before that reply arrives.
        HiLog.e("----startLiveViewThread----");
        if (mThreadReceiveFrame == null) {
            mThreadReceiveFrame = new ThreadReceiveFrame();
            mThreadReceiveFrame.startThread();
        }
        if (mThreadDecodeAudio == null) {
            mThreadDecodeAudio = new ThreadDecodeAudio();
            mThreadDecodeAudio.startThread();
        }
        if (mThreadDecodeVideo == null) {
            mThreadDecodeVideo = new ThreadDecodeVideo();
            mThreadDecodeVideo.startThread();
        }
    }

    //停止实时监听线程，视频显示线程 音频播放线程
    private void stopLiveViewThread() {
        // Also run by stopLiveShow's delayed task and by disconnect, so live view is fully torn
        // down either way.
        if (mThreadReceiveFrame != null) {
            mThreadReceiveFrame.stopThread();
        }
        if (mThreadDecodeVideo != null) {
            mThreadDecodeVideo.stopThread();
        }
        if (mThreadDecodeAudio != null) {
            mThreadDecodeAudio.stopThread();
        }

        mThreadReceiveFrame = null;
        mThreadDecodeVideo = null;
        mThreadDecodeAudio = null;
    }

    //开启视频回放监听线程 ，视频显示线程，音频播放线程
    private void startPlaybackThread() {
        // Uses the same three thread fields as live view, so if the threads are already running,
        // from live view or an earlier playback, this call starts nothing new.
        if (mThreadReceiveFrame == null) {
            mThreadReceiveFrame = new ThreadReceiveFrame();
            mThreadReceiveFrame.startThread();
        }
        if (mThreadDecodeAudio == null) {
            mThreadDecodeAudio = new ThreadDecodeAudio();
            mThreadDecodeAudio.startThread();
        }
        if (mThreadDecodeVideo == null) {
            mThreadDecodeVideo = new ThreadDecodeVideo();
            mThreadDecodeVideo.startThread();
        }
    }

    //停止视频回放监听线程，视频显示线程，音频播放线程
    private void stopPlaybackThread() {
        // Called by stopPlayback after the property has been nulled, so the threads can stop
        // without decoding more frames.
        if (mThreadReceiveFrame != null) {
            mThreadReceiveFrame.stopThread();
        }
        if (mThreadDecodeVideo != null) {
            mThreadDecodeVideo.stopThread();
        }
        if (mThreadDecodeAudio != null) {
            mThreadDecodeAudio.stopThread();
        }
        mThreadReceiveFrame = null;
        mThreadDecodeVideo = null;
        mThreadDecodeAudio = null;
    }

    //开始发送语音线程
    private void startSendAudioThread() {
        // Started by checkCommandTalk on the 4113 reply, and only while isStart holds.
        if (mThreadSendAudio == null) {
            mThreadSendAudio = new ThreadSendAudio();
            mThreadSendAudio.startThread();
        }
    }

    //停止发送语音线程
    private void stopSendAudioThread() {
        if (mThreadSendAudio != null) {
            mThreadSendAudio.stopThread();
        }
        mThreadSendAudio = null;
    }

    //开启码流控制线程（qos）
    private void startQosThread() {
        // Started by ThreadReceiveFrame after the first frame on channel 2 arrives, so the first
        // QoS window starts with real traffic.
        if (mThreadQos == null) {
            mThreadQos = new ThreadQos();
            mThreadQos.startThread();
        }
    }
    //停止码流控制线程
    private void stopQosThread() {
        if (mThreadQos != null) {
            mThreadQos.stopThread();
        }
        mThreadQos = null;
    }

    //开启录像线程
    private void startRecordingThread() {
        // Started by startRecording after the property's path and isRecording flag have been set.
        if (mThreadRecording == null) {
            mThreadRecording = new ThreadRecording();
            mThreadRecording.startThread();
        }
    }

    //停止录像线程
    private void stopRecordingThread() {
        if (mThreadRecording != null) {
            mThreadRecording.stopThread();
        }
        mThreadRecording = null;
    }

    //开启录像下载线程
    public void startDownloadThread() {
        // Started by checkCommandDownload on the 16689 reply. The thread nulls this field itself
        // when it finishes.
        if (mThreadDownload == null) {
            mThreadDownload = new ThreadReceiveDownloadVideo();
            mThreadDownload.startThread();
        }
    }

    //停止录像下载线程
    public void stopDownloadThread() {
        if (mThreadDownload != null) {
            mThreadDownload.stopThread();
        }
        mThreadDownload = null;
    }

    //解码jpg图片并显示到视图
    public  int ShowPic(String picpath)
    {
        // Decodes a JPEG file and shows it on the monitor. dataBuffer returns width, height and
        // YUV length in its first three slots. The result is -1 when the path or monitor is null
        // or the decode yields no size, the init error code when init fails, and 1 on success.
        int ret=-1;
       if(null==picpath||mMonitor==null)
       {
           return ret;
       }
        HiLog.e(""+picpath);
        int[] handle=new int[1];
        int[] dataBuffer=new int[6];
        HiLog.e("");
        ret=JPGDecoder.HIJPGDec_init(handle);
        HiLog.e(""+ret);
        if (ret < 0 )
        {
             return ret;
        }
        else {
             byte[] yuvdata=JPGDecoder.HIJPGDec_decoder2(handle[0], picpath, dataBuffer);
             // The decoder is released as soon as the YUV array and sizes are returned; only those
             // outputs are used afterwards.
             JPGDecoder.HIJPGDec_uninit(handle[0]);
             int Width=dataBuffer[0];
             int Height=dataBuffer[1];
             int outdatalen=dataBuffer[2];
             HiLog.e("ShowPic::::::"+"width"+dataBuffer[0]+"height"+dataBuffer[1]+"yuvsize:"+outdatalen);
            if (Width > 0 && Height > 0&&outdatalen>0) {

                //jpg解码成功
                if (mMonitor !=null) {
                    HiLog.e("ShowPic::::::"+"width"+dataBuffer[0]+"height"+dataBuffer[1]);
                    mMonitor.setYuvFrameData(yuvdata, Width, Height);
                }
                ret = 1;
            }
            else
            {
                ret=-1;
            }
        }

        return ret;
    }
    /**
     * 登录摄像机
     * */
    private void login() {
        // The queue is cleared so 4096 is the first command the new session sends. The reply is
        // handled in checkCommandLogin, which queues the device queries on success.
        mSendIOCtrlQueue.removeAll();
        HiLog.e("UID："+getUid() + "User："+ mUsername);
        sendIOCtrl(4096, VelreViaDefines.HI_P2P_LOGIN_INFO.parseContent(0, mUsername, mPassword));
    }

    //加密登录摄像机
    private void login_EXT() {
        // Encrypted login. An encryption context is made from the UID and password; the password
        // is then encrypted with flag 1 and the username with flag 0 into 320-byte buffers, with
        // InitMutex called between the two. If the UID is shorter than 10 characters or init
        // returns 1, login_EXT becomes -1 and the zero-filled buffers are sent, so later commands
        // and replies bypass DoAes.
        mSendIOCtrlQueue.removeAll();
        byte[] uid_byte = new byte[getUid().length() + 1];
        HiLog.e(getUid()+":"+mUsername+"::"+new String(getUid().getBytes())+"::"+getUid().getBytes().length);
        System.arraycopy(getUid().getBytes(), 0, uid_byte, 0, getUid().length());
        byte[] u8User = new byte[288];
        byte[] u8Pass = new byte[288];
        byte[] encryptedUser = new byte[320];
        byte[] encryptedPassword = new byte[320];

        for (int i = 0; i < 288; i++) {
            u8User[i] = 0;
            u8Pass[i] = 0;
        }
        System.arraycopy(mUsername.getBytes(), 0, u8User, 0, mUsername.length());
        System.arraycopy(getUid().getBytes(), 0, u8User, 256, getUid().length());
        System.arraycopy(mPassword.getBytes(), 0, u8Pass, 0, mPassword.length());
        System.arraycopy(getUid().getBytes(), 0, u8Pass, 256, getUid().length());
        HiLog.e(new String(uid_byte).trim() + ":" + new String(u8User));
        // Any context from a previous login is released before a new one is created, so a
        // reconnect does not keep two contexts.
        if(p2penhand!=0){
            DoAes.P2PDinitEDncrypt(p2penhand);
        }
        p2penhand=0;
        if( getUid().length()<10)
        {
            login_EXT=-1;
        }
        else {
            p2penhand=DoAes.P2PInitEDncrypt(getUid(), mPassword);
            if(p2penhand!=1) {
                DoAes.P2PEDncrypt2(p2penhand, 0, getUid(), mPassword, mPassword.length(), 1, encryptedPassword);
                HiLog.e(getUid() + "::::::::::" + p2penhand);
                DoAes.InitMutex(p2penhand);
                DoAes.P2PEDncrypt2(p2penhand, 0, getUid(), mUsername, mUsername.length(), 0, encryptedUser);
            }  else  login_EXT=-1;
        }
            sendIOCtrl(4096, VelreViaDefines.HI_P2P_ENCRIPT_LONGIN_INFO.parseContent(0,encryptedUser,encryptedPassword));

    }


    //下载指令
    private boolean checkCommandDownload(int cmd, byte[] resp, int respSize) {
        // Stores the 16689 reply for the download thread and starts that thread only while isStart
        // holds. It always returns false, so later handlers still run.
        if (cmd == 16689) {
            download_param = new VelreViaDefines.HI_P2P_START_REC_UPLOAD_RESP_EXT(resp);
            if(isStart)
                startDownloadThread();
        }
        return false;
    }

    //回放指令
    private boolean checkCommandPlayback(int cmd, byte[] resp,int respSize) {
        // Handles the three playback replies. With more than 12 bytes the int at offset 12 must be
        // 1; exactly 12 bytes counts as supported; shorter replies are rejected. Width, height and
        // audio type come from offsets 0, 4 and 8, and threads start only for sizes inside
        // 1..4999. Returning true stops the remaining handlers from seeing the reply.
        int support_new=-1;
        if(respSize<0)
            return false;
        switch (cmd) {
            case 8195: {
                if(mVideoPlayProperty == null)
                    return false;
                if (respSize > 12) {
                    support_new= Packet.byteArrayToInt_Little(resp, 12);
                } else if (respSize == 12) {
                    support_new= 1;
                }
               if (support_new == 1 ) {
                    mVideoPlayProperty.width = Packet.byteArrayToInt_Little(resp, 0);
                    mVideoPlayProperty.height = Packet.byteArrayToInt_Little(resp, 4);
                   mVideoPlayProperty.audioType = Packet.byteArrayToInt_Little(resp, 8);
                    if (isStart && mVideoPlayProperty.width > 0 && mVideoPlayProperty.height > 0&&mVideoPlayProperty.width<5000&&mVideoPlayProperty.height<5000)
                        startPlaybackThread();
                    return true;
                }
                return false;
            }
            case 16768:
            // These replies also carry a stream type at offset 16, which must be 4 or 5. For
            // example, a 20-byte reply of 1280, 720, audio type, 1 and 4 starts the threads. Only
            // 16768 switches the threads to the FrameData_New path through Playbackonline.
            case 16733:{
                if(mVideoPlayProperty == null)
                    return false;
                if(respSize > 12){
                    support_new= Packet.byteArrayToInt_Little(resp, 12);
                }else if(respSize == 12){
                    support_new= 1;
                }
                if(support_new == 1){
                    mVideoPlayProperty.width = Packet.byteArrayToInt_Little(resp, 0);
                    mVideoPlayProperty.height = Packet.byteArrayToInt_Little(resp, 4);
                    mVideoPlayProperty.audioType= Packet.byteArrayToInt_Little(resp, 8);
                    mVideoPlayProperty.streamType = Packet.byteArrayToInt_Little(resp, 16);
                    if (isStart&&mVideoPlayProperty.width > 0 && mVideoPlayProperty.height > 0&&mVideoPlayProperty.width<5000&&mVideoPlayProperty.height<5000&&(mVideoPlayProperty.streamType==4||mVideoPlayProperty.streamType==5)) {
                        if (cmd == 16768 ) {
                            Playbackonline = 1;
                        }
                        startPlaybackThread();
                    }
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    //透传指令
    private boolean checkTransparent(int cmd, byte[] resp) {

        // Reassembles a 16736 message from chunks. Chunks flagged 115 are appended; a chunk
        // flagged 101 is appended and ends the message, returning true so the receive thread
        // delivers the whole buffer. For example, chunks of 1000, 1000 and 607 bytes leave 2607
        // bytes. A chunk that would overflow resets the count and is dropped.
        switch (cmd) {
            case 16736: {
                VelreViaDefines.HI_P2P_TRANSPARENT_CHN_INFO trp=new VelreViaDefines.HI_P2P_TRANSPARENT_CHN_INFO(resp);
                HiLog.e("checkTransparent"+TransparentRecvlen+
                        ":u8Flag:"+trp.u32Flag+
                        ":u8OnceLen:"+trp.u16OnceLen+":u16TotalLen:"+trp.u16TotalLen);
                if((trp.u32Flag==115||trp.u32Flag==101)&&!fitsTransparentRecv(trp.sData, trp.u16OnceLen))
                {
                    TransparentRecvlen = 0;
                    return false;
                }
                if(trp.u32Flag==115)
                {
                    System.arraycopy(trp.sData, 0, bytTransparentRecv, TransparentRecvlen, trp.u16OnceLen);
                    TransparentRecvlen = TransparentRecvlen + trp.u16OnceLen;
                    HiLog.e(""+Packet.getHex(trp.sData,trp.u16OnceLen));
                }
                else if(trp.u32Flag==101)
                {
                    System.arraycopy(trp.sData, 0, bytTransparentRecv, TransparentRecvlen, trp.u16OnceLen);
                    TransparentRecvlen = TransparentRecvlen + trp.u16OnceLen;
                    HiLog.e("checkTransparent"+TransparentRecvlen+
                            ":u8Flag:"+trp.u32Flag+
                            ":u8OnceLen:"+trp.u16OnceLen+":u16TotalLen:"+trp.u16TotalLen);
                    HiLog.e(""+Packet.getHex(trp.sData,trp.u16OnceLen));
                    return true;
                }
                return false;
            }
        }
        return false;
    }
    /**
     * Checks that the chunk is no longer than its source array and fits the remaining space. For
     * example, with 4500 bytes stored a 600-byte chunk fails, since only 500 bytes are left.
     */
    private boolean fitsTransparentRecv(byte[] src, int len) {
        return src != null && len >= 0 && len <= src.length
                && TransparentRecvlen >= 0
                && len <= bytTransparentRecv.length - TransparentRecvlen;
    }

    //双向语音指令
    private boolean checkCommandTalk(int cmd, byte[] resp) {
        // Starts sending microphone audio only after the device accepts talk and only while
        // isStart still holds.
        if (cmd == 4113 && isStart) {
            startSendAudioThread();
            return true;
        }
        return false;
    }

    //实时监听指令
    private boolean checkCommandLiveView(int cmd, byte[] resp) {
        // Returns true for every live-view reply, including 4097 with no property, which keeps the
        // talk, playback, download and transparent handlers from running on them. The parameter
        // reply sends 4097 only while isOpenLineShow is set and the current parameters were not
        // set by QoS, so a QoS change does not restart the stream.
        HiLog.e("checkCommandLiveView"+cmd);
        switch (cmd) {
            case 4097:
                HiLog.e("HI_P2P_START_LIVEvvvvvvvvvvv");
                if(mVideoPlayProperty != null){
                    HiLog.e("HI_P2P_START_LIVEvvvvvvvvvvv"+isStart);
                    mVideoPlayProperty.setProperty(resp);
                    if (isStart&&mVideoPlayProperty.width > 0 && mVideoPlayProperty.height > 0&&mVideoPlayProperty.width<5000&&mVideoPlayProperty.height<5000)
                        startLiveViewThread();
                }
                return true;
            case 12547:{
                if (mVideoPlayProperty != null)
                    mVideoPlayProperty.isListening = true;
                return true;
            }
            case 12548:{
                if (mVideoPlayProperty != null)
                    mVideoPlayProperty.isListening = false;
                return true;
            }
            case 61442:
            case 12546:{
                if(true==isOpenLineShow&&mVideoPlayProperty!=null&&!mVideoPlayProperty.isQosSetVideo) {
                    sendIOCtrl( 4097,
                            VelreViaDefines.HI_P2P_S_LIVE_REQ.parseContent(mVideoPlayProperty.video_param.u32Stream, 1, 0,  mVideoPlayProperty.video_param.u32Quality));
                    isOpenLineShow = false;
                }
                    return true;
            }
            default:
                return false;
        }
    }

    //登录
    private boolean checkCommandLogin(int cmd, byte[] resp, int respSize) {
        // Runs first on every reply, including error results. A true return makes the receive
        // thread skip the other handlers and the listener callback, so replies to 4096, 61441 and
        // 61445 never reach listeners, while 16663, 16700, 16760, 16761 and 12545 do.
        if (cmd < 0)
            return false;
        switch (cmd) {
            case 4096:
                // Both rejection results disconnect before setting the state, so listeners see the
                // wrong-password state after the disconnected state. Result -1005 counts only for
                // the encrypted login.
                if(respSize== -1005){
                    if(1==login_EXT) {
                        disconnect();
                        setConnectState(CAMERA_CONNECTION_STATE_WRONG_PASSWORD);
                    }
                } else if(respSize== -1000){
                    HiLog.e("HI_P2P_LOGIN:  HI_P2P_CMD_RESPONSE_FAILUE"+getUid()+"mSessionHandle:"+mSessionHandle+"user:"+getUsername());
                    disconnect();
                    setConnectState(CAMERA_CONNECTION_STATE_WRONG_PASSWORD);
                }
                else if(respSize>=0){
                    //登录成功后查询设备参数
                    sendIOCtrl(16761, null);
                    sendIOCtrl(61445, null);
                    sendIOCtrl(16663, null);
                    sendIOCtrl(61441, null);
                    sendIOCtrl(16700,null);
                    HiLog.e("HI_P2P_GET_UUID_CRCKEY:mSessionHandle:"+mSessionHandle);

                }
                return true;
            case 12545:{
               VelreViaDefines.HI_P2P_S_VIDEO_PARAM param=new VelreViaDefines.HI_P2P_S_VIDEO_PARAM(resp);
               if(param.u32Stream==1){
                   param.u32Stream=0;
              }
               return false;
            }
            case 16663:
                if(respSize>=0)
                    mDeviceInfo.setDeviceInfo(new VelreViaDefines.HI_P2P_GET_DEV_INFO_EXT(resp));
                return false;
            case 16700:{
                    HiLog.e("HI_P2P_GET_UUID_CRCKEY:mSessionHandle:"+mSessionHandle);
                    // Compares the local UID with the UID echoed by the device. Both arrays are
                    // UID length plus one trailing zero byte, so equal prefixes compare equal. If
                    // the echoed UID has a dash after index 0, a mismatch disconnects the session;
                    // otherwise, or on a match, the state becomes LOGIN.
                    VelreViaDefines.HI_P2P_GET_UUID_CRCKEY crcKey= new VelreViaDefines.HI_P2P_GET_UUID_CRCKEY(resp);
                    byte[] uid_byte = new byte[getUid().length() + 1];
                    System.arraycopy(getUid().getBytes(),0 , uid_byte,0,getUid().length());
                    LogUtils.e("","HI_P2P_GET_UUID_CRCKEY:"+crcKey.szCrcKey+":"+crcKey.szUID+":"+new String(crcKey.szUID)+"::"+new String(uid_byte));
                    byte[] uid_byte2 = new byte[getUid().length() + 1];
                    System.arraycopy(crcKey.szUID,0 , uid_byte2,0,getUid().length());
                    LogUtils.e("","HI_P2P_GET_UUID_CRCKEY::"+crcKey.szUID+":"+new String (crcKey.szUID)+"::"+new String(uid_byte)+":::"+new String(uid_byte2));
                    int s=new String(uid_byte2).indexOf("-");
                    LogUtils.e("",""+s);
                    if(s>0 ) {
                        if ((new String(uid_byte)).equals((new String(uid_byte2)))) {
                            LogUtils.e("", "connect success");
                            setConnectState(CAMERA_CONNECTION_STATE_LOGIN);

                        } else {
                            LogUtils.e("", "connect failed");
                            disconnect();
                            setConnectState(CAMERA_CONNECTION_STATE_DISCONNECTED);
                        }
                    }
                else
                    {
                        LogUtils.e("", "connect success");
                        setConnectState(CAMERA_CONNECTION_STATE_LOGIN);
                    }
                return false;
            }
            case 16760:
            {
                if(respSize>0){
                    VelreViaDefines.HI_P2P_DEV_MOLD mold=new VelreViaDefines.HI_P2P_DEV_MOLD(resp);
                    fishmode=mold.mold;
                }
                else {
                    fishmode=0;
                }
            }
                return false;
            case 16761:
            {
                if(respSize>0){
                    VelreViaDefines.HI_P2P_DEV_FISH fish=new VelreViaDefines.HI_P2P_DEV_FISH(resp);
                    fishmode=fish.fish;
                    HiLog.e(getUid()+"HI_P2P_GET_DEVICE_FISH_PARAM"+fishmode+"::::::"+fish.mold+"::::::"+fish.type+"::::::"+fish.xcircle+"::::::"+fish.ycircle+"::::::"+fish.rcircle);
                }
                else {
                    fishmode=0;
                }
            }
            return false;
            // Chooses the parameter command. A successful reply switches to 61442; a failed one
            // keeps 12546 and turns QoS off for this camera.
            case 61441:
                if(respSize>=0){
                    CMD_SET_VIDEO_PARAM=61442;
                }
                else {
                    isQos=false;
                    CMD_SET_VIDEO_PARAM=12546;
                }
                return true;
            case 61445:{
                //查询设备支持指令返回
                if (respSize>=0){
                    VelreViaDefines.HI_P2P_FUNCTION func=new VelreViaDefines.HI_P2P_FUNCTION(resp);
                    mCmdFunc.setCmdfunction(func);
                }

                byte[] uid_byte = new byte[getUid().length() + 1];
                System.arraycopy(getUid().getBytes(),0 , uid_byte,0,getUid().length());
                HiLog.e("HI_P2P_GET_FUNCTION:  CAMERA_CONNECTION_STATE_LOGIN"+
                        "mSessionHandle:"+mSessionHandle+"::"+new String(uid_byte));
                return true;
            }
            default:
                return false;
        }
    }


    /**
     * Returns the package name that the package manager reports for this context, or null without
     * a context or when the lookup fails. It is passed to HiUID.HiGetUidList.
     */
    private String getappname()
    {
        if(mContext==null)
        {
            return null;
        }
        String packagename= mContext.getPackageName();
        PackageInfo info = null;
        try {
            info = mContext.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return info.packageName;
    }

    //根据 uid 前缀查找p2p服务器信息
    private String FindP2PSer(String uid)
    {
        // Looks up the server string for a UID prefix in up to three steps: HiFindUid_2M, then the
        // local list from HiFindUidP2P, then a fresh HiGetUidList fetch followed by another
        // lookup. Each hit sets the SDK version (0 when ver[0] is 0, else 1) and login_EXT from
        // ver[1]. With no hit, or no context, a fixed string is used with version 1 and encrypted
        // login. It never returns null.
        int[] ver=new  int[4];
            String p2p = HiUID.HiFindUid_2M(uid,ver,1);
            HiLog.e("FindP2PSer    HiGetUidList"+ver[0]+"::"+ver[1]+"::"+ver[2]);
            if (ver[2]== -1|| p2p == null) {
                if (null != mContext) {
                    HiUID.isExistCreat(mContext);
                    p2p = HiUID.HiFindUidP2P(uid,ver);
                    HiLog.e("FindP2PSer    HiGetUidList"+ver[0]+"::"+ver[1]+"::"+ver[2]);
                    if (p2p != null) {
                        if(ver[0]==0) {
                            P2P_SDK_VERSION = 0;
                        }else{
                            P2P_SDK_VERSION = 1;
                        }
                        login_EXT = ver[1];
                        return p2p;
                    }
                        // The UID-error state is reported before the list is fetched, even if the
                        // retry then finds the UID. The connect loop moves the state to CONNECTING
                        // afterwards.
                        setConnectState(CAMERA_CONNECTION_STATE_UIDERROR);
                        HiLog.e("FindP2PSer    HiGetUidList");
                        HiUID.HiGetUidList(getUid(), getappname());
                        p2p=HiUID.HiFindUidP2P(uid,ver);
                        HiLog.e("FindP2PSer    HiGetUidList"+ver[0]+"::"+ver[1]+"::"+ver[2]);
                    if (p2p != null) {
                        if(ver[0]==0) {
                            P2P_SDK_VERSION = 0;
                        }else {
                            P2P_SDK_VERSION = 1;
                        }
                        login_EXT = ver[1];
                    }
                    else {
                            p2p = "LPLXSXSULKPELOEHHUARENEESTPHEPIHPDHYHZAOLRICSQLNEKEJPAHXIBEMERELEILKIEHUHWEEEHEOEG-$$";
                            P2P_SDK_VERSION = 1;
                            login_EXT = 1;
                    }
                    } else{
                        p2p = "LPLXSXSULKPELOEHHUARENEESTPHEPIHPDHYHZAOLRICSQLNEKEJPAHXIBEMERELEILKIEHUHWEEEHEOEG-$$";
                        P2P_SDK_VERSION = 1;
                        login_EXT = 1;
                    }
            }
            else {
                if(ver[0]==0) {
                    P2P_SDK_VERSION = 0;
                }else {
                    P2P_SDK_VERSION = 1;
                }
                login_EXT = ver[1];
            }
        return p2p;
    }


    /**
     * Marker frames whose length argument matches one of two values report play states 2 or 1
     * instead of being decoded. Other frames are dropped until the first I-frame. Encrypted
     * sessions have the first 96 bytes of each I-frame decrypted in place before decoding. On
     * success the YUV goes to YUV listeners if any exist, otherwise to the monitor; the first
     * success fires state 0 with the size, and every success reports the frame timestamp.
     */
    private  void DoDecodeVideo(boolean isRunning,int decoder,byte[] frameData,int frameLength,int frameTimeStamp,boolean isIFrame,int w,int h,byte[] yuv){
        if (frameLength==1174405122){
            SetPlayState(2,w,h);
        }else  if(frameLength==1174405120){
            SetPlayState(1,w,h);
        }
        else if (frameLength > 0) {
            if(!isFirstIFrame ) {
                if (isIFrame)
                    isFirstIFrame=true;
                else  return;
            }
            int decodeStatus = 0;
            if(1==login_EXT&&isRunning&&isIFrame){
                DoAes.P2PEDncrypt(p2penhand,2,frameData,96);
            }
            if (isRunning)
                decodeStatus = H264Decoder.HIH264Dec_decoder(decoder, frameData, frameLength, w, h, yuv);
            // A decode status of 0 counts as success. Drawing and callbacks also need a monitor
            // and a property, so with a null monitor the YUV listeners are skipped too.
            if (isRunning&&mMonitor != null&&decodeStatus == 0 && mVideoPlayProperty != null) {
                isDecodeBuffer = true;
                if(mCameraYUVCallback.size()>0)
                    SetYuv( yuv,yuv.length);
                else  mMonitor.setYuvFrameData(yuv, w, h);
                if (isFirstIFrame&&!IsSnapFrame) {
                    HiLog.e("ICameraPlayStateCallback.PLAY_STATE_START::::"+w+"::::"+h);
                    SetPlayState(0,w,h);
                    IsSnapFrame=true;
                }

                SetPlayUTC(frameTimeStamp);
            }
        }
    }
    //根据 mUid  搜索p2p信息
    private  class ThreadInit  extends HiThread {
        /**
         * Finds the server string ahead of time from the UID part before the first dash, when that
         * dash is at index 1 to 6, using the same steps ThreadConnect_EXT runs before its loop.
         */
        @Override
        public void run() {
            int indexOf_line = mUid.indexOf("-");
            if (indexOf_line <= 6 && indexOf_line > 0&& mUid.length()>=6) {
                String substring = mUid.substring(0, indexOf_line);
                HiLog.e(""+substring);
                substring = substring.toUpperCase();
                HiLog.e(""+substring);
                server = FindP2PSer(substring);
                HiLog.e(P2P_SDK_VERSION+"::::::::::;"+server);
            }
        }
    }
    /**
     * Connect loop that picks the server from the UID's first four characters instead of
     * FindP2PSer and always uses the plain login. Each failed open counts toward mReconnectTimes
     * with a one-second pause between tries. After an open succeeds it polls session status every
     * second and calls reconnect when the poll fails.
     */
    private class ThreadConnect extends HiThread {

        private boolean isRunningConnectThread = false;
        private boolean isRunningCheckSessionThread = false;
        private volatile int mReconnectCount = 0;
        int connect_mode[] = new int[1];
        byte[] uid_byte = new byte[getUid().length() + 1];


        /**
         * The loop flags are cleared before super.stopThread so the nested loops exit on their
         * next check. Closing the session here makes any blocked P2P reads on other threads
         * return.
         */
        @Override
        public void stopThread() {
            HiLog.e("ThreadConnect   stopThread");
            isRunning = false;
            isRunningConnectThread = false;
            isRunningCheckSessionThread = false;

            super.stopThread();
            if (mSessionHandle >= 0){
                VelreViaP2P.HIP2PSessionClose(P2P_SDK_VERSION,mSessionHandle);
                HiLog.e("ThreadConnect   stopThread  "+P2P_SDK_VERSION+"::::"+mSessionHandle);
            }

            mSessionHandle = -1;

            mConnectMode = -1;
            setConnectState(CAMERA_CONNECTION_STATE_DISCONNECTED);
        }

        @Override
        public void startThread() {
            isRunningConnectThread = true;
            isRunningCheckSessionThread = true;
            mReconnectTimes = 10;

            super.startThread();
        }

        /**
         * Closes the dead session and drops queued commands. The flags are set so the outer loop
         * re-enters the open loop, the retry budget goes back to 10, and wakeup is called.
         */
        public void reconnect() {
            HiLog.e("ThreadConnect   reconnect");
            if (mSessionHandle >= 0){
                VelreViaP2P.HIP2PSessionClose(P2P_SDK_VERSION,mSessionHandle);
            }

            if (mSendIOCtrlQueue != null)
                mSendIOCtrlQueue.removeAll();
            isRunningCheckSessionThread = false;
            isRunningConnectThread = true;
            isRunning = true;
            mSessionHandle = -1;
            mConnectMode = -1;
            mReconnectTimes = 10;
            wakeup();

        }

        @Override
        public void run() {
            HiLog.v("======== ThreadConnect  start ========" + "uid_byte:" + uid_byte + ":::"+ getUid());

            String serverString = "EJLXEKLTLKIFAUHULRICEESWLNIHPGIDAOEPHXSQEHEMIBPALQIAEREKENLKIEEOHUHWEEELEG-$$";

            System.arraycopy(getUid().getBytes(), 0, uid_byte, 0, getUid().length());
            int ret = 0;
            while (isRunning) {
                while (isRunningConnectThread) {
                    if (mSessionHandle < 0) {
                        setConnectState(CAMERA_CONNECTION_STATE_CONNECTING);
                        int mSessionHandleBuf[] = new int[1];

                        // Three prefixes use the default server string, three use a second fixed
                        // string, and any other prefix opens the session without a server.
                        if(getUid().length() >= 4) {
                            String substring = getUid().substring(0,4);

                            if((substring.equals("XXXX")) || (substring.equals("YYYY")) || (substring.equals("ZZZZ"))){
                                ret = VelreViaP2P.HIP2PSessionOpenByServer(P2P_SDK_VERSION,mSessionHandleBuf, uid_byte, serverString.getBytes());
                                HiLog.v(P2P_SDK_VERSION+"HIP2PSessionOpen:" + ret + "mSessionHandle:" + mSessionHandleBuf[0] + "uid_byte:" + getUid());
                            }else if((substring.equals("IIII")) || (substring.equals("JJJJ")) || (substring.equals("KKKK"))){
                                serverString = "EKPNAUENAOIFSWSQLPAXPALNAYPGLXHXSUEGLKSZICHUPETAEEEHELHZIHLQPJAOPKEPSQIALUPALOHYLTEREKIDLKIEEOHUEIEJEEEMEN-$$";
                                ret = VelreViaP2P.HIP2PSessionOpenByServer(P2P_SDK_VERSION,mSessionHandleBuf, uid_byte, serverString.getBytes());
                                HiLog.v(P2P_SDK_VERSION+"HIP2PSessionOpen:" + ret + "mSessionHandle:" + mSessionHandleBuf[0] + "uid_byte:" + getUid());
                            }else {
                                ret = VelreViaP2P.HIP2PSessionOpen(P2P_SDK_VERSION,mSessionHandleBuf, uid_byte);
                            }
                        }

                        HiLog.e("HIP2PSessionOpen:" + ret + "mSessionHandle:" + mSessionHandleBuf[0] + "uid_byte:" + uid_byte + ":::" + getUid());
                        if (ret >= 0) {
                            mSessionHandle = mSessionHandleBuf[0];
                            mReconnectCount = 0;
                            isRunningConnectThread = false;
                            isRunningCheckSessionThread = true;
                            startIOThread();
                            login();
                            while (isRunningCheckSessionThread) {
                                if (mSessionHandle >= 0) {
                                    ret = VelreViaP2P.HIP2PSessionStatus(P2P_SDK_VERSION,mSessionHandle, connect_mode, sessionInfo);
                                } else {
                                    ret = -1;
                                }
                                mConnectMode = connect_mode[0];
                                if (ret < 0) {
                                    setConnectState(CAMERA_CONNECTION_STATE_DISCONNECTED);
                                    // After reconnect the poll loop breaks and the open loop
                                    // breaks too. The outer isRunning loop then re-enters the open
                                    // loop, because reconnect set isRunningConnectThread.
                                    reconnect();
                                    break;
                                } else {
                                    isRunningConnectThread = false;
                                    isRunningCheckSessionThread = true;
                                }
                                sleep(1000);
                            }

                            break;
                        } else {
                            mReconnectCount++;
                            if (mReconnectCount > mReconnectTimes) {

                                setConnectState(CAMERA_CONNECTION_STATE_DISCONNECTED);

                                disconnect();
                                HiLog.v("======== TheradConnect  end ========" + "mSessionHandle:" + mSessionHandleBuf[0] + "uid_byte::::" + getUid());
                                return;
                            }
                        }
                        sleep(1000);
                    }
                }

            }
            HiLog.v("======== ThreadConnect  end ========" + "mSessionHandle:" + mSessionHandle + "uid_byte::::" + getUid());
        }
    }
    /**
     * The connect loop used by connect(). It resolves the server once before looping, opens the
     * session by server, starts the IO threads and logs in, then polls status every second and
     * calls reconnect when the poll fails. A -1 open result re-initializes the SDK without using
     * up a retry; any other failure counts, and going past mReconnectTimes ends in disconnect.
     */
    private class ThreadConnect_EXT extends HiThread {

        private boolean isRunningConnectThread = false;
        private boolean isRunningCheckSessionThread = false;
        private volatile int mReconnectCount = 0;
        private volatile int mRegetuidCount = 0;
        int connect_mode[] = new int[1];
        byte[] uid_byte = new byte[getUid().length() + 1];
        /**
         * The SDK version last re-initialized after a -1 result, one field per version, with -1
         * meaning none. Each version is re-initialized once per run of -1 results. Another kind of
         * failure resets both fields so a later -1 re-initializes again.
         */
        private int FirstInitsy = -1;
        private int FirstInitxq = -1;

        @Override
        public void stopThread() {
            HiLog.e("ThreadConnect   stopThread");
            isRunning = false;
            isRunningConnectThread = false;
            isRunningCheckSessionThread = false;

            super.stopThread();
            if (mSessionHandle >= 0){
                VelreViaP2P.HIP2PSessionClose(P2P_SDK_VERSION,mSessionHandle);
                HiLog.e("ThreadConnect   stopThread  "+P2P_SDK_VERSION+"::::"+mSessionHandle);
            }
            mSessionHandle = -1;

            mConnectMode = -1;
            setConnectState(CAMERA_CONNECTION_STATE_DISCONNECTED);
        }

        /**
         * The thread is started only when isRunning is false, so calling startThread on a running
         * instance just resets the flags and retry budget.
         */
        @Override
        public void startThread() {
            isRunningConnectThread = true;
            isRunningCheckSessionThread = true;
            mReconnectTimes = 10;
            if(!isRunning)
                super.startThread();
        }

        public void reconnect() {
            HiLog.e("ThreadConnect   reconnect");
            if (mSessionHandle >= 0){
                VelreViaP2P.HIP2PSessionClose(P2P_SDK_VERSION,mSessionHandle);
            }
            if (mSendIOCtrlQueue != null)
                mSendIOCtrlQueue.removeAll();
            isRunningCheckSessionThread = false;
            isRunningConnectThread = true;
            isRunning = true;
            mSessionHandle = -1;
            mConnectMode = -1;
            mReconnectTimes = 10;
            wakeup();

        }

        @Override
        public void run() {
            HiLog.v("======== ThreadConnect_EXT  start ========" + "uid_byte:" + uid_byte + ":::" + getUid());
            if(getUid()==null){
                return;
            }
            System.arraycopy(getUid().getBytes(), 0, uid_byte, 0, getUid().getBytes().length);
            int ret = 0;
            int mSessionHandleBuf[] = new int[1];
            // A dash at index 1 to 6 selects the prefix. For example, "abcdef-123456-XYZ" has its
            // dash at 6 and looks up "ABCDEF". Without such a dash the default server field and
            // the constructor's SDK version are kept.
            int indexOf_line = getUid().indexOf("-");
            if (indexOf_line <= 6 && indexOf_line > 0&&getUid().length()>=6) {
                String substring = getUid().substring(0, indexOf_line);
                HiLog.e(""+substring);
                substring = substring.toUpperCase();
                HiLog.e(""+substring);
                server = FindP2PSer(substring);

            }

            while (isRunning) {
                        while (isRunningConnectThread) {
                            if (mSessionHandle < 0) {
                                setConnectState(CAMERA_CONNECTION_STATE_CONNECTING);

                                if(server==null){
                                    return;
                                }
                                HiLog.e("hghhhhhh"+server+"::::"+getUid()+"login_EXT:"+login_EXT);
                                HiLog.e("hghhhhhhuid"+getUid()+"uidbytelen"+uid_byte.length+"server"+server+"serverbytelen"+server.getBytes().length);
                                ret = VelreViaP2P.HIP2PSessionOpenByServer(P2P_SDK_VERSION, mSessionHandleBuf, uid_byte, server.getBytes());

                                HiLog.e("HIP2PSessionOpen:" + ret + "mSessionHandle:" + mSessionHandleBuf[0] + "uid_byte::::" + getUid() + ":server:" + server);
                                if (ret >= 0) {
                                    mSessionHandle = mSessionHandleBuf[0];
                                    mReconnectCount = 0;
                                    isRunningConnectThread = false;
                                    isRunningCheckSessionThread = true;
                                    startIOThread();
                                    // Only a value of exactly 1 selects the encrypted login. Any
                                    // other value, including -1 from an earlier failed encryption
                                    // setup, is set to 0 so a reconnect logs in plainly.
                                    if (1 == login_EXT) {
                                        login_EXT=1;
                                        login_EXT();
                                    } else {
                                        login_EXT=0;
                                        login();
                                    }

                                    while (isRunningCheckSessionThread) {
                                        if (mSessionHandle >= 0) {
                                            ret = VelreViaP2P.HIP2PSessionStatus(P2P_SDK_VERSION,mSessionHandle, connect_mode, sessionInfo);
                                        } else {
                                            ret = -1;
                                        }
                                        mConnectMode = connect_mode[0];
                                        if (ret < 0) {
                                            setConnectState(CAMERA_CONNECTION_STATE_DISCONNECTED);
                                            reconnect();
                                            break;
                                        } else {
                                            isRunningConnectThread = false;
                                            isRunningCheckSessionThread = true;
                                        }
                                        sleep(1000);
                                    }

                                    break;
                                } else {

                                    // When -1 keeps repeating, the SDK is re-initialized only on
                                    // the first -1 for each version, and retries continue each
                                    // second without limit.
                                    if (-1 == ret) {

                                        if (P2P_SDK_VERSION ==0&&P2P_SDK_VERSION!=FirstInitsy){
                                            VelreViaSDK.initsdkVersion(null , P2P_SDK_VERSION);
                                            FirstInitsy=P2P_SDK_VERSION;
                                        }
                                        else if (P2P_SDK_VERSION ==1&&P2P_SDK_VERSION!=FirstInitxq) {
                                            VelreViaSDK.initsdkVersion(null, P2P_SDK_VERSION);
                                            FirstInitxq=P2P_SDK_VERSION;
                                        }
                                    }
                                    else {

                                        FirstInitsy=-1;
                                        FirstInitxq=-1;
                                        mReconnectCount++;
                                        // The attempt that pushes the count past the limit gives
                                        // up, so with the default 10 it is the eleventh failed
                                        // open, about 11 seconds with the pauses. disconnect then
                                        // stops this very thread object before it returns.
                                        if (mReconnectCount > mReconnectTimes) {

                                            setConnectState(CAMERA_CONNECTION_STATE_DISCONNECTED);

                                            disconnect();
                                            HiLog.v("======== TheradConnect  end ========" + "mSessionHandle:" + mSessionHandleBuf[0] + "uid_byte::::" + getUid());
                                            return;
                                        }
                                    }
                                    sleep(1000);
                                }
                        }
                }

            }

            HiLog.v("======== ThreadConnect  end ========" + "mSessionHandle:" + mSessionHandle + "uid_byte::::" + getUid());
        }
    }
    /**
     * Sends queued commands one at a time on channel 0, polling every 100 ms while there is no
     * session or the queue is empty. In encrypted sessions the payload is encrypted in place just
     * before sending. Login payloads are never written to the log as hex.
     */
    private class ThreadSendIOCtrl extends HiThread {

        @Override
        public void run() {
            HiLog.v("======== ThreadSendIOCtrl  start ========" + "uid_byte::::" + getUid());
            while (isRunning) {
                if (mSessionHandle < 0||mSendIOCtrlQueue.isEmpty()) {
                    sleep(100);
                } else {
                    SendIOCtrlData data = mSendIOCtrlQueue.Dequeue();
                    if (data != null) {
                        int DataLen=data.IOCtrlBuf==null?0:data.IOCtrlBuf.length;
                        // 登录指令内容含账户信息，不输出到日志
                        boolean isLoginCmd = data.IOCtrlType == 4096;
                        if(1==login_EXT&&data.IOCtrlBuf!=null){
                            HiLog.e("mSessionHandle:"+ mSessionHandle +"uid_byte::::"+getUid()+"::::::::"+p2penhand+"::"+DataLen+"sendCMD(0x" + Integer.toHexString(data.IOCtrlType) + ", " + (isLoginCmd ? "" : Packet.getHex(data.IOCtrlBuf,DataLen)) + ")");
                            DoAes.P2PEDncrypt(p2penhand,1,data.IOCtrlBuf,data.IOCtrlBuf.length);

                        }
                        int  ret = VelreViaP2P.HIP2PCmdRequest(P2P_SDK_VERSION, mSessionHandle, 0, data.IOCtrlType,data.IOCtrlBuf, DataLen);
                        HiLog.e("ThreadSendIOCtrl   ddddddddd"+data.IOCtrlType);
                        if (ret >= 0) {
                            HiLog.e("mSessionHandle:"+ mSessionHandle +"uid_byte::::"+getUid()+"sendCMD(0x" + Integer.toHexString(data.IOCtrlType) + ", " + (isLoginCmd ? "" : Packet.getHex(data.IOCtrlBuf,DataLen)) + ")");
                        } else {
                            HiLog.e("mSessionHandle:"+ mSessionHandle +"uid_byte::::"+getUid()+"sendCMD failed" + ret);
                        }
                    }
                }
            }
            HiLog.v("mSessionHandle:" + mSessionHandle + "======== TheradSendIOCtrl  end ========uid_byte::::" + getUid());
        }
    }

    /**
     * Each pass reads one reply on channel 0 with a 200 ms timeout, then one alarm on channel 4,
     * then, if armed, one alarm-log reply on channel 1 with a 15 s timeout, and sleeps 100 ms.
     * Replies are decrypted in encrypted sessions before they are routed. A -1001 result closes
     * the session, and the connect thread's next status poll then reconnects.
     */
    private class ThreadReceiveIOCtrl extends HiThread {

        @Override
        public void run() {
            HiLog.v("======== ThreadReciveIOCtrl  start ========uid_byte::::" + getUid());
            int cmds[] = new int[1];
            byte[] resp = new byte[1024];
            int respLen = 0;
            while (isRunning) {
                if (mSessionHandle < 0) {
                    sleep(100);
                } else {
                    cmds[0] = -1;
                    respLen = VelreViaP2P.HIP2PCmdReadResponse(P2P_SDK_VERSION,mSessionHandle, 0, cmds, resp, 1024, 200);
                    if (isRunning) {

                        if(1==login_EXT&&respLen>=0){
                            HiLog.e("mSessionHandle:"+ mSessionHandle +"uid_byte::::"+getUid()+"::::::::"+p2penhand+":::"+cmds[0] +"recvCMD(0x" + Integer.toHexString(cmds[0]) + ", " + Packet.getHex(resp,respLen) + ")"+resp.length+"::::"+respLen);
                            DoAes.P2PEDncrypt(p2penhand,2,resp,respLen);
                        }

                        if (!checkCommandLogin(cmds[0], resp,respLen)) {
                            // Replies with a result and a positive command go through the handlers
                            // in order, and the first that returns true skips the rest. Every such
                            // reply except 16736 is then passed to listeners as a copy trimmed to
                            // its length.
                            if (respLen >= 0&&cmds[0]>0) {

                                HiLog.e("mSessionHandle:"+ mSessionHandle +"uid_byte:"+new byte[getUid().length() + 1]+"recvCMD(0x" + Integer.toHexString(cmds[0]) + ", " + Packet.getHex(resp,respLen) + ")"+resp.length+"::::"+respLen);
                                if ((!checkCommandLiveView(cmds[0], resp))&&
                                (!checkCommandTalk(cmds[0], resp))&&
                                (!checkCommandPlayback(cmds[0], resp,respLen))&&
                                (!checkCommandDownload(cmds[0], resp,respLen))&&checkTransparent(cmds[0], resp) ){
                                    HiLog.e("checkTransparent:"+TransparentRecvlen+":data:"+bytTransparentRecv.length);
                                    byte[] recv1=new byte[1000];
                                    byte[] recv2=new byte[1000];
                                    System.arraycopy(bytTransparentRecv, 0, recv1, 0, 992);
                                    System.arraycopy(bytTransparentRecv,992, recv2, 0, 615);
                                    HiLog.e(""+Packet.getHex(recv1,992));
                                    HiLog.e(""+Packet.getHex(recv2,615));
                                    callbackReceiveIOCtrl( 16736,bytTransparentRecv,0);
                                    TransparentRecvlen=0;
                                }
                                    byte[] cmd_data = new byte[respLen];
                                    System.arraycopy(resp, 0, cmd_data, 0, respLen);
                                    if (cmds[0] != 16736)
                                        callbackReceiveIOCtrl(cmds[0], cmd_data, 0);

                            }else if(respLen==-1000){
                                HiLog.e("mSessionHandle:"+ mSessionHandle +"uid_byte::::"+getUid()+"recvCMD(0x" + Integer.toHexString(cmds[0]) + ", " + respLen + ")");
                                //发送的指令返回错误
                                callbackReceiveIOCtrl(cmds[0],resp,-1);

                            }else
                               if(respLen==-1001){
                                HiLog.e("mSessionHandle:"+ mSessionHandle +"uid_byte::::"+getUid()+"TheradReceiveIOCtrl ret:" + respLen);
                                if(mSessionHandle >= 0){
                                    VelreViaP2P.HIP2PSessionClose(P2P_SDK_VERSION,mSessionHandle);
                                    mSessionHandle = -1;
                                }
                            }
                        }
                    }
                    cmds[0] = -1;
                if(isRunning){
                    respLen = VelreViaP2P.HIP2PCmdReadResponse(P2P_SDK_VERSION,mSessionHandle, 4, cmds, resp, 1024, 200);
                }
                    if(isRunning){
                        // Alarms are passed on only after login has completed. They are delivered
                        // in the full 1024-byte buffer with size 0, so the listener does not get
                        // the length.
                        if(mConnectState == CAMERA_CONNECTION_STATE_LOGIN){
                            if(respLen > 0 && cmds[0] > 0){
                                HiLog.e("ThreadP2PAlarm cmd[]:" + cmds[0]);
                                if(1==login_EXT){
                                    HiLog.e("mSessionHandle:"+ mSessionHandle +":::"+cmds[0] +"recvCMD(0x" + Integer.toHexString(cmds[0]) + ", " + Packet.getHex(resp,respLen) + ")"+resp.length+"::::"+respLen);
                                    DoAes.P2PEDncrypt(p2penhand,2,resp,respLen);

                                }
                                callbackReceiveIOCtrl(cmds[0], resp, 0);
                                HiLog.e("mSessionHandle:"+ mSessionHandle +"uid_byte::::"+getUid()+"recvAlarm(0x" + Integer.toHexString(cmds[0]) + ", " + Packet.getHex(resp,respLen) + ")");
                            }else if(respLen==-1001){
                                if(mSessionHandle >= 0){
                                    VelreViaP2P.HIP2PSessionClose(P2P_SDK_VERSION,mSessionHandle);
                                    mSessionHandle = -1;
                                }
                            }
                        }

                    }

                    // This read can block for up to 15 s, and channel 0 replies wait during that
                    // time. The flag clears only when a 16756 reply arrives, and a full
                    // 262176-byte copy is delivered.
                    if(isGetAlarmLog) {

                        byte[] resp2=new byte[262176];
                        cmds[0]=-1;
                        HiLog.e("RF cmd[]:" + cmds[0]);

                        if(isRunning){
                            respLen =VelreViaP2P.HIP2PCmdReadResponse(P2P_SDK_VERSION,mSessionHandle, 1, cmds, resp2,
                                    262176, 15000);
                        }

                        HiLog.e("mSessionHandle:"+ mSessionHandle +"uid_byte:"+new byte[getUid().length() + 1]+"recvCMD(0x" + Integer.toHexString(cmds[0]) + ", " + Packet.getHex(resp2,respLen) + ")"+resp2.length+"::::"+respLen);
                        if(isRunning && cmds[0]==16756){
                                if(respLen >= 0) {
                                    if(1==login_EXT){
                                        HiLog.e("mSessionHandle:"+ mSessionHandle +":::"+cmds[0] +"recvCMD(0x" + Integer.toHexString(cmds[0]) + ", " + Packet.getHex(resp2,respLen) + ")"+resp2.length+"::::"+respLen);
                                        DoAes.P2PEDncrypt(p2penhand,2,resp2,respLen);
                                    }
                                    HiLog.e("RF cmd[]:" + cmds[0]);

                                    byte[] cmd_data = new byte[262176];
                                    System.arraycopy(resp2, 0, cmd_data, 0, respLen);
                                    callbackReceiveIOCtrl(cmds[0], cmd_data, 0);
                                }
                            isGetAlarmLog=false;
                        }
                        System.gc();

                    }


                sleep(100);
                }
            }
            HiLog.e("mSessionHandle:" + mSessionHandle + "======== ThreadReciveIOCtrl  end ========uid_byte::::" + getUid());
        }
    }


    //qos函数
    private class ThreadQos extends HiThread {
        /**
         * Every 2 s it compares the time covered by received frames with the 2000 ms window. If
         * the timing is close and at least two windows' worth of frames arrived, HiQos.HiImprove
         * raises the parameters; if timing is far off or frames fell short by more than 2,
         * HiQos.HiReduce lowers them. A change is sent to the device only when it differs from the
         * current parameters. A statistics callback is raised every window, and then the counters
         * reset.
         */
        private int lastFrameTime = 0;
        private int frameInterval = 0;

        int sleepcount=0;
        @Override
        public void run() {
            HiLog.v("mSessionHandle:" + mSessionHandle + "======== ThreadQos  start ========uid_byte::::" + getUid());
            if (mVideoPlayProperty != null)
                lastFrameTime = mVideoPlayProperty.qosSaveFrameTime;
            // The property is captured once, so if startLiveShow later replaces it this thread
            // keeps adjusting the old one. stopLiveShow stops this thread first for that reason.
            HiVideoPlayProperty mVideoPlayProperty=HiCamera.this.mVideoPlayProperty;
            while (isRunning) {
                sleep(2000);
                if (mThreadQos == null)
                    continue;
                if (mSessionHandle < 0)
                    continue;
                if (mVideoPlayProperty == null)
                    continue;

                // Frame timestamps come from channel 2 frames. For example, a last timestamp of
                // 10000 and a current one of 11950 give an interval of 1950 and an error of 50.
                frameInterval = mVideoPlayProperty.qosSaveFrameTime- lastFrameTime;
                VelreViaDefines.HI_P2P_S_VIDEO_PARAM tmp = null;

                int frameInterval_err = Math.abs(2000 - frameInterval);
                int[] frameValue = new int[3];

                if (mVideoPlayProperty.video_param.u32Frame > 0) {
                    HiQos.HiGetValue(frameInterval, mVideoPlayProperty.qosFrameCountInInterval, mVideoPlayProperty.video_param.u32Frame, frameValue);
                    int frameInterval_errnormal = frameValue[0];
                    int frameInterval_maxerr = frameValue[1];
                    mVideoPlayProperty.qosFrameCountInInterval = frameValue[2];

                    if (frameInterval_err <= frameInterval_errnormal && (mVideoPlayProperty.video_param.u32Frame * 2) <= mVideoPlayProperty.qosFrameCountInInterval) {
                        VelreViaDefines.HI_P2P_S_VIDEO_PARAM param=mVideoPlayProperty.video_param;
                        byte[] src=VelreViaDefines.HI_P2P_S_VIDEO_PARAM.parseContent(param.u32Channel,param.u32Stream, param.u32Cbr, param.u32Frame, param.u32BitRate,
                                param.u32Quality, param.u32IFrmInter);
                        byte[] dest=VelreViaDefines.HI_P2P_S_VIDEO_PARAM.parseContent(param.u32Channel,param.u32Stream, param.u32Cbr, param.u32Frame, param.u32BitRate,
                        param.u32Quality, param.u32IFrmInter);

                        HiQos.HiImprove(src,mConnectMode, mVideoPlayProperty.height, mDeviceInfo.getChipVersion(), mDeviceInfo.isLimitMaxBitRate()?1:0,dest);
                        tmp = new VelreViaDefines.HI_P2P_S_VIDEO_PARAM(dest);
                    } else if (frameInterval_err >= frameInterval_maxerr || (mVideoPlayProperty.video_param.u32Frame * 2) > (mVideoPlayProperty.qosFrameCountInInterval + 2)){
                        int mIFrameInterval = mVideoPlayProperty.qosFrameCountInInterval / 2;

                        VelreViaDefines.HI_P2P_S_VIDEO_PARAM param=mVideoPlayProperty.video_param;
                        byte[] src=VelreViaDefines.HI_P2P_S_VIDEO_PARAM.parseContent(param.u32Channel,param.u32Stream, param.u32Cbr, param.u32Frame, param.u32BitRate,
                                param.u32Quality, param.u32IFrmInter);
                        byte[] dest=VelreViaDefines.HI_P2P_S_VIDEO_PARAM.parseContent(param.u32Channel,param.u32Stream, param.u32Cbr, param.u32Frame, param.u32BitRate,
                                param.u32Quality, param.u32IFrmInter);

                        HiQos.HiReduce(src,mVideoPlayProperty.qosRecvBitCount / 2, mIFrameInterval, mVideoPlayProperty.height, mDeviceInfo.getChipVersion(), dest);
                        tmp = new VelreViaDefines.HI_P2P_S_VIDEO_PARAM(dest);
                    }
                    // A zero lastFrameTime means no frame had arrived when the window started, so
                    // no change is applied for that window.
                    if (tmp != null&&lastFrameTime!=0&&(tmp.u32BitRate!=mVideoPlayProperty.video_param.u32BitRate||tmp.u32Frame!=mVideoPlayProperty.video_param.u32Frame||tmp.u32IFrmInter!=mVideoPlayProperty.video_param.u32IFrmInter||tmp.u32Quality!=mVideoPlayProperty.video_param.u32Quality)) {
                            mVideoPlayProperty.video_param = tmp;
                            mVideoPlayProperty.isQosSetVideo = true;
                            if (1==getmold()){
                                mVideoPlayProperty.video_param.u32Quality = 1;
                            }
                            HiLog.e(mVideoPlayProperty.video_param.u32Stream + "::" + mVideoPlayProperty.video_param.u32Cbr + "::" + mVideoPlayProperty.video_param.u32Frame + "::" + mVideoPlayProperty.video_param.u32BitRate + "::" + mVideoPlayProperty.video_param.u32Quality + "::" + mVideoPlayProperty.video_param.u32IFrmInter);

                            if (1 != getmold()) {
                                if (isRunning && (mVideoPlayProperty.video_param.u32Stream == 0 || mVideoPlayProperty.video_param.u32Stream == 1))
                                    sendIOCtrl(CMD_SET_VIDEO_PARAM, VelreViaDefines.HI_P2P_S_VIDEO_PARAM.parseContent(mVideoPlayProperty.video_param.u32Channel,mVideoPlayProperty.video_param.u32Stream, mVideoPlayProperty.video_param.u32Cbr, mVideoPlayProperty.video_param.u32Frame, mVideoPlayProperty.video_param.u32BitRate, mVideoPlayProperty.video_param.u32Quality, mVideoPlayProperty.video_param.u32IFrmInter));
                            } else {
                                if (mVideoPlayProperty.video_param.u32Stream<=15&&isRunning && (mVideoPlayProperty.video_param.u32Stream == 0 || mVideoPlayProperty.video_param.u32Stream == 1))
                                    sendIOCtrl(CMD_SET_VIDEO_PARAM, VelreViaDefines.HI_P2P_S_VIDEO_PARAM.parseContent(mVideoPlayProperty.video_param.u32Channel,mVideoPlayProperty.video_param.u32Stream, mVideoPlayProperty.video_param.u32Cbr, mVideoPlayProperty.video_param.u32Frame, mVideoPlayProperty.video_param.u32BitRate, mVideoPlayProperty.video_param.u32Quality, mVideoPlayProperty.video_param.u32IFrmInter));
                            }
                        }
                    // Reports measured rates as per-second values over the 2 s window. For
                    // example, 50 frames and 500,000 bytes give 25 frames and 500000*8/1024/2 =
                    // 1953 in integer arithmetic. They are sent with command -2113929214 alongside
                    // the current parameters.
                    VelreViaDefines.HI_P2P_S_VIDEO_PARAM h = new VelreViaDefines.HI_P2P_S_VIDEO_PARAM(0,0,0,mVideoPlayProperty.qosFrameCountInInterval / 2,mVideoPlayProperty.qosRecvBitCount * 8 / 1024 / 2,0,0);
                    VelreViaDefines.HI_LIVE_VIDEO_PARAM tmp2 = new VelreViaDefines.HI_LIVE_VIDEO_PARAM(h,mVideoPlayProperty.video_param);
                    callbackReceiveIOCtrl( -2113929214,tmp2.parseContent(),0);
                    lastFrameTime = mVideoPlayProperty.qosSaveFrameTime;
                    mVideoPlayProperty.qosFrameCountInInterval = 0;
                    mVideoPlayProperty.qosRecvBitCount = 0;
                }

            }
            HiLog.v("mSessionHandle:" + mSessionHandle + "======== ThreadQos  end ========uid_byte::::" + getUid());
        }
    }

    //双向语音
    private class ThreadSendAudio extends HiThread {

        /**
         * Records microphone audio and writes it on channel 1 behind a 16-byte header. If the
         * recorder fails to initialize, the thread stops itself.
         */
        private boolean mAudioRecordFlag;
        public ThreadSendAudio() {
            mAudioRecordFlag = false;
        }

        @Override
        public void run() {
            HiLog.v("mSessionHandle:" + mSessionHandle + "======== ThreadSendAudio  start ========uid_byte::::"
                    + getUid());
            HiAudioRecord audioRecord = new HiAudioRecord();
            int send = 0;
            byte[] avOut = new byte[1024];
            int tmp=0;
            mAudioRecordFlag = audioRecord.init(talkAudioType);
            if (!mAudioRecordFlag && mThreadSendAudio != null) {
               mThreadSendAudio.stopThread();
            } else {
                // The header length is one recorder chunk, or five for SDK version 1. avOut holds
                // 1024 bytes, so with 160-byte chunks each write is 16 + 800 = 816 bytes.
                tmp = audioRecord.getDataLen();
                if(P2P_SDK_VERSION==1)
                {
                    tmp=tmp*5;
                }
                byte[] head = (VelreViaDefines.HI_P2P_S_AVFrame.parseContent(1178687560, tmp, 0, audioRecord.getAudioType()));
                System.arraycopy(head, 0, avOut, 0, 16);
            }
            while (isRunning) {

                if (mSessionHandle < 0) {
                    sleep(1000);
                } else {
                    // Version 1 collects five chunks after the header before writing. Null reads
                    // wait 20 ms and leave the running count intact.
                    if (P2P_SDK_VERSION == 1) {
                        send = 0;
                        while (isRunning) {
                            byte[] datas = audioRecord.record();
                            if (datas == null) {
                                sleep(20);
                                continue;
                            }
                            System.arraycopy(datas, 0, avOut, 16 + send, datas.length);
                            send += datas.length;
                            if (send >= (datas.length * 5))
                                break;
                        }

                    }
                    else if(P2P_SDK_VERSION==0){
                        byte[] datas = audioRecord.record();
                        if (datas == null) {
                            sleep(20);
                            continue;
                        }
                        System.arraycopy(datas, 0, avOut, 16, datas.length);

                    }
                    VelreViaP2P.HIP2PWriteFrame(P2P_SDK_VERSION,mSessionHandle, 1, avOut, 16+tmp);

                }
            }
            audioRecord.uninit();
            HiLog.v("mSessionHandle:" + mSessionHandle + "======== ThreadSendAudio  end ========uid_byte::::"
                    + getUid());
        }
    }



    //ThreadReceiveFrame started AV
    private class ThreadReceiveFrame extends HiThread {
        /**
         * Reads frames on the property's receive channel with a 15 s timeout into a buffer of
         * width*height bytes, for example 921,600 for 1280x720, and sorts them by flag into the
         * queues. The size is taken once at start, and a width outside 1..5000 ends the thread
         * before the loop.
         */
        public int receiveChannel;
        long tmp = 0;
        @Override
        public void run() {
            HiLog.e("======== ThreadReceiveFream  start ========uid_byte::::" + getUid());
            int mbufLength = 0;
            byte[] mbuf = null;

            int width = 0;
            int height = 0;
            if (mVideoPlayProperty != null) {
                width = mVideoPlayProperty.width;
                height = mVideoPlayProperty.height;
                receiveChannel = mVideoPlayProperty.receiveChannel;
            }
            if (width <= 0 || height < 0||width>5000||height>5000) {
                isRunning = false;
            }
            mbufLength = width * height;
            if (isRunning && mbufLength > 0)
                mbuf = new byte[mbufLength];

            boolean first = true;
            int mIOTCListenRet = 0;
            while (isRunning) {
                if (mSessionHandle < 0) {
                    sleep(1000);
                } else if (mVideoPlayProperty != null) {
                    if(1==Playbackonline) {
                         mIOTCListenRet = VelreViaP2P.HIP2PReadFrame_New(P2P_SDK_VERSION,mSessionHandle, receiveChannel, mbuf, mbufLength, 15000);
                    }else {
                        mIOTCListenRet = VelreViaP2P.HIP2PReadFrame(P2P_SDK_VERSION,mSessionHandle, receiveChannel, mbuf, mbufLength, 15000);

                    }
                    if(!isRunning)
                        continue;
                    if (mIOTCListenRet > 0) {
                        // QoS starts on the first received frame and only for channel 2, so its
                        // first window starts with real traffic.
                        if (first) {
                            first = false;
                            if (isQos&&receiveChannel==2) {
                                startQosThread();
                            }
                            tmp=System.currentTimeMillis();
                        }
                        if (mVideoPlayProperty == null){
                            sleep(33);
                            continue;
                        }
                        // In the FrameData_New path, frames are sorted the same way but are not
                        // copied for recording.
                        if(1==Playbackonline){
                            HiLog.e("" + mIOTCListenRet);
                            FrameData_New data = new FrameData_New(mbuf, mIOTCListenRet);
                            HiLog.e("mSessionHandle:" + mSessionHandle + "uid_byte:" + getUid()
                                    + "mVideoFrameQueue::::::" + mVideoFrameQueue.getCount()
                                    + "mAudioFrameQueue:::::" + mAudioFrameQueue.getCount() + "flag:"
                                    + Integer.toHexString(data.getFrameFlag()) + "::::" + data.getFrmSize());
                            if (data.getFrameFlag() == 1174405121||
                                    data.getFrameFlag() == 1174405122) {
                                mVideoFrameQueue.addLast_New(data);
                            }else if (data.getFrameFlag() == 1174405120) {
                                mVideoFrameQueue.addLast_New(data);
                            }else if (data.getFrameFlag() == 1180063816) {
                                if (isShowVideo) {
                                    mVideoFrameQueue.addLast_New(data);
                                }
                                // Each video frame on channel 2 adds to the QoS counters and
                                // updates the last timestamp, which ThreadQos reads every 2 s and
                                // then resets.
                                if (mVideoPlayProperty != null && receiveChannel == 2) {
                                    mVideoPlayProperty.qosFrameCountInInterval++;
                                    mVideoPlayProperty.qosRecvBitCount += data.getFrmSize();
                                    mVideoPlayProperty.qosSaveFrameTime=data.getTimeStamp();
                                }
                            } else if (data.getFrameFlag() == 1178687560) {
                                if ((mVideoPlayProperty != null && mVideoPlayProperty.isListening)||receiveChannel==3){
                                    mAudioFrameQueue.addLast_New(data);
                                }
                            } else if (data.getFrameFlag() == 1126258296) {
                                if ((mVideoPlayProperty != null && mVideoPlayProperty.isListening)||receiveChannel==3)
                                    mAudioFrameQueue.addLast_New(data);
                            }


                            continue;
                        }

                        HiLog.e("" + mIOTCListenRet);
                        FrameData data = new FrameData(mbuf, mIOTCListenRet);
                        HiLog.e("mSessionHandle:" + mSessionHandle + "uid_byte:" + getUid()
                                + "mVideoFrameQueue::::::" + mVideoFrameQueue.getCount()
                                + "mAudioFrameQueue:::::" + mAudioFrameQueue.getCount() + "flag:"
                                + Integer.toHexString(data.getFrameFlag()));
                        if (data.getFrameFlag() == 1174405121||
                                data.getFrameFlag() == 1174405122) {
                            mVideoFrameQueue.addLast(data);
                        }else if (data.getFrameFlag() == 1174405120) {
                            mVideoFrameQueue.addLast(data);
                        }else if (data.getFrameFlag() == 1180063816) {
                            if (isShowVideo) {
                                mVideoFrameQueue.addLast(data);
                            }
                            if (mVideoPlayProperty != null && mVideoPlayProperty.isRecording) {
                                FrameData recordFrame = new FrameData(mbuf, mIOTCListenRet);
                                mRecordFrameQueue.addLast(recordFrame);
                            }
                            if (mVideoPlayProperty != null && receiveChannel == 2) {
                                mVideoPlayProperty.qosFrameCountInInterval++;
                                mVideoPlayProperty.qosRecvBitCount += data.getFrmSize();
                                mVideoPlayProperty.qosSaveFrameTime=data.getTimeStamp();
                            }
                        } else if (data.getFrameFlag() == 1178687560) {
                            if ((mVideoPlayProperty != null && mVideoPlayProperty.isListening)||receiveChannel==3){
                                mAudioFrameQueue.addLast(data);
                            }
                        } else if (data.getFrameFlag() == 1126258296) {
                            if ((mVideoPlayProperty != null && mVideoPlayProperty.isListening)||receiveChannel==3)
                                mAudioFrameQueue.addLast(data);
                        }


                    } else if (mIOTCListenRet == -1002) {
                        HiLog.v("======== ThreadReceiveFream   ========uid_byte::::" + getUid());
                        setConnectState(CAMERA_CHANNEL_STREAM_ERROR);
                        if(mSessionHandle >= 0){
                            VelreViaP2P.HIP2PSessionClose(P2P_SDK_VERSION,mSessionHandle);
                            mSessionHandle = -1;
                        }
                        isRunning = false;
                        break;
                    } else {
                        if (mIOTCListenRet <= 0)
                            sleep(2);
                    }

                } else {
                    sleep(1000);
                }
            }
            HiLog.e("mSessionHandle:" + mSessionHandle + "======== ThreadReceiveFream  end ========uid_byte::::" + getUid());
        }
    }

    //视频解码
    private class ThreadDecodeVideo extends HiThread {
        /**
         * Waits up to the property's arrival, then sizes the YUV buffer at w*h*3/2, for example
         * 1,382,400 bytes for 1280x720, and creates the H.264 decoder. It resets the shared
         * first-frame flags and then decodes queued frames through DoDecodeVideo until stopped,
         * releasing the decoder on exit.
         */
        private byte[] yuvBuffer = null;
        int u32AVStartEndFlag = 0;
        public ThreadDecodeVideo() {
        }
        /**
         * Returns null until the first successful decode of this thread. The returned array is the
         * same one the decoder keeps writing into.
         */
        public byte[] getYuvBuffer() {
            HiLog.e("saveSnapshot"+isDecodeBuffer);
            if(!isDecodeBuffer)
                return null;
            return yuvBuffer;
        }
        @Override
        public void run() {

            HiLog.e("======== ThreadDecodeVideo  start ========uid_byte::::" + getUid());
            while (isRunning) {
                if (mVideoPlayProperty != null)
                    break;
                sleep(500);
            }
            int w=0;
            int h=0;
            if(mVideoPlayProperty!=null){
                w = mVideoPlayProperty.width;
                h = mVideoPlayProperty.height;
            }
            if(w<=0||h<=0||w>5000||h>5000)
            {
                isRunning=false;
            }
            int[] mDecoderBuf = new int[1];
            H264Decoder.HIH264Dec_init(mDecoderBuf);
            int mbufLength=w*h*3/2;
            if(isRunning&&mbufLength>0)
            yuvBuffer = new byte[mbufLength];
            isFirstIFrame=false;
            IsSnapFrame=false;
            isDecodeBuffer = false;
            while (isRunning) {
                if (mVideoFrameQueue.getCount() > 0) {
                    if (mVideoPlayProperty == null) {
                        sleep(20);
                        continue;
                    }
                    if(1==Playbackonline) {
                        FrameData_New removeHead_new = mVideoFrameQueue.removeHead_New();
                        if (removeHead_new == null)
                            continue;
                        HiLog.e("" + removeHead_new.getFrmSize());

                        // In the FrameData_New path, a non-marker frame whose start flag is 1
                        // opens decoding. After that, frames reach DoDecodeVideo only when
                        // login_EXT is also 1.
                        if(removeHead_new.getFrmSize() != 1174405120 && removeHead_new.getFrmSize() != 1174405121
                                && removeHead_new.getFrmSize() != 1174405122 && removeHead_new.head.u32AVStartEndFlag == 1) {
                            u32AVStartEndFlag=1;
                        }

                        if(1==login_EXT&&isRunning&&1==u32AVStartEndFlag){
                                DoDecodeVideo( isRunning, mDecoderBuf[0],removeHead_new.frmData, removeHead_new.getFrmSize(), removeHead_new.getTimeStamp(), removeHead_new.isIFrame(),w,h,yuvBuffer);
                        }

                    }
                    else {
                        FrameData removeHead = mVideoFrameQueue.removeHead();
                        if (removeHead == null)
                            continue;
                        HiLog.e("" + removeHead.getFrmSize());
                            DoDecodeVideo(isRunning, mDecoderBuf[0],removeHead.frmData, removeHead.getFrmSize(), removeHead.getTimeStamp(), removeHead.isIFrame(),w,h,yuvBuffer);

                    }


                }else{
                    sleep(20);
                }
            }
            H264Decoder.HIH264Dec_uninit(mDecoderBuf[0]);
            HiLog.e("mSessionHandle:"+ mSessionHandle +"======== ThreadDecodeVideo  end ========uid_byte::::"+getUid());
        }
    }
    //音频解码
    private class ThreadDecodeAudio extends  HiThread {
            /**
             * Plays queued audio with the property's audio type, and stops itself if the player
             * fails to initialize. In live view it waits until listening is confirmed; during
             * playback (start time set) it plays regardless.
             */
            private HiAudioPlay audioPlay = new HiAudioPlay();
            private boolean mAudioPlayInitFlag;
            public ThreadDecodeAudio() {
                mAudioPlayInitFlag = false;
            }
            /**
             * Wraps decoded audio in an audio-flagged header with the given PTS, clamped to 0 when
             * negative, and queues it for ThreadRecording, which writes it as type 2.
             */
            private void recordingMp4Audio(byte[] audioData, int msTime, int codecId) {
                if (audioData == null) {
                    return;
                }
                VelreViaDefines.HI_P2P_S_AVFrame head = new VelreViaDefines.HI_P2P_S_AVFrame();
                head.u32AVFrameFlag = 1178687560;
                head.u32AVFrameLen = audioData.length;
                head.u32AVFramePTS = msTime <= 0 ? 0 : msTime;
                head.u32VFrameType = codecId;
                FrameData tmp = new FrameData(head, audioData, audioData.length);
                mRecordFrameQueue.addLast(tmp);
            }
            @Override
            public void run() {
                HiLog.e("======== ThreadDecodeAudio  start ========");
                if (mVideoPlayProperty != null) {
                    mAudioPlayInitFlag = audioPlay.init(mVideoPlayProperty.audioType);
                }
                if (!mAudioPlayInitFlag && mThreadDecodeAudio != null) {
                    mThreadDecodeAudio.stopThread();
                }
                byte[] temp = new byte[160];
                while (isRunning) {
                    if (mSessionHandle < 0||mVideoPlayProperty==null) {
                        sleep(1000);
                        continue;
                    }

                    if (mVideoPlayProperty != null&&!(mVideoPlayProperty.isListening)&&(mVideoPlayProperty.mPlaybackStartTime == null)) {
                       sleep(20);
                        continue;
                    }
                    if (mAudioFrameQueue.getCount() > 0) {
                       if(1!=Playbackonline){
                            byte[] playAudio = null;
                            FrameData removeHead = mAudioFrameQueue.removeHead();
                            if (removeHead == null)
                                continue;
                             int len = removeHead.getFrmSize();
                            // Version 1 frames are split into five equal slices played 15 ms apart
                            // through the 160-byte temp buffer. The recording PTS for each slice
                            // is the frame PTS minus 100 plus 20 per slice. For example, len 800
                            // gives slices of 160 and PTS offsets -80, -60, -40, -20 and 0.
                            if (P2P_SDK_VERSION==1)
                            {
                                int tmp=0;
                                while(true)
                                {
                                    System.arraycopy(removeHead.frmData, tmp, temp, 0, len/5);
                                    playAudio = audioPlay.audioPlay(temp, len/5, isPlayAudio);
                                    tmp=tmp+len/5;
                                    if (mVideoPlayProperty != null && mVideoPlayProperty.isRecording && playAudio != null) {
                                        recordingMp4Audio(playAudio, (removeHead.head.u32AVFramePTS - 100)+tmp*5/len*20, removeHead.head.u32VFrameType);
                                    }
                                    if(tmp>=len)
                                        break;
                                    else sleep(15);
                                }
                            }
                            else if(P2P_SDK_VERSION==0){
                                playAudio = audioPlay.audioPlay(removeHead.frmData, len, isPlayAudio);
                                if (mVideoPlayProperty != null && mVideoPlayProperty.isRecording && playAudio != null) {
                                    recordingMp4Audio(playAudio, removeHead.head.u32AVFramePTS, removeHead.head.u32VFrameType);
                                }
                            }
                       } else
                       {  FrameData_New removeHead2 =mAudioFrameQueue.removeHead_New();
                           if (removeHead2 == null)
                               continue;
                           byte[] playAudio = null;
                           int len = removeHead2.getFrmSize();
                           HiLog.e("ThreadDecodeAudio::"+len+"ggggg"+P2P_SDK_VERSION+";;;;"+mVideoPlayProperty.audioType+":::"+len);
                           if (P2P_SDK_VERSION==1)
                           {
                               int tmp=0;
                               while(true)
                               {
                                   System.arraycopy(removeHead2.frmData, tmp, temp, 0, len/5);
                                   playAudio = audioPlay.audioPlay(temp, len/5, isPlayAudio);
                                   tmp=tmp+len/5;
                                   if (mVideoPlayProperty != null && mVideoPlayProperty.isRecording && playAudio != null) {
                                       recordingMp4Audio(playAudio, (removeHead2.head.u32AVFramePTS - 100)+tmp*5/len*20, removeHead2.head.u32VFrameType);
                                   }
                                   if(tmp>=len)
                                       break;
                                   else sleep(15);
                               }
                           }
                           else if(P2P_SDK_VERSION==0) {
                               playAudio = audioPlay.audioPlay(removeHead2.frmData, len, isPlayAudio);
                               if (mVideoPlayProperty != null && mVideoPlayProperty.isRecording && playAudio != null) {
                                   recordingMp4Audio(playAudio, removeHead2.head.u32AVFramePTS, removeHead2.head.u32VFrameType);
                               }
                           }
                       }
                    } else {
                        sleep(20);
                    }
                }
                audioPlay.uninit();
                HiLog.e("mSessionHandle:" + mSessionHandle + "======== ThreadDecodeAudio  end ========uid_byte::::"
                        + getUid());
            }
    }

    /**
     * Returns the fishmode value; 1 forces quality 1 in startLiveShow and ThreadQos.
     */
    public  int getmold()
    {
        return   fishmode;
    }


    /**
     * Modes 0, 1 and 2 select offsets 0, 20 and 40; any other mode reads offset 0. It returns the
     * 20-byte slice from the latest status poll, so mode 2 reads bytes 40..59.
     */
    public String getAddr(int mode) {

        int offset = 0;
        switch (mode) {
            case 0:
                offset = 0;
                break;
            case 1:
                offset = 20;
                break;
            case 2:
                offset = 40;
                break;
        }
        byte[] mInfo = new byte[20];
        System.arraycopy(sessionInfo, offset, mInfo, 0, mInfo.length);
        return Packet.getString(mInfo);
    }
    //录像下载线程
    private class ThreadReceiveDownloadVideo extends HiThread{

        /**
         * Saves a downloaded recording from channel 5. Type 0 is muxed to MP4, or saved as raw
         * .h264, and type 1 is written straight to .avi. Each chunk starts with a 12-byte head,
         * and nothing is written until a chunk flagged 115 arrives. Progress is reported as state
         * 0 at start, 1 per chunk, 2 at the end flag, 3 on file or encoder failure and 4 on a read
         * or format error.
         */
        FileOutputStream fos = null;
        @Override
        public void run() {
            HiLog.v("======== ThreadReceiveDownloadVideo  start ========"+"filesize:"+download_param.u32FileSize);
            // The size is in megabytes with a minimum of 1, so 3 becomes 3,145,728 bytes as the
            // progress total.
            if(download_param.u32FileSize < 1){
                download_param.u32FileSize = 1;
            }
            int filesize = download_param.u32FileSize;
            filesize = filesize * 1024 * 1024;
            byte filetype = download_param.u8FileType;
            byte mAudioType_download = download_param.u8AudioType;
            byte[] download_mediaAudioBuffer = new byte[164];
            byte[] download_playAudio = new byte[320];
            int[] download_audio_length = new int[1];
            byte[] download_videoData = new byte[0];
            byte[] download_rawBytes = new byte[0];//	I frame  buff
            int[] outsize=new int[1];


            VelreViaDefines.HI_P2P_REC_FILE_STREAM_HEAD REC_FILE_STREAM_HEAD = new VelreViaDefines.HI_P2P_REC_FILE_STREAM_HEAD();

            String localDir =download_path;
            String filename =null;
            boolean createFile = false;

            if(localDir != null && download_file != null && download_param != null){
                if(filetype == 0) {
                    if (!isdownH264file){
                        filename = localDir + download_file + ".mp4";
                    }
                    else {
                        filename = localDir + download_file + ".h264";
                    }
                    try {
                        fos = new FileOutputStream(filename, false);
                    }catch (Exception e) {
                        e.printStackTrace();
                        createFile = true;
                    }
                }else if(filetype == 1) {
                    filename = localDir+download_file+".avi";
                }
            }

            if(mAudioType_download == 1){
                HiAudioSDK.G726Init(HiAudioSDK.G726_16, HiAudioSDK.AUDIO_ENCODING_LINEAR);
            }
            if(filetype == 0) {
                // The ring buffer holds 2 MB, and each frame buffer holds 1920*1080 = 2,073,600
                // bytes. That caps one video frame, and the parameter sets accumulated before an
                // I-frame, at that size.
                HiRingBuffer.init(1024 * 1024 * 2);
                download_videoData = new byte[1920 * 1080];
                download_rawBytes = new byte[1920 * 1080];
            }else if(filetype == 1){
                try {
                    fos = new FileOutputStream(filename, false);
                }catch (Exception e) {
                    e.printStackTrace();
                    createFile = true;
                }
            }

            // No open stream for the chosen type counts as a file failure: state 3 is reported and
            // the loop never runs.
            if(fos == null){
                createFile = true;
            }
            if(createFile){
                SetDownload(filesize, 0, 3, filename);
                isRunning = false;
            }else{
                SetDownload(filesize, 0, 0, filename);
            }
            byte[] data = new byte[128 * 1024];
            int[] fd = new int[1];
            VelreViaDefines.HI_P2P_S_AVFrame head = new VelreViaDefines.HI_P2P_S_AVFrame();
            boolean b = true;
            byte[] buff_head = new byte[16];
            int down_size = 0;
            int need_space = 512;
            int mWriteInFlag = 0;
            int head_size = 0;
            int file_back_end_flag = 0;
            int writelen = 12;
            int index = 0;

            int mbufLength=128*1024;
            while(isRunning){
                if(mSessionHandle < 0){
                    break;
                }
                int  mIOTCListenRet = VelreViaP2P.HIP2PReadDownLoad(P2P_SDK_VERSION,mSessionHandle,5, data,mbufLength, 200);

                if(!isRunning){
                    break;
                }
                // Chunks shorter than the 12-byte head are skipped. A -1002 result reports state 4
                // and ends the download.
                if(mIOTCListenRet < 12){
                    if(mIOTCListenRet == -1002){
                        SetDownload(filesize, down_size, 4, filename);
                        break;
                    }
                    continue;
                }
                REC_FILE_STREAM_HEAD.setData(data);
                if(mWriteInFlag == 0){
                    if(REC_FILE_STREAM_HEAD.sFileFlag != 115){
                        continue;
                    }else{
                        mWriteInFlag = 1;
                    }

                }

                if(filetype == 0){
                    // The first chunk has a 28-byte prefix, and the MP4 file is sized from the
                    // system header at offset 12. Flag 2 ends the download and flag 1 chunks carry
                    // only the 12-byte head.
                    if(REC_FILE_STREAM_HEAD.sFileFlag == 115){
                        head_size = 28;
                        if(!isdownH264file) {

                            VelreViaDefines.HI_S_SysHeader tmp = new VelreViaDefines.HI_S_SysHeader(data, 12);
                            int videowidth = tmp.struVHeader.u32Width;
                            int videoheight = tmp.struVHeader.u32Height;
                            int chipversion = getChipVersion();
                            if(chipversion < 0){
                                chipversion = 1;
                            }
                            if (EncMp4.HIEncMp4init(fd, videowidth, videoheight, filename, chipversion) != 0) {
                                SetDownload(filesize, down_size, 3, filename);
                                break;
                            }
                        }
                    }else if(REC_FILE_STREAM_HEAD.sFileFlag == 2){
                        file_back_end_flag = 1;
                        head_size = 12;
                    }else if(REC_FILE_STREAM_HEAD.sFileFlag == 1){
                        head_size = 12;
                    }

                    if(isdownH264file){
                        writelen = mIOTCListenRet - 12;
                        try {
                            fos.write(data,12,writelen);
                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }
                        if(REC_FILE_STREAM_HEAD.sFileFlag == 2){
                            file_back_end_flag  = 1;
                            break;
                        }
                    } else {
                        // Frames are taken out of the ring buffer only when the next chunk plus
                        // 512 bytes would not fit, or the end flag was seen. Each frame is a
                        // 16-byte header plus its body. If the body is not fully there yet, b
                        // stays false so the same header is reused on the next drain instead of
                        // being read again.
                        if(HiRingBuffer.freeLen() < mIOTCListenRet + need_space || file_back_end_flag != 0){

                            while(isRunning){
                                if(b){
                                    if(HiRingBuffer.dataLen() < 16){
                                        break;
                                    }
                                    if(HiRingBuffer.read(buff_head, 16) != 0){
                                        SetDownload(filesize, down_size, 4, filename);
                                        break;
                                    }
                                    HiLog.v("r1 nRet:"+mIOTCListenRet+"   dataLen:"+HiRingBuffer.dataLen() +"    freeLen:"+ HiRingBuffer.freeLen());

                                    head.setData(buff_head);
                                    HiLog.v(" u32AVFrameFlag:"+head.u32AVFrameFlag
                                            +"\n u32AVFrameLen:"+head.u32AVFrameLen
                                            +"\n u32AVFramePTS:"+head.u32AVFramePTS
                                            +"\n u32VFrameType:"+head.u32VFrameType);
                                }else{
                                    b = true;
                                }

                                if(head.u32AVFrameFlag != 1180063816&&head.u32AVFrameFlag != 1178687560&&head.u32AVFrameFlag != 1229346888){
                                    SetDownload(filesize, down_size, 4, filename);
                                    break;
                                }
                                // 环形缓冲区中数据不足一帧时，等待下次读取
                                if(head.u32AVFrameLen > HiRingBuffer.dataLen()){
                                    b = false;
                                    break;
                                }
                                if(HiRingBuffer.read(download_videoData, head.u32AVFrameLen) != 0){
                                    SetDownload(filesize, down_size, 4, filename);
                                    break;
                                }
                                // G726 frames of 44 bytes skip a 4-byte prefix and 40-byte frames
                                // are decoded whole. G711 frames of 164 or 160 bytes become 320
                                // PCM bytes. Other sizes are not written.
                                if(head.u32AVFrameFlag == 1178687560) {
                                    if(mAudioType_download == 1){
                                        if(head.u32AVFrameLen==44){
                                            System.arraycopy(download_videoData, 4, download_mediaAudioBuffer, 0, 40);
                                            HiAudioSDK.G726Decode(download_mediaAudioBuffer, 40, download_playAudio, download_audio_length);
                                            EncMp4.HIEncMp4write(fd[0], download_playAudio, download_playAudio.length, 2, head.u32AVFramePTS);
                                        }else if(head.u32AVFrameLen==40){
                                            HiAudioSDK.G726Decode(download_videoData, 40, download_playAudio, download_audio_length);
                                            EncMp4.HIEncMp4write(fd[0], download_playAudio, download_playAudio.length, 2, head.u32AVFramePTS);
                                        }
                                    }else if(mAudioType_download == 0){
                                        if(head.u32AVFrameLen==164){
                                            HiLog.v("flag:"+head.u32AVFrameFlag +"      nret:"+mIOTCListenRet+"  len:"+head.u32AVFrameLen+"   audioType:"+mAudioType_download+"  frame_lenght[0]"+outsize[0]);
                                            System.arraycopy(download_videoData, 4, download_mediaAudioBuffer, 0, 160);
                                            HiAudioSDK.G711Decode(download_playAudio, download_mediaAudioBuffer, 160);
                                            EncMp4.HIEncMp4write(fd[0], download_playAudio, 320, 2, head.u32AVFramePTS);
                                        }else if(head.u32AVFrameLen==160){
                                            HiAudioSDK.G711Decode(download_playAudio, download_videoData, 160);
                                            EncMp4.HIEncMp4write(fd[0], download_playAudio, 320, 2, head.u32AVFramePTS);
                                        }
                                    }
                                }else if(head.u32AVFrameFlag == 1180063816){
                                    int frame_data_type = 1;
                                    if (head.u32VFrameType == 1) {
                                        frame_data_type = 0;
                                    }
                                    if(head.u32AVFrameLen>mbufLength)
                                    {
                                        HiLog.v("error-------------------------------------------------"+head.u32AVFrameLen);
                                    }
                                    // The NAL type is the low five bits of byte 4. Types 7, 6 and
                                    // 8 are collected and written together with the next type 5
                                    // frame, so 20 + 8 + 30000 bytes become one 30028-byte write.
                                    // A type 5 frame with nothing collected is not written.
                                    int naluType = download_videoData[4] & 0x1f;
                                    if (naluType == 0x07||naluType == 6||naluType == 8) {         //存sps pps
                                        System.arraycopy(download_videoData,0,download_rawBytes,index,head.u32AVFrameLen);
                                        index=index+head.u32AVFrameLen;

                                    } else if (naluType == 0x05) {               //合并pps iframe

                                        if ( index>0) {
                                            System.arraycopy( download_videoData,0,download_rawBytes,index, head.u32AVFrameLen );
                                            index=index+head.u32AVFrameLen;
                                            EncMp4.HIEncMp4write(fd[0], download_rawBytes, index, frame_data_type, head.u32AVFramePTS);
                                            index=0;
                                        }

                                    } else {           //其它
                                    EncMp4.HIEncMp4write(fd[0], download_videoData, head.u32AVFrameLen, frame_data_type, head.u32AVFramePTS);
                                    }

                                }
                            }
                        }

                        if(file_back_end_flag != 0){
                            HiLog.v("end-------------------------------------------------");
                            break;
                        }

                        if(HiRingBuffer.write(data, head_size, mIOTCListenRet-head_size) != 0){
                            SetDownload(filesize, down_size, 4, filename);
                            break;
                        }else{
                            HiLog.v("w  nRet:"+mIOTCListenRet + "   dataLen:"+HiRingBuffer.dataLen()+"    freeLen:"+HiRingBuffer.freeLen());
                        }
                    }
                }else if(filetype == 1){
                    if(REC_FILE_STREAM_HEAD.sFileFlag == 2){
                        file_back_end_flag = 1;
                        break;
                    }
                    writelen = mIOTCListenRet - 12;
                    try {
                        fos.write(data, 12, writelen);
                    }catch(IOException e){
                        e.printStackTrace();
                        break;
                    }
                }

                // Progress counts payload bytes only, without the 12-byte head of each chunk.
                down_size=down_size+mIOTCListenRet-12;

                SetDownload(filesize , down_size, 1, filename);

            }
            // The MP4 encoder and ring buffer are released only in MP4 mode. The thread clears
            // mThreadDownload itself, so startDownloadThread can start a new one afterwards.
            if(filetype == 0) {
                if(!isdownH264file){
                    EncMp4.HIEncMp4deinit(fd[0]);
                    HiRingBuffer.deinit();
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }else if(filetype == 1 && fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(!isdownH264file) {
                if (mAudioType_download == 1) {
                    HiAudioSDK.G726DeInit();
                }
            }
            if(file_back_end_flag != 0){
                SetDownload(filesize, down_size, 2, filename);
            }
            mThreadDownload = null;
            HiLog.v("======== ThreadReceiveDownloadVideo  end ========");
        }
    }

    //录像
    private class ThreadRecording extends HiThread {
        /**
         * Writes the record queue to an MP4 at the property's size and path, with a negative chip
         * version replaced by 1. Failure to create the file reports state 5. Writing starts at the
         * first I-frame, which reports state 3. Audio is written as type 2 and video as 0 for
         * I-frames or 1 otherwise; encrypted I-frames have their first 96 bytes decrypted first.
         * State 4 is reported on exit if writing had begun.
         */
        @Override
        public void run() {

            mRecordFrameQueue.removeAll();
            int recFlag = 0;
            int[] tmpfd = new int[1];
            int chipversion = getChipVersion();
            if(chipversion < 0){
                chipversion = 1;
            }
            int videowidth = 0;
            int videoheight = 0;
            if(mVideoPlayProperty != null){
                videowidth = mVideoPlayProperty.width;
                videoheight = mVideoPlayProperty.height;
            }
            if(videowidth <= 0||videoheight<=0||videowidth>5000||videoheight>5000){
                isRunning = false;
            }else{
                if ((mVideoPlayProperty != null ? EncMp4.HIEncMp4init(tmpfd, mVideoPlayProperty.width, mVideoPlayProperty.height, mVideoPlayProperty.recordingPath, chipversion) : -1) != 0) {
                    SetPlayState(5,videowidth,videoheight);
                    isRunning = false;
                }

            }
            HiLog.e("ICameraPlayStateCallback.PLAY_STATE_RECORDING_START");
            while (isRunning) {
                if (mVideoPlayProperty == null) {
                    sleep(33);
                    continue;
                }
                FrameData data = mRecordFrameQueue.removeHead();
                if (data == null)
                    continue;
                if(recFlag == 0){
                    if(!data.isIFrame()){
                        continue;
                    }else{
                        SetPlayState(3,mVideoPlayProperty.width,mVideoPlayProperty.height);
                        HiLog.e("ICameraPlayStateCallback.PLAY_STATE_RECORDING_START");
                        recFlag = 1;
                    }
                }
                int type = 2;

                //type 0 is keyframe    1 is predict frame      2 is audio frame
                if(data.getFrameFlag() != 1178687560){
                    if(data.getFrameFlag() != 1180063816){
                        continue;
                    }
                    if(data.isIFrame()){
                        if (1 == login_EXT && isRunning && data.isIFrame()) {
                            DoAes.P2PEDncrypt(p2penhand, 2, data.frmData, 96);
                        }
                        type = 0;
                    }else{
                        type = 1;
                    }
                }
                EncMp4.HIEncMp4write(tmpfd[0], data.frmData, data.getFrmSize(), type, data.getTimeStamp());
            }
            EncMp4.HIEncMp4deinit(tmpfd[0]);
            if(recFlag != 0) {
                SetPlayState(4,0,0);
            }
            HiLog.e("ICameraPlayStateCallback.PLAY_STATE_RECORDING_END");
        }
    }
    //p2p报警信息拉取
    private  class ThreadP2PAlarm extends HiThread{

        /**
         * Polls channel 4 once a second and passes any alarm to the session listeners with size 0.
         */
        @Override
        public void run() {
            HiLog.v("mSessionHandle:" + mSessionHandle + "======== ThreadP2PAlarm  start ========uid_byte::::" + getUid());
            int cmds[]=new int[1];
            byte[] resp = new byte[1024];
            int respLen = 0;
            while (isRunning) {
                if (mSessionHandle < 0) {
                    sleep(1000);
                }
                else {
                    respLen = VelreViaP2P.HIP2PCmdReadResponse(P2P_SDK_VERSION,mSessionHandle,4, cmds, resp, -1, 200);
                    if (respLen>0){

                        HiLog.v( "ThreadP2PAlarm cmd[]:" + cmds[0]);
                        callbackReceiveIOCtrl(cmds[0], resp,0);
                        HiLog.v("mSessionHandle:" + mSessionHandle + "uid_byte:" + new byte[getUid().length() + 1] + "recvAlarm(0x" + Integer.toHexString(cmds[0]) + ", " + Packet.getHex(resp,respLen) + ")");
                    }
                    else  HiLog.v("mSessionHandle:" + mSessionHandle + "ThreadP2PAlarm ret:" + respLen);
                    sleep(1000);
                }
            }
            HiLog.v("mSessionHandle:" + mSessionHandle + "======== ThreadP2PAlarm  end ========uid_byte::::" + getUid());
        }
    }

    /**
     * The value lasts only until the connect thread's next startThread or reconnect, which both
     * set it back to 10.
     */
    public void setReconnectTimes(int mReconnectTimes) {
        this.mReconnectTimes = mReconnectTimes;
    }

    public int getReconnectTimes() {
        return mReconnectTimes;
    }

/**
 * 设置当前摄像机连接状态
 * @param state 连接状态
 * @see #connect()
 * @see #disconnect()
 * @see #getConnectState()
 */
   private void setConnectState(int state) {
        // Listeners are called synchronously on the thread that changed the state, which is
        // usually the connect or receive thread.
        mConnectState = state;
       for (int j = 0; j < mCameraIOSessionCallback.size(); j++) {
            mCameraIOSessionCallback.get(j).receiveSessionState(this, state);
        }
       HiLog.e("setConnectState::::mConnectState"+state);
       LogUtils.e("","setConnectState::::mConnectState"+state);
    }

    /**
     * State codes used in this class: 0 first decoded frame, 1 and 2 stream markers, 3 recording
     * started, 4 recording ended, 5 recording could not start.
     */
    private void SetPlayState(int state,int w,int h) {
        for (int j = 0; j < mCameraPlayStateCallback.size(); j++) {
            mCameraPlayStateCallback.get(j).callbackState(this,state,w,h);
        }
        HiLog.e("SetPlayState::::mConnectState"+mConnectState+state+"ddd"+w+"ddd"+h);
    }
    private void SetPlayUTC(int time) {
        for (int j = 0; j < mCameraPlayStateCallback.size(); j++) {
            mCameraPlayStateCallback.get(j).callbackPlayUTC(this,time);
        }
        HiLog.e("SetPlayUTC::::mConnectState"+mConnectState+"ddd"+time);
    }
    /**
     * States: 0 started, 1 progress, 2 finished, 3 file or encoder failure, 4 read or format
     * error. total is the size in bytes and curSize the payload received so far.
     */
    private void SetDownload(int total,int curSize ,int state,String path) {
        for (int m = 0; m < mCameraDownloadCallback.size(); m++) {
            mCameraDownloadCallback.get(m).callbackDownloadState(this,total,curSize,state,path);
        }
        HiLog.e("SetDownload::::mConnectState"+mConnectState+"ddd"+total+"ddd"+curSize+"ddd"+state+"ddd"+path);
    }
    private void SetYuv(byte[]yuv,int length) {
        for (int j = 0; j < mCameraYUVCallback.size(); j++) {
            mCameraYUVCallback.get(j).callbackYUVData(this,yuv,length);
        }
        HiLog.e("SetYuv::::mConnectState"+mConnectState+"ddd"+length);
    }
    /**
     * Holds the list's lock for the whole dispatch, so register and unregister calls from other
     * threads wait until every listener returns. Size -1 marks a rejected command; otherwise it is
     * 0.
     */
    private void callbackReceiveIOCtrl(int type, byte[] data,int size) {
        synchronized (mCameraIOSessionCallback) {
            for (int i = 0; i < mCameraIOSessionCallback.size(); i++) {
               mCameraIOSessionCallback.get(i).receiveIOCtrlData(this, type, data,size);
           }
        }
    }

    /**
     * 获取当前摄像机连接状态
     * @return 连接状态 {@link #CAMERA_CONNECTION_STATE_CONNECTED}
     * @see #connect()
     * @see #disconnect()
     * */
    public int getConnectState() {
        return mConnectState;
    }

    public String getUid() {
        return mUid;
    }
    /**
     * The UID is read when the connect thread is built and when it starts, and the SDK version is
     * set only in the constructor. A change therefore needs to happen before connect().
     */
    public void setUid(String mUid) {
        this.mUid = mUid;
    }
    public String getUsername() {
        return mUsername;
    }
    public void setUsername(String mUsername) {
        this.mUsername = mUsername;
    }
    public String getPassword() {
        return mPassword;
    }
    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    /**
     * The contains check prevents duplicates. The result is true only when the listener was added.
     */
    public boolean registerIOSessionListener(ICameraIOSessionCallback callback) {
        HiLog.e(getUid() + mCameraIOSessionCallback.size());
        boolean res = false;
        if (!mCameraIOSessionCallback.contains(callback)) {
            HiLog.e(getUid() + "register IOTC listener");
            mCameraIOSessionCallback.add(callback);
            res = true;
        }
        HiLog.e(getUid() +  mCameraIOSessionCallback.size());
        return res;
    }

    /**
     * The result is true only when the listener was present and removed.
     */
    public boolean unregisterIOSessionListener(ICameraIOSessionCallback callback) {
        HiLog.e(getUid() + mCameraIOSessionCallback.size());
        boolean res = false;
        if (mCameraIOSessionCallback.contains(callback)) {
            HiLog.i(getUid() + "unregister IOTC listener");
            mCameraIOSessionCallback.remove(callback);
            res = true;
        }
        HiLog.e(getUid() +  mCameraIOSessionCallback.size());
        return res;
    }


    public  void registerPlayStateListener(ICameraPlayStateCallback callback) {
        HiLog.e(getUid() + mCameraPlayStateCallback.size());
        if (!mCameraPlayStateCallback.contains(callback)) {
            mCameraPlayStateCallback.add(callback);
        }
        HiLog.e(getUid() +  mCameraPlayStateCallback.size());
    }

    public void unregisterPlayStateListener(ICameraPlayStateCallback callback) {
        HiLog.e(getUid() + mCameraPlayStateCallback.size());
        if (mCameraPlayStateCallback.contains(callback)) {
            mCameraPlayStateCallback.remove(callback);
        }
        HiLog.e(getUid() +  mCameraPlayStateCallback.size());
    }
    public void unregisterPlayStateListener() {
        HiLog.e(getUid() +  mCameraPlayStateCallback.size());
        mCameraPlayStateCallback.clear();
        HiLog.e(getUid() +  mCameraPlayStateCallback.size());
    }
    public  void registerDownloadListener(ICameraDownloadCallback callback) {
        HiLog.e(getUid() + mCameraDownloadCallback.size());
        if (!mCameraDownloadCallback.contains(callback)) {
            mCameraDownloadCallback.add(callback);
        }
        HiLog.e(getUid() +  mCameraDownloadCallback.size());
    }

    public void unregisterDownloadListener(ICameraDownloadCallback callback) {
        HiLog.e(getUid() + mCameraDownloadCallback.size());
        if (mCameraDownloadCallback.contains(callback)) {
            mCameraDownloadCallback.remove(callback);
        }
        HiLog.e(getUid() +  mCameraDownloadCallback.size());
    }
    public void unregisterDownloadListener() {
        HiLog.e(getUid() +  mCameraDownloadCallback.size());
        mCameraDownloadCallback.clear();
        HiLog.e(getUid() +  mCameraDownloadCallback.size());
    }

    public  void registerYUVDataListener(ICameraYUVCallback callback) {
        HiLog.e(getUid() + mCameraYUVCallback.size());
        if (!mCameraYUVCallback.contains(callback)) {
            HiLog.e(getUid() + "register IOTC listener");
            mCameraYUVCallback.add(callback);
        }
        HiLog.e(getUid() +  mCameraYUVCallback.size());
    }

    public void unregisterYUVDataListener(ICameraYUVCallback callback) {
        HiLog.e(getUid() + mCameraYUVCallback.size());
        if (mCameraYUVCallback.contains(callback)) {
            mCameraYUVCallback.remove(callback);
        }
        HiLog.e(getUid() +  mCameraYUVCallback.size());
    }
    public void unregisterYUVDataListener() {
        HiLog.e(getUid() +  mCameraYUVCallback.size());
        mCameraYUVCallback.clear();
        HiLog.e(getUid() +  mCameraYUVCallback.size());
    }

    public void unregisterIOSessionListener() {
        mCameraIOSessionCallback.clear();
    }
    /**
     * Reflects the table from the 61445 reply. startPlayback and stopPlayback use it to choose
     * among 16768, 16733 and 8195.
     */
    public boolean getCommandFunction(int mFunctionDefines){
        return mCmdFunc.getCmdFunction(mFunctionDefines);
    }

    /**
     * Returns -1 without device info. The recording and download threads treat any negative value
     * as 1.
     */
    public int getChipVersion(){
        if(mDeviceInfo == null)
            return -1;
        return  mDeviceInfo.getChipVersion();
    }

    public VelreViaDefines.HI_P2P_GET_DEV_INFO_EXT getDeciveInfo(){
        if(mDeviceInfo == null)
            return null;
        return mDeviceInfo.getDeviceInfo();
    }

    /**
     * Returns -1 while no session is open; otherwise the mode from the last status poll.
     */
    public int getConnectMode(){
        return mConnectMode;
    }

}
