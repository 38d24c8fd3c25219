// Stand-in for the UIA host library's target word decoder.
package com.ti.uia.host.decoder;

/** Decodes the target's words from bytes (little-endian). */
public class TargetDecoder {

	/**
	 * Decodes size bytes at offset (size 1..8) into a value, sign-extended when signed is set and
	 * size is under 8.
	 */
	public long decodeBytes(byte[] buff, int offset, int size, boolean signed) {
		long value = 0;
		for (int i = size - 1; i >= 0; i--)
			value = (value << 8) | (buff[offset + i] & 0xffL);
		if (signed && size < 8) {
			int shift = 64 - 8 * size;
			value = (value << shift) >> shift;
		}
		return value;
	}
}
