/*
 * Wraps a stream so that close first passes it to StreamUtils.consumeRemaining and then closes the
 * underlying stream; closed is set in finally, so this runs at most once.
 */
package com.google.api.client.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import streams.StreamUtils;

final class ConsumingInputStream extends FilterInputStream {
  private boolean closed;

  ConsumingInputStream(InputStream in) {
    super(in);
    closed = false;
  }

  @Override
  public void close() throws IOException {
    if (!closed && in != null) {
      try {
        StreamUtils.consumeRemaining(this);
      } finally {
        closed = true;
        super.close();
      }
    }
  }
}
