// Stand-in for the UIA host library's decoder input stream.
package com.ti.uia.host.core;

import java.io.IOException;

/** The bytes a decoder reads from: a region of a byte array, with a look-ahead. */
public class InputStream {
	private final byte[] buff;
	private int pos;
	private final int end;

	public InputStream(byte[] buff, int offset, int length) {
		this.buff = buff;
		this.pos = offset;
		this.end = offset + length;
	}

	public int available() throws IOException {
		return end - pos;
	}

	/** Copies up to len bytes without consuming them; returns the count copied. */
	public int peek(byte[] b, int off, int len) throws IOException {
		int n = Math.min(len, end - pos);
		System.arraycopy(buff, pos, b, off, n);
		return n;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = peek(b, off, len);
		pos += n;
		return n;
	}

	public long skip(long n) throws IOException {
		int k = (int) Math.max(0, Math.min(n, end - pos));
		pos += k;
		return k;
	}
}
