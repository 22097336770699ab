/*
 * Builds a GZIPInputStream over a wrapper that records what each read returns, so available
 * reports data until a read has returned -1.
 */
package com.google.api.client.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

abstract class GzipSupport {
  /**
   * Creates a {@code GZIPInputStream} wrapping the given {@code InputStream}.
   *
   * @param inputStream the original input stream
   * @return the stream to replace the one passed in
   * @throws IOException if an I/O error occurs
   */
  static GZIPInputStream newGzipInputStream(InputStream inputStream) throws IOException {
    return new GZIPInputStream(new OptimisticAvailabilityInputStream(inputStream));
  }

  /**
   * Input stream that tracks the result of the last attempted read.
   */
  private static final class OptimisticAvailabilityInputStream extends FilterInputStream {
    /**
     * Starts at 0, becomes -1 once a read reaches end of stream, and is reset by any later read
     * that returns data.
     */
    private int lastReadResult;

    OptimisticAvailabilityInputStream(InputStream in) {
      super(in);
      lastReadResult = 0;
    }

    @Override
    public int available() {
      // Report data as available until the previous read signaled end of stream.
      if (lastReadResult > -1) {
        // GZIPInputStream checks available() after a gzip trailer to decide whether another member
        // may follow, so reporting data here lets concatenated members be read until the source is
        // exhausted.
        return Integer.MAX_VALUE;
      } else {
        return 0;
      }
    }

    @Override
    public int read() throws IOException {
      return lastReadResult = super.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
      return lastReadResult = super.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      return lastReadResult = super.read(b, off, len);
    }
  }
}
