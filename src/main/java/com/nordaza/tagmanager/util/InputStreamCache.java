/*
 * Buffers the whole source in memory in the constructor, so memory use grows with the size of the
 * container. The source is read once and never touched again, and closing it is left to the
 * caller.
 */
package com.nordaza.tagmanager.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream once, when built, so that its bytes can be read again after the source is
 * closed: each newStream() starts over at the first byte.
 */
public class InputStreamCache {

    private final byte[] bytes;

    public InputStreamCache(InputStream source) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            StreamUtils.copy(source, out);
        } catch (IOException e) {
            // What was read before the failure is kept; a cut container then fails to parse.
            Logger.error("InputStreamCache read IOException " + e);
        }
        // An empty source gives an empty array, and every newStream then starts already at its
        // end.
        bytes = out.toByteArray();
    }

    public InputStream newStream() {
        return new ByteArrayInputStream(bytes);
    }
}
