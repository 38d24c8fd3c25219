// Stand-in for the UIA host library's base of the messages and packet headers.
package com.ti.uia.host.core;

import com.ti.uia.host.decoder.TargetDecoder;
import com.ti.uia.host.decoder.TargetEncoder;

/**
 * A fixed-size header made of 32-bit little-endian words: {@link #pack()} encodes the fields into
 * {@link #getRaw()}, {@link #read(byte[], int)} decodes them from bytes.
 */
public abstract class AbstractMessage {

	/** The bytes do not hold a valid message. */
	public static class IllegalMessageException extends Exception {
		private static final long serialVersionUID = 1L;

		public IllegalMessageException(String message) {
			super(message);
		}
	}

	private static final TargetDecoder DEC = new TargetDecoder();
	private static final TargetEncoder ENC = new TargetEncoder();

	protected final byte[] raw;

	protected AbstractMessage(int words) {
		raw = new byte[4 * words];
	}

	public byte[] getRaw() {
		return raw;
	}

	public int getRawSize() {
		return raw.length;
	}

	/** Encodes the fields into the raw bytes. */
	public abstract void pack();

	/** Decodes the fields from the bytes at offset. */
	public abstract void read(byte[] buff, int offset) throws IllegalMessageException;

	/** Copies the raw bytes at offset; fails when too few are there. */
	protected void readRaw(byte[] buff, int offset) throws IllegalMessageException {
		if (buff == null || offset < 0 || buff.length - offset < raw.length)
			throw new IllegalMessageException(getClass().getSimpleName() + ": " + raw.length + " bytes needed");
		System.arraycopy(buff, offset, raw, 0, raw.length);
	}

	protected int getWord(int index) {
		return (int) DEC.decodeBytes(raw, 4 * index, 4, true);
	}

	protected void setWord(int index, int value) {
		ENC.encodeBytes(value, raw, 4 * index, 4);
	}
}
