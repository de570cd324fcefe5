/*
 * Stand-in for the native logger (libcfcaMLog), which cannot be had here: a Robolectric shadow of
 * MLog. The engine stand-in appends one line per failed call; the file starts over when it would
 * pass its maximum size.
 */
package com.lorvatix.mobile.log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@Implements(value = MLog.class, isInAndroidSdk = false)
public class ShadowMLog {

    private static File logFile;
    private static int maxSize;

    @Implementation
    protected static void init(String file, int max) {
        logFile = new File(file);
        maxSize = max;
    }

    /**
     * 追加一行日志
     */
    public static void append(String line) {
        if (logFile == null) {
            return;
        }
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        boolean startOver = logFile.length() + bytes.length > maxSize;
        try (FileOutputStream out = new FileOutputStream(logFile, !startOver)) {
            out.write(bytes);
        } catch (IOException e) {
            // a log that cannot be written does not fail the call
        }
    }
}
