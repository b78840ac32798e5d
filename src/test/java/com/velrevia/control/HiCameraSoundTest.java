/*
 * Checks the camera's sound in both directions under Robolectric. Listening plays the camera's
 * audio through AudioTrack, talking reads AudioRecord, and the G.711 and G.726 calls of HiAudioSDK
 * round-trip a tone. Sound is judged by numbers: rms gives the loudness of 16-bit little-endian
 * PCM, and snr compares a decoded copy with its source. Talking is checked through the file named
 * by velrevia.talk.out, which must grow and then hold loud PCM. Every test connects first with the
 * audio type in a system property, and @After disconnects and clears that property again.
 */
package com.velrevia.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrevia.coder.HiAudioSDK;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

@RunWith(RobolectricTestRunner.class)
public class HiCameraSoundTest {
    static final String PLAIN = "AAAA-000021-ABCDE", ENCRYPTED = "FFFF-000022-ABCDE";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HiCamera camera;
    private final CameraEvents events = new CameraEvents();
    private final List<byte[]> played = new CopyOnWriteArrayList<byte[]>();

    private void connect(String uid, int audioType) throws Exception {
        System.setProperty("velrevia.cameras", uid + ",admin,secret");
        System.setProperty("velrevia.audiotype", String.valueOf(audioType));
        TestMedia.clip(tmp.getRoot(), 10, 81, 90, 240);
        TestMedia.tone(tmp.getRoot(), 1);
        // Every AudioTrack write is appended to played, which morePlayed and the rms checks read.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        camera = events.connect(uid, "secret");
        assertTrue(events.awaitState(4, 10000));
    }

    @After
    public void disconnect() {
        // camera stays null when connect fails before events.connect returns, and this check keeps
        // the hook from throwing in that case.
        if (camera != null)
            camera.disconnect();
        System.clearProperty("velrevia.audiotype");
    }

    /** root mean square of 16-bit little-endian samples */
    static double rms(byte[] pcm, int len) {
        double sum = 0;
        // Stops at the last full pair of bytes, so an odd trailing byte is ignored.
        for (int i = 0; i + 1 < len; i += 2) {
            // The high byte keeps its sign through << 8, so the OR builds a signed sample; for
            // example, bytes 0x40, 0x1F give 8000.
            short s = (short) ((pcm[i] & 0xff) | pcm[i + 1] << 8);
            sum += s * s;
        }
        // The input holds len / 2 samples. Math.max makes an input under two bytes give 0 instead
        // of dividing by zero. A sine of amplitude 8000 gives about 8000 divided by the square
        // root of 2, which is about 5657.
        return Math.sqrt(sum / Math.max(1, len / 2));
    }

    private boolean morePlayed(long ms) throws InterruptedException {
        final int before = played.size();
        // True only when more than two further buffers arrive within ms, so one or two that were
        // already on their way do not count as more.
        return CameraEvents.await(ms, () -> played.size() > before + 2);
    }

    /** live view with listening on, once the camera's sound plays */
    private void listening(String uid, int audioType) throws Exception {
        connect(uid, audioType);
        camera.startLiveShow(0, new HiGLMonitor(RuntimeEnvironment.getApplication()));
        // Listening starts only after play state 0 has been seen for the live view.
        assertTrue(events.awaitPlayState(0, 10000));
        camera.startListening();
        // The helper returns once sound is flowing, so each caller starts with played non-empty.
        assertTrue(morePlayed(5000));
    }

    @Test
    public void listeningPlaysTheCamerasG726SoundAndPauses() throws Exception {
        listening(ENCRYPTED, 1);
        byte[] last = played.get(played.size() - 1);
        // The source tone has an rms of about 5657, so a value above 1000 shows the decoded sound
        // is the tone and not near-silence.
        assertTrue("rms " + rms(last, last.length), rms(last, last.length) > 1000);

        camera.PausePlayAudio();
        // The 300 ms lets buffers that are already under way arrive before the pause is judged.
        Thread.sleep(300);
        assertTrue(!morePlayed(500));
        camera.ResumePlayAudio();
        assertTrue(morePlayed(3000));
        camera.stopListening();
        // This is the same wait as after the pause, before checking that stopListening halts
        // playback.
        Thread.sleep(300);
        assertTrue(!morePlayed(500));
    }

    @Test
    public void listeningWhileRecordingPutsTheSoundInTheMp4() throws Exception {
        listening(PLAIN, 0);
        File mp4 = new File(tmp.getRoot(), "rec.mp4");
        events.record(camera, mp4.getPath(), 1500);
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4));
        assertEquals(1, demuxer.getAudioTracks().size());
        // The recorded audio track must last more than 0.5 s.
        assertTrue(demuxer.getAudioTracks().get(0).getMeta().getTotalDuration() > 0.5);
    }

    private void talk(int audioType) throws Exception {
        File out = new File(tmp.getRoot(), "talk" + audioType + ".pcm");
        // Each call writes to its own file, talk0.pcm or talk1.pcm, so the two audio types are
        // judged separately.
        System.setProperty("velrevia.talk.out", out.getPath());
        // phase is a one-element array so that the anonymous source can advance it, which keeps
        // the sine unbroken across reads.
        final int[] phase = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2, phase[0]++) {
                    // 1000 Hz at 8000 samples a second is 8 samples a cycle, at amplitude 8000,
                    // written little-endian.
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 1000 * phase[0] / 8000));
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        });
        camera.setTalkAudioType(audioType);
        camera.startTalk();
        // 16000 bytes of 16-bit PCM is 8000 samples, which is one second at 8 kHz.
        assertTrue(CameraEvents.await(5000, () -> out.length() > 16000));
        assertTalkStops(out::length);
        byte[] pcm = Files.readAllBytes(out.toPath());
        // The threshold is well below the source's rms of about 5657, which leaves room for coding
        // loss, but far above silence.
        assertTrue("rms " + rms(pcm, pcm.length), rms(pcm, pcm.length) > 3000);
    }

    /** After stopTalk, what the talk thread moves on (bytes at the camera, microphone reads) stays still. */
    private void assertTalkStops(LongSupplier progress) throws InterruptedException {
        // stopTalk comes first, then 300 ms for any work under way to finish. Progress is then
        // read twice, 300 ms apart, and the two readings must match exactly.
        camera.stopTalk();
        Thread.sleep(300);
        long after = progress.getAsLong();
        Thread.sleep(300);
        assertEquals(after, progress.getAsLong());
    }

    @Test
    public void talkSendsTheMicrophoneToTheCameraInG711AndG726() throws Exception {
        connect(ENCRYPTED, 0);
        // Both types run on one connection, in the order 0 then 1, each with a new output file and
        // a new microphone source.
        talk(0);
        talk(1);
    }

    @Test
    public void talkStopsWhileTheMicrophoneGivesNoData() throws Exception {
        connect(ENCRYPTED, 0);
        final AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                // Every read gives no bytes, so stopping must work even though the talk loop never
                // receives data.
                return 0;
            }
        });
        camera.startTalk();
        assertTrue(CameraEvents.await(5000, () -> reads.get() > 0));
        assertTalkStops(reads::get);
    }

    @Test
    public void codecsRoundTripATone() {
        // 1600 samples is 0.2 s at 8 kHz, or 3200 bytes of PCM, and coded has room for the 1600
        // A-law bytes.
        byte[] pcm = new byte[3200], coded = new byte[1600], back = new byte[3200];
        for (int i = 0; i < 1600; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            pcm[i * 2] = (byte) s;
            pcm[i * 2 + 1] = (byte) (s >> 8);
        }
        // G711Encode returns the coded length, 1600, which goes straight into G711Decode as its
        // input length.
        HiAudioSDK.G711Decode(back, coded, HiAudioSDK.G711Encode(coded, pcm, pcm.length));
        assertTrue(snr(pcm, back, 0) > 30);
        HiAudioSDK.G726Init(HiAudioSDK.G726_16, HiAudioSDK.AUDIO_ENCODING_LINEAR);
        int[] len = new int[1];
        HiAudioSDK.G726Encode(pcm, pcm.length, coded, len);
        // 16 kbit/s at 8 kHz is 2 bits a sample, so 1600 samples make 400 bytes.
        assertEquals(400, len[0]);
        HiAudioSDK.G726Decode(coded, len[0], back, len);
        assertEquals(3200, len[0]);
        // This is judged only from byte 1600 on, the last 800 samples, and against 6 dB rather
        // than the 30 dB used for G.711.
        assertTrue("snr " + snr(pcm, back, 1600), snr(pcm, back, 1600) > 6);
    }

    /** signal to noise in dB, from byte offset start on */
    static double snr(byte[] a, byte[] b, int start) {
        double signal = 0, noise = 0;
        for (int i = start; i + 1 < a.length; i += 2) {
            int x = (short) ((a[i] & 0xff) | a[i + 1] << 8), y = (short) ((b[i] & 0xff) | b[i + 1] << 8);
            signal += (double) x * x;
            // The difference of two samples can reach 65535, whose square overflows int, hence the
            // cast to double before multiplying.
            noise += (double) (x - y) * (x - y);
        }
        // Math.max(1, noise) keeps identical inputs from dividing by zero. For example, noise at a
        // thousandth of the signal gives 30 dB.
        return 10 * Math.log10(signal / Math.max(1, noise));
    }
}
