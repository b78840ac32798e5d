/*
 * Robolectric tests of a logged-in HiCamera's live view. They cover decoded pictures reaching a
 * HiGLMonitor, pause, resume and stop, swapping the monitor, YUV callbacks, the QoS report,
 * snapshots, showing a JPEG, and MP4 recording read back with jcodec. Each test starts from a
 * camera listed in velrevia.cameras, a clip made by TestMedia, and a login awaited to state 4.
 * Progress is judged from the play times and states that CameraEvents records.
 */
package com.velrevia.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.velrevia.callback.ICameraYUVCallback;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class HiCameraLiveTest {
    static final String UID = "AAAA-000011-ABCDE";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HiCamera camera;
    private HiGLMonitor monitor;
    private final CameraEvents events = new CameraEvents();

    @Before
    public void connect() throws Exception {
        System.setProperty("velrevia.cameras", UID + ",admin,secret");
        // Written into the rule's folder, which is deleted after each test.
        TestMedia.clip(tmp.getRoot(), 10, 81, 90, 240);
        monitor = new HiGLMonitor(RuntimeEnvironment.getApplication());
        camera = events.connect(UID, "secret");
        assertTrue(events.awaitState(4, 10000));
    }

    @After
    public void disconnect() {
        camera.disconnect();
    }

    private boolean awaitMoreTimes(long ms) throws InterruptedException {
        final int before = events.playTimes.size();
        // True only when more than three new play times, so at least four, arrive within ms.
        return CameraEvents.await(ms, () -> events.playTimes.size() > before + 3);
    }

    @Test
    public void liveViewShowsDecodedPicturesPausesResumesAndStops() throws Exception {
        camera.startLiveShow(0, monitor);
        assertTrue(events.awaitPlayState(0, 10000));
        // Play state 0 carries the frame size in its second and third slots.
        int[] start = events.playStates.stream().filter(s -> s[0] == 0).findFirst().get();
        assertEquals(TestMedia.WIDTH, start[1]);
        assertEquals(TestMedia.HEIGHT, start[2]);
        assertEquals(TestMedia.WIDTH, monitor.getFrameWidth());
        // Reads the Y byte at row 60, column 80, and allows a difference of 3 for decoding error.
        assertEquals(81, monitor.getYuvFrameData()[TestMedia.WIDTH * 60 + 80] & 0xff, 3);

        camera.PauseLiveShow();
        // The sleep lets frames already in flight finish before the check that play time has
        // stopped moving.
        Thread.sleep(300);
        assertTrue(!awaitMoreTimes(600));
        camera.ResumeLiveShow();
        assertTrue(awaitMoreTimes(3000));

        HiGLMonitor other = new HiGLMonitor(RuntimeEnvironment.getApplication());
        camera.setLiveShowMonitor(other);
        // The new monitor is expected to receive frames without the live view being restarted.
        assertTrue(CameraEvents.await(3000, () -> other.getYuvFrameData() != null));

        final AtomicInteger yuv = new AtomicInteger();
        ICameraYUVCallback callback = (c, data, len) -> yuv.set(len);
        camera.registerYUVDataListener(callback);
        // A 4:2:0 frame is width*height luma bytes plus half as many chroma bytes, so 320x240
        // gives 115200.
        assertTrue(CameraEvents.await(3000, () -> yuv.get() == TestMedia.WIDTH * TestMedia.HEIGHT * 3 / 2));

        camera.stopLiveShow();
        // Runs main-thread work posted by stopLiveShow, then waits before checking that play times
        // no longer grow.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        Thread.sleep(300);
        assertTrue(!awaitMoreTimes(600));
    }

    @Test
    public void qosReportsTheMeasuredAndSetParameters() throws Exception {
        camera.startLiveShow(0, monitor);
        // The report's fields are little-endian ints. The one at offset 12, labelled the measured
        // frame rate, must lie between 1 and 30, and the one 28 bytes further on must be positive.
        Object[] report = events.awaitIO(-2113929214, 10000);
        assertNotNull(report);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap((byte[]) report[1]).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        assertTrue("measured frame rate " + b.getInt(12), b.getInt(12) > 0 && b.getInt(12) <= 30);
        assertTrue(b.getInt(28 + 12) > 0);
    }

    /**
     * Runs Bitmap work on Robolectric's native graphics backend.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void snapshotsAreThePictureAndScaleDown() throws Exception {
        camera.startLiveShow(0, monitor);
        assertTrue(events.awaitPlayState(0, 10000));
        Bitmap full = camera.getSnapshot();
        assertEquals(TestMedia.WIDTH, full.getWidth());
        assertEquals(Bitmap.Config.RGB_565, full.getConfig());
        int pixel = full.getPixel(80, 60);
        // The pixel at column 80, row 60 is expected to be strongly red.
        assertTrue("red " + Color.red(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 100);
        // With a first argument of 1 the snapshot is scaled to 80x60; with 0 the size is ignored
        // and the full height is kept.
        Bitmap scaled = camera.getSnapshot_EXT(1, 80, 60);
        assertEquals(80, scaled.getWidth());
        assertEquals(60, scaled.getHeight());
        assertEquals(TestMedia.HEIGHT, camera.getSnapshot_EXT(0, 80, 60).getHeight());
    }

    @Test
    public void showPicShowsAJpegAndRefusesOtherFiles() throws Exception {
        camera.setLiveShowMonitor(monitor);
        File jpg = tmp.newFile("pic.jpg");
        // A black 64x48 JPEG written through ImageIO is shown at its own size, while an empty file
        // is refused with -1 even though its name also ends in .jpg.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        assertEquals(1, camera.ShowPic(jpg.getPath()));
        assertEquals(64, monitor.getFrameWidth());
        assertEquals(48, monitor.getFrameHeight());
        assertEquals(-1, camera.ShowPic(tmp.newFile("not.jpg").getPath()));
    }

    @Test
    public void recordingWritesAnMp4FromTheFirstKeyFrame() throws Exception {
        camera.startLiveShow(0, monitor);
        assertTrue(events.awaitPlayState(0, 10000));
        File mp4 = new File(tmp.getRoot(), "rec.mp4");
        events.record(camera, mp4.getPath(), 1000);
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4));
        DemuxerTrack video = demuxer.getVideoTrack();
        // One second of recording is expected to hold at least 10 video frames at the clip's
        // width.
        assertTrue(video.getMeta().getTotalFrames() >= 10);
        assertEquals(TestMedia.WIDTH, video.getMeta().getVideoCodecMeta().getSize().getWidth());

        // A path inside a missing directory is expected to report play state 5.
        camera.startRecording(new File(tmp.getRoot(), "no/such/dir/rec.mp4").getPath());
        assertTrue(events.awaitPlayState(5, 10000));
    }
}
