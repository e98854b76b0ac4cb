/*
 * Copies an input stream to its end, either into a file or into memory as UTF-8 text, both through
 * one buffered loop; neither method closes the input stream, so the caller keeps owning it.
 */
package com.nordaza.tagmanager.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Writes the rest of the stream over the file's content.
     */
    public static void copyToFile(InputStream inputStream, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            copy(inputStream, out);
        }
    }

    /**
     * Reads the rest of the stream as UTF-8 text.
     */
    public static String readToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(inputStream, out);
        return out.toString("UTF-8");
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at end of stream; only the bytes actually read are written, as the
        // last chunk usually fills just part of the 8192-byte buffer.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
