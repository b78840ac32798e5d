/*
 * Collects every report a HiCamera sends to the three listener interfaces, keeping one list per
 * kind, and lets tests poll those lists against a deadline. The lists are copy-on-write because
 * camera threads append to them while the test thread iterates. Entries are only removed when a
 * test clears a list, so every wait matches anything reported since this object was built.
 */
package com.velrevia.control;

import com.velrevia.callback.ICameraDownloadCallback;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.callback.ICameraPlayStateCallback;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records what a HiCamera reports, for the tests to wait on. */
public class CameraEvents implements ICameraIOSessionCallback, ICameraPlayStateCallback, ICameraDownloadCallback {
    public final List<Integer> states = new CopyOnWriteArrayList<Integer>();
    /**
     * Each entry is {type, copied data, status}; the clone keeps the entry fixed if the caller
     * later changes its array.
     */
    public final List<Object[]> io = new CopyOnWriteArrayList<Object[]>();
    /**
     * Each entry is {state, width, height}.
     */
    public final List<int[]> playStates = new CopyOnWriteArrayList<int[]>();
    public final List<Integer> playTimes = new CopyOnWriteArrayList<Integer>();
    public final List<Object[]> downloads = new CopyOnWriteArrayList<Object[]>();

    /** a camera that reports here, connecting as a caller connects it */
    public HiCamera connect(String uid, String pwd) {
        HiCamera camera = new HiCamera(RuntimeEnvironment.getApplication(), uid, "admin", pwd);
        // All listeners are registered before connect, so the earliest session states are recorded
        // too.
        camera.registerIOSessionListener(this);
        camera.registerPlayStateListener(this);
        camera.registerDownloadListener(this);
        camera.connect();
        return camera;
    }

    @Override
    public void receiveIOCtrlData(HiCamera camera, int type, byte[] data, int status) {
        io.add(new Object[]{type, data.clone(), status});
    }

    @Override
    public void receiveSessionState(HiCamera camera, int state) {
        states.add(state);
    }

    @Override
    public void callbackState(HiCamera camera, int state, int w, int h) {
        playStates.add(new int[]{state, w, h});
    }

    @Override
    public void callbackPlayUTC(HiCamera camera, int time) {
        playTimes.add(time);
    }

    @Override
    public void callbackDownloadState(HiCamera camera, int total, int cur, int state, String path) {
        downloads.add(new Object[]{total, cur, state, path});
    }

    public interface Condition {
        boolean met();
    }

    /** waits up to ms for the condition; false when it never held */
    public static boolean await(long ms, Condition condition) throws InterruptedException {
        // Polls on the wall clock every 20 ms. The condition is checked before the deadline, so a
        // condition that is already true returns true even when ms is 0.
        long end = System.currentTimeMillis() + ms;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
        return true;
    }

    public boolean awaitState(final int state, long ms) throws InterruptedException {
        return await(ms, () -> states.contains(state));
    }

    public boolean awaitPlayState(final int state, long ms) throws InterruptedException {
        return await(ms, () -> playStates.stream().anyMatch(s -> s[0] == state));
    }

    /** records the live view to path for ms, through play states 3 and 4 */
    public void record(HiCamera camera, String path, long ms) throws InterruptedException {
        // Because playStates keeps old entries, a 3 or 4 from an earlier recording would satisfy
        // these waits at once.
        camera.startRecording(path);
        org.junit.Assert.assertTrue(awaitPlayState(3, 5000));
        Thread.sleep(ms);
        camera.stopRecording();
        org.junit.Assert.assertTrue(awaitPlayState(4, 5000));
    }

    public Object[] awaitIO(final int type, long ms) throws InterruptedException {
        // Returns the first entry of that type, or null when none arrives in time; later entries
        // of the same type are never returned.
        await(ms, () -> find(type) != null);
        return find(type);
    }

    private Object[] find(int type) {
        for (Object[] e : io)
            if ((Integer) e[0] == type)
                return e;
        return null;
    }
}
