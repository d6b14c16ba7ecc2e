/*
 * Buffers written bytes in an array taken from g by b(bufferSize, byte[].class) and passes them to
 * the wrapped stream e. Writes go out either as chunks of at most the array's length or, when
 * nothing is pending and a write is at least that large, straight through. h counts the pending
 * bytes. Every write path calls n, which empties a full array through a. close flushes, closes e,
 * then hands the array back to g with put.
 */
package com.bumptech.glide.load.m;

import java.io.IOException;
import java.io.OutputStream;

public final class c_2 extends OutputStream {

  private final OutputStream e;
  private byte[] f;
  private com.bumptech.glide.load.n.a0.b g;
  private int h;

  public c_2(OutputStream out, com.bumptech.glide.load.n.a0.b byteArrayPool) {
    // Uses a 65536-byte buffer.
    this(out, byteArrayPool, 65536);
  }

  c_2(OutputStream out, com.bumptech.glide.load.n.a0.b byteArrayPool,
      int bufferSize) {
    this.e = out;
    g = byteArrayPool;
    f = g.b(bufferSize, byte[].class);
  }

  @Override
  public void write(byte[] data) throws IOException {
    write(data, 0, data.length);
  }

  @Override
  public void write(byte[] data, int offset, int length) throws IOException {
    int remainingLength = length;
    int pos = 0;
    // Example with a 65536-byte array, h = 10 and length 100000: 65526 bytes fill the array and
    // are written out, then the remaining 34474 are copied and stay pending. A zero length copies
    // nothing and exits after one pass.
    do {
      int readLength = remainingLength - pos;
      int readOffset = offset + pos;

      // An empty buffer and a large enough chunk go straight to the wrapped stream.
      if (h == 0 && readLength >= f.length) {
        e.write(data, readOffset, readLength);
        return;
      }

      int toCopy = Math.min(readLength, f.length - h);
      System.arraycopy(data, readOffset, f, h, toCopy);
      h += toCopy;
      pos += toCopy;
      n();
    } while (pos < length);
  }

  @Override
  public void write(int oneByte) throws IOException {
    f[h++] = (byte) oneByte;
    n();
  }

  @Override
  public void close() throws IOException {
    try {
      flush();
    } finally {
      e.close();
    }
    // Reached only when flush and the wrapped close both return normally.
    o();
  }

  @Override
  public void flush() throws IOException {
    a();
    e.flush();
  }

  private void n() throws IOException {
    if (h == f.length) {
      a();
    }
  }

  private void a() throws IOException {
    if (h > 0) {
      e.write(f, 0 /*offset*/, h);
      h = 0;
    }
  }

  private void o() {
    if (f != null) {
      g.put(f);
      f = null;
    }
  }
}
