/*
 * Stand-in for the SDK's native uid library: a small built-in table from uid prefix to P2P server (kept
 * encoded, passed on as it is), P2P SDK version and encrypted login, and the app's downloaded uid list.
 * The uid-list server behind HiGetUidList is stood in for by a file named by the system property
 * velrevia.uidlist.server, one "PREFIX,server,sdkVersion,encryptedLogin" line a prefix.
 * ver[0] = P2P SDK version, ver[1] = encrypted login (1) or not, ver[2] = -1 when the prefix is unknown.
 */
package com.velrevia.getuid;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class HiUID {
    private static final String[] TABLE = {
            "AAAA,EJLXEKLTLKIFAUHULRICEESWLNIHPGIDAOEPHXSQEHEMIBPALQIAEREKENLKIEEOHUHWEEELEG-$$,0,0",
            "FFFF,LPLXSXSULKPELOEHHUARENEESTPHEPIHPDHYHZAOLRICSQLNEKEJPAHXIBEMERELEILKIEHUHWEEEHEOEG-$$,1,1",
            "IIII,EKPNAUENAOIFSWSQLPAXPALNAYPGLXHXSUEGLKSZICHUPETAEEEHELHZIHLQPJAOPKEPSQIALUPALOHYLTEREKIDLKIEEOHUEIEJEEEMEN-$$,1,1",
    };
    private static File uidList = null;

    public static String HiFindUid_2M(String prefix, int[] ver, int mode) {
        return find(TABLE, prefix, ver);
    }

    /** makes sure the app's uid list file exists */
    public static synchronized void isExistCreat(Context context) {
        uidList = new File(context.getFilesDir(), "uidlist");
        try {
            uidList.createNewFile();
        } catch (IOException e) {
            uidList = null;
        }
    }

    public static synchronized String HiFindUidP2P(String prefix, int[] ver) {
        try {
            return find(uidList == null ? new String[0] : Files.readAllLines(uidList.toPath(), StandardCharsets.UTF_8).toArray(new String[0]), prefix, ver);
        } catch (IOException e) {
            return find(new String[0], prefix, ver);
        }
    }

    /** fetches the uid list from the uid-list server into the app's list; 0 when it came */
    public static synchronized int HiGetUidList(String uid, String app) {
        String server = System.getProperty("velrevia.uidlist.server");
        if (server == null || uidList == null)
            return -1;
        try {
            Files.write(uidList.toPath(), Files.readAllBytes(new File(server).toPath()));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    private static String find(String[] lines, String prefix, int[] ver) {
        for (String line : lines) {
            String[] f = line.trim().split(",");
            if (f.length == 4 && f[0].equalsIgnoreCase(prefix)) {
                ver[0] = Integer.parseInt(f[2]);
                ver[1] = Integer.parseInt(f[3]);
                ver[2] = 0;
                return f[1];
            }
        }
        ver[2] = -1;
        return null;
    }
}
