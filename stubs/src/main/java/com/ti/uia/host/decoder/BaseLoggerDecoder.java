// Stand-in for the UIA host library's base of the logger decoders.
package com.ti.uia.host.decoder;

import com.ti.uia.host.core.EventRecord;
import com.ti.uia.host.core.ILoggerDecoder;
import com.ti.uia.host.core.InputStream;
import com.ti.uia.host.core.InsufficientDataException;

/**
 * Base of a logger's decoder: the word decoder, the size of an argument word and the most
 * arguments a record keeps. A subclass decodes one record into an {@link EventRecord}.
 */
public abstract class BaseLoggerDecoder implements ILoggerDecoder {

	/** Decoder of the target's words. */
	protected TargetDecoder dec = new TargetDecoder();
	/** Bytes in an argument word. */
	protected int argWordSize = 4;
	/** Most argument words kept in {@link EventRecord#args}. */
	protected int maxArgs = 8;

	public void setDec(TargetDecoder dec) {
		this.dec = dec;
	}

	public void setArgWordSize(int argWordSize) {
		this.argWordSize = argWordSize;
	}

	/** (value >>> shift) & mask */
	protected int mask(int value, int mask, int shift) {
		return (value >>> shift) & mask;
	}

	@Override
	public EventRecord decode(InputStream instream) throws InsufficientDataException {
		EventRecord rec = new EventRecord();
		decode(rec, instream);
		return rec;
	}

	@Override
	public EventRecord decode(byte[] buff, int offset) throws InsufficientDataException {
		EventRecord rec = new EventRecord();
		decode(rec, buff, offset);
		return rec;
	}

	/** Decodes the next record of instream into eventRecord; returns the bytes consumed. */
	public abstract int decode(EventRecord eventRecord, InputStream instream) throws InsufficientDataException;

	/** Decodes the record at offset in buff into eventRecord; returns its length in bytes. */
	public abstract int decode(EventRecord eventRecord, byte[] buff, int offset) throws InsufficientDataException;

	/** A byte array read as a sequence of argument words. */
	public class ByteBuffer {
		private byte[] buff;
		private int offset;
		private int pos;

		public ByteBuffer() {
			this(0);
		}

		public ByteBuffer(int capacity) {
			buff = new byte[capacity];
		}

		/** Reads from buff, starting at offset. */
		public void init(byte[] buff, int offset) {
			this.buff = buff;
			this.offset = offset;
			this.pos = offset;
		}

		/** Makes room for size bytes from the offset on (the contents are not kept). */
		public void checkCapacity(int size) {
			if (buff.length < offset + size)
				buff = new byte[offset + size];
			pos = offset;
		}

		public byte[] getBuff() {
			return buff;
		}

		public int getOffset() {
			return offset;
		}

		/** The next argument word (unsigned). */
		public long readArg() {
			long value = dec.decodeBytes(buff, pos, argWordSize, false);
			pos += argWordSize;
			return value;
		}
	}
}
