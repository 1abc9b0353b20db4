/*
 * Reads a whole small file as UTF-8 text and writes one string to a file, reporting failure as
 * null or false instead of throwing.
 */
package com.norrelio.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads and writes small system files such as sysfs nodes.
 */
public class File {
    /**
     * The whole file as UTF-8 text, or null when it cannot be read.
     */
    public static String readSysClassAsString(String path) {
        try {
            // A missing file or a permission error gives null; the whole file is read into memory.
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns false when the file cannot be written.
     */
    public static boolean writeSysClass(String path, String value) {
        // Opening truncates the file, or creates it where that is allowed, and the stream is
        // closed on every path.
        try (OutputStream os = new FileOutputStream(path)) {
            os.write(value.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
