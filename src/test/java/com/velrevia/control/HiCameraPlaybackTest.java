/*
 * Runs playback and download of a recording against a connected HiCamera under Robolectric. It
 * checks the states the camera reports and the media that comes out of it. Each test first calls
 * connect, which writes the clip and the tone into a temporary folder and waits for the connection
 * state. The @After hook then disconnects the shared camera. State reports are read from the
 * CameraEvents lists and polled with CameraEvents.await until the wanted state shows up or the
 * time limit passes.
 */
package com.velrevia.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrevia.content.VelreViaDefines;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HiCameraPlaybackTest {
    /**
     * The ENCRYPTED uid is asserted below to support command 16768, and the PLAIN uid serves the
     * plain playback and every download.
     */
    static final String PLAIN = "AAAA-000031-ABCDE", ENCRYPTED = "FFFF-000032-ABCDE";
    static final VelreViaDefines.STimeDay TIME = new VelreViaDefines.STimeDay(2026, 12, 1, 2, 10, 0, 0);
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HiCamera camera;
    private final CameraEvents events = new CameraEvents();

    private void connect(String uid) throws Exception {
        // The value is uid, user and password separated by commas, and it is set before
        // events.connect runs, together with the media properties that TestMedia sets.
        System.setProperty("velrevia.cameras", uid + ",admin,secret");
        TestMedia.clip(tmp.getRoot(), 10, 81, 90, 240);
        TestMedia.tone(tmp.getRoot(), 1);
        camera = events.connect(uid, "secret");
        // Waits up to 10 s for the camera to report state 4, which every test needs before it
        // starts playback or a download.
        assertTrue(events.awaitState(4, 10000));
    }

    @After
    public void disconnect() {
        camera.disconnect();
    }

    /**
     * Takes the first element of each play-state report, in report order, into a new list, so each
     * poll sees a plain sequence such as [1, 0, 2].
     */
    private List<Integer> playStates() {
        List<Integer> states = new CopyOnWriteArrayList<Integer>();
        events.playStates.forEach(s -> states.add(s[0]));
        return states;
    }

    @Test
    public void playbackShowsTheRecordingWithItsSoundBetweenMarkers() throws Exception {
        connect(PLAIN);
        List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
        // Collects every buffer written to an AudioTrack, so a non-empty list shows that the
        // recording's sound was played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        HiGLMonitor monitor = new HiGLMonitor(RuntimeEnvironment.getApplication());
        camera.startPlayback(TIME, monitor);
        assertTrue(CameraEvents.await(10000, () -> playStates().contains(2)));
        // The order is exact: state 1, then 0, then 2, with no repeat or other state in between.
        assertEquals(java.util.Arrays.asList(1, 0, 2), playStates());
        assertEquals(TestMedia.WIDTH, monitor.getFrameWidth());
        assertFalse(played.isEmpty());
        camera.stopPlayback();
    }

    @Test
    public void playbackUsesTheNewerFormWhereTheCameraSupportsIt() throws Exception {
        connect(ENCRYPTED);
        assertTrue(camera.getCommandFunction(16768));
        HiGLMonitor first = new HiGLMonitor(RuntimeEnvironment.getApplication());
        HiGLMonitor second = new HiGLMonitor(RuntimeEnvironment.getApplication());
        camera.startPlayback(TIME, first);
        assertTrue(CameraEvents.await(10000, () -> playStates().contains(0)));
        // The monitor is swapped only after state 0, so by then the first monitor has received
        // frames and the second must pick up the same stream.
        camera.setPlaybackMonitor(second);
        assertTrue(CameraEvents.await(10000, () -> playStates().contains(2)));
        // Index 160 * 60 + 80 = 9680 is row 60, column 80 of a row-major luma plane, well away
        // from the bar TestMedia draws along the top row. It should therefore hold the clip's Y
        // value 81, within 3.
        assertEquals(81, first.getYuvFrameData()[TestMedia.WIDTH * 60 + 80] & 0xff, 3);
        assertEquals(TestMedia.HEIGHT, second.getFrameHeight());
        camera.stopPlayback();
    }

    private Object[] awaitDownload(final int state) throws InterruptedException {
        // The result of await is not checked, so on timeout the lookup below returns null, and the
        // callers that care assert against that.
        CameraEvents.await(10000, () -> events.downloads.stream().anyMatch(d -> (Integer) d[2] == state));
        return events.downloads.stream().filter(d -> (Integer) d[2] == state).findFirst().orElse(null);
    }

    @Test
    public void downloadWritesTheRawStreamOrAnMp4WithVideoAndSound() throws Exception {
        connect(PLAIN);
        String dir = tmp.getRoot().getPath() + "/";
        camera.startDownloadRecording2(TIME, dir, "raw", 2);
        awaitDownload(2);
        // the camera's own stream: system header (width at 4), then frames behind their 16-byte heads
        byte[] raw = Files.readAllBytes(new File(dir + "raw.h264").toPath());
        assertEquals(TestMedia.WIDTH, raw[4] & 0xff);
        // The first frame starts at 32, after the two 16-byte heads. Byte 35 ends its 00 00 00 01
        // start code, and byte 36 is the NAL header, whose type 7 is an H.264 sequence parameter
        // set.
        assertEquals(1, raw[16 + 16 + 3]);
        assertEquals(7, raw[16 + 16 + 4] & 0x1f);

        // the plain call saves MP4, whatever the call before it saved
        events.downloads.clear();
        camera.startDownloadRecording(TIME, dir, "rec");
        Object[] end = awaitDownload(2);
        // end[3] carries the path of the finished file, which is the directory plus the given name
        // plus .mp4.
        assertEquals(dir + "rec.mp4", end[3]);
        assertTrue(events.downloads.stream().anyMatch(d -> (Integer) d[2] == 0));
        // State 0 must also have been reported, and so must state 1 with a positive d[1].
        assertTrue(events.downloads.stream().anyMatch(d -> (Integer) d[2] == 1 && (Integer) d[1] > 0));
        MP4Demuxer mp4 = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(dir + "rec.mp4")));
        // The clip has 10 frames, and at least 9 of them must reach the MP4 video track.
        assertTrue(mp4.getVideoTrack().getMeta().getTotalFrames() >= 9);
        assertEquals(1, mp4.getAudioTracks().size());
    }

    @Test
    public void downloadReportsAFileThatCantBeMadeAndABrokenStream() throws Exception {
        connect(PLAIN);
        // The directory does not exist under the temporary folder, so the file cannot be made and
        // state 3 must be reported.
        camera.startDownloadRecording(TIME, tmp.getRoot().getPath() + "/no/such/dir/", "rec");
        assertTrue(awaitDownload(3) != null);
        events.downloads.clear();
        // Points the video property at a file that was never written. The next test's connect
        // resets the property through TestMedia.clip.
        System.setProperty("velrevia.video", new File(tmp.getRoot(), "gone.h264").getPath());
        camera.startDownloadRecording(TIME, tmp.getRoot().getPath() + "/", "broken");
        assertTrue(awaitDownload(4) != null);
        // A broken stream must not also report state 2.
        assertFalse(events.downloads.stream().anyMatch(d -> (Integer) d[2] == 2));
    }
}
