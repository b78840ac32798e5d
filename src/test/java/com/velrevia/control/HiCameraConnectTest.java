/*
 * Robolectric tests of a HiCamera's connection and command path. Each test connects through
 * CameraEvents and waits on the session states and IO data it records. The velrevia.cameras
 * property, set before every test, lists both uids with user admin and password secret, so a wrong
 * password and an unlisted uid exercise the failing paths.
 */
package com.velrevia.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.velrevia.sdk.StandInCamera;
import com.velrevia.tools.Packet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HiCameraConnectTest {
    static final String PLAIN = "AAAA-000001-ABCDE", ENCRYPTED = "FFFF-000002-ABCDE";
    private HiCamera camera;
    private final CameraEvents events = new CameraEvents();

    @Before
    public void cameras() {
        System.setProperty("velrevia.cameras", PLAIN + ",admin,secret;" + ENCRYPTED + ",admin,secret");
    }

    @After
    public void disconnect() {
        // The first test disconnects by itself and clears camera, so this step is skipped there.
        if (camera != null)
            camera.disconnect();
    }

    private HiCamera connect(String uid, String pwd) {
        camera = events.connect(uid, pwd);
        return camera;
    }

    @Test
    public void connectsLogsInAndAnswersFromTheCameraDetails() throws Exception {
        connect(PLAIN, "secret");
        assertTrue(events.awaitState(4, 10000));
        // Login is expected to report state 1 first and then reach 4; command 16736 is reported as
        // supported and 16768 as not.
        assertEquals(Integer.valueOf(1), events.states.get(0));
        assertTrue(camera.getCommandFunction(16736));
        assertFalse(camera.getCommandFunction(16768));
        assertEquals(1, camera.getChipVersion());
        assertEquals("IPCAM", Packet.getString(camera.getDeciveInfo().aszSystemModel));
        assertEquals(0, camera.getmold());
        assertEquals("127.0.0.1", camera.getAddr(0));
        // disconnect is expected to report state 0 before it returns, because the last recorded
        // state is read at once.
        camera.disconnect();
        assertEquals(Integer.valueOf(0), events.states.get(events.states.size() - 1));
        camera = null;
    }

    @Test
    public void encryptedLoginLogsIn() throws Exception {
        connect(ENCRYPTED, "secret");
        assertTrue(events.awaitState(4, 10000));
    }

    @Test
    public void wrongPasswordEndsInState3PlainAndEncrypted() throws Exception {
        connect(PLAIN, "wrong");
        assertTrue(events.awaitState(3, 10000));
        assertFalse(events.states.contains(4));
        camera.disconnect();
        // Cleared so that the second wait cannot match the state 3 left by the first camera.
        events.states.clear();
        connect(ENCRYPTED, "wrong");
        assertTrue(events.awaitState(3, 10000));
        assertFalse(events.states.contains(4));
    }

    @Test
    public void uidNoCameraAnswersEndsInState0() throws Exception {
        connect("QQQQ-000003-ABCDE", "secret");
        // A uid that no camera answers is expected to report -8 and, with reconnects limited to
        // one, to end in state 0.
        camera.setReconnectTimes(1);
        assertTrue(events.awaitState(-8, 10000));
        assertTrue(events.awaitState(0, 10000));
        assertFalse(events.states.contains(4));
    }

    @Test
    public void commandsAnswersRefusalsAndAlarmsComeBack() throws Exception {
        connect(ENCRYPTED, "secret");
        assertTrue(events.awaitState(4, 10000));
        camera.sendIOCtrl(12345, new byte[]{1, 2, 3});
        // An unknown command type comes back with status -1 in the third slot.
        assertEquals(-1, events.awaitIO(12345, 5000)[2]);
        StandInCamera.alarm(ENCRYPTED, 0x7001, new byte[]{9, 8, 7});
        byte[] alarm = (byte[]) events.awaitIO(0x7001, 5000)[1];
        // The received array may be longer than what was sent, so only its first three bytes are
        // compared.
        assertArrayEquals(new byte[]{9, 8, 7}, Arrays.copyOf(alarm, 3));
    }

    @Test
    public void transparentDataInPiecesIsHandedOnWhole() throws Exception {
        connect(PLAIN, "secret");
        assertTrue(events.awaitState(4, 10000));
        // Each of the 1607 bytes holds i*7 cut to a byte; for example, i = 37 gives 259, stored as
        // 3. Any lost or reordered piece therefore changes the array.
        byte[] data = new byte[1607];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        camera.sendIOCtrl(16736, data);
        Object[] whole = events.awaitIO(16736, 5000);
        assertArrayEquals(data, Arrays.copyOf((byte[]) whole[1], data.length));
        // Exactly one entry of type 16736 shows the pieces were handed on once, as a whole.
        assertEquals(1, events.io.stream().filter(e -> (Integer) e[0] == 16736).count());
    }
}
