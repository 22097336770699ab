/*
 * Checks two stream helpers. A gzip stream from GzipSupport must read two gzip members laid end to
 * end as one text. A ConsumingInputStream that is closed twice must drain its source and close it
 * only once.
 */
package com.google.api.client.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class StreamsTest {

    /**
     * The try block closes the GZIPOutputStream before toByteArray, which writes the gzip trailer;
     * without that close, the member would be cut short.
     */
    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    @Test
    public void gzipReadsConcatenatedMembers() throws IOException {
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(gzip("first "));
        both.write(gzip("second"));
        try (InputStream in = GzipSupport.newGzipInputStream(new ByteArrayInputStream(both.toByteArray()))) {
            assertEquals("first second", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void closeDrainsAndClosesOnce() throws IOException {
        int[] closes = {0};
        // The override counts close calls; the 10000 bytes are all zero.
        ByteArrayInputStream source = new ByteArrayInputStream(new byte[10000]) {
            @Override
            public void close() {
                closes[0]++;
            }
        };
        ConsumingInputStream stream = new ConsumingInputStream(source);
        // The first byte of the zeroed source reads as 0, leaving 9999 unread.
        assertTrue(stream.read() == 0);
        stream.close();
        stream.close();
        // Zero available bytes show that the 9999 unread bytes were read on close, and one close
        // call shows that the second close did not reach the source again.
        assertEquals(0, source.available());
        assertEquals(1, closes[0]);
    }
}
