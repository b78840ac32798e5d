/*
 * Stand-in for the SDK's native command and frame cipher. AES in counter mode (javax.crypto), keyed by
 * SHA-256 of uid and password, so it works in place on any length and the same on the phone and on the
 * stand-in camera.
 */
package com.velrevia.AesCode;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DoAes {
    private static final Map<Long, SecretKeySpec> keys = new ConcurrentHashMap<Long, SecretKeySpec>();
    private static final Map<Long, Object> mutexes = new ConcurrentHashMap<Long, Object>();
    private static long nextHandle = 2;

    /** returns the handle, 1 on failure */
    public static synchronized long P2PInitEDncrypt(String uid, String pwd) {
        if (uid == null || pwd == null)
            return 1;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((uid + "\0" + pwd).getBytes("UTF-8"));
            keys.put(nextHandle, new SecretKeySpec(hash, 0, 16, "AES"));
            return nextHandle++;
        } catch (Exception e) {
            return 1;
        }
    }

    public static void P2PDinitEDncrypt(long handle) {
        keys.remove(handle);
    }

    public static void InitMutex(long handle) {
        mutexes.put(handle, new Object());
    }

    public static void DInitMutex(long handle) {
        mutexes.remove(handle);
    }

    /** mode 1 encrypts, 2 decrypts, len bytes of data in place */
    public static int P2PEDncrypt(long handle, int mode, byte[] data, int len) {
        return crypt(handle, 0, data, data, Math.min(len, data.length));
    }

    /** the login fields: text (which 0 user, 1 password) encrypted with the uid into out */
    public static int P2PEDncrypt2(long handle, int mode, String uid, String text, int len, int which, byte[] out) {
        byte[] in = new byte[out.length];
        byte[] t = text.getBytes();
        System.arraycopy(t, 0, in, 0, Math.min(Math.min(len, t.length), in.length));
        return crypt(handle, (uid.hashCode() & 0xffffffffL) << 8 | (which + 1), in, out, in.length);
    }

    private static int crypt(long handle, long nonce, byte[] in, byte[] out, int len) {
        SecretKeySpec key = keys.get(handle);
        if (key == null || len <= 0)
            return -1;
        Object mutex = mutexes.get(handle);
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ByteBuffer.allocate(16).putLong(nonce).array()));
            synchronized (mutex != null ? mutex : key) {
                cipher.doFinal(in, 0, len, out, 0);
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
