/*
 * Wraps a native RAR library: available() loads it once and caches the result, is() checks a
 * file's RAR signature, and the native methods are only usable after a successful load.
 */
package com.fennovo.port;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

final class Rar {
    private static Boolean loaded;

    private Rar() {}

    /**
     * A failed load is cached as false, so later calls return at once without retrying.
     */
    static synchronized boolean available() {
        if (loaded == null) {
            try {
                System.loadLibrary("pqunrar");
                loaded = true;
            } catch (Throwable error) {
                Log.w("FennoVo", "no RAR library", error);
                loaded = false;
            }
        }
        return loaded;
    }

    static boolean is(File file) {
        byte[] head = new byte[7];
        try (FileInputStream input = new FileInputStream(file)) {
            // A single read returning fewer than 7 bytes counts as not RAR.
            return input.read(head) == 7 && head[0] == 'R' && head[1] == 'a'
                    && head[2] == 'r' && head[3] == '!' && head[4] == 0x1a && head[5] == 7;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Calling these before available() has loaded the library throws UnsatisfiedLinkError.
     */
    static native String list(String archive);

    static native String extract(String archive, String destination);

    static native String current();

    static native void cancel();
}
