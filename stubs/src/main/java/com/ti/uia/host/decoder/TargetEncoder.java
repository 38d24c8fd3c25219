// Stand-in for the UIA host library's target word encoder.
package com.ti.uia.host.decoder;

/** Encodes values into the target's words (little-endian). */
public class TargetEncoder {

	/** Writes the low size bytes of value at offset. */
	public void encodeBytes(long value, byte[] buff, int offset, int size) {
		for (int i = 0; i < size; i++)
			buff[offset + i] = (byte) (value >>> (8 * i));
	}
}
