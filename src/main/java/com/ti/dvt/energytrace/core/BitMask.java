/*
 * Describes a bit field inside a 64-bit word and moves values into and out of it. Each change to
 * the mask recomputes the lowest set bit, the highest set bit and the span between them, and
 * extract and apply shift by these cached values.
 */
package com.ti.dvt.energytrace.core;

public class BitMask {
	long mask = 0L;
	int startBitIndex = -1;
	int endBitIndex = -1;
	int width = 0;
	
	public BitMask(long mask) {
		setMask(mask);
	}
	
	/**
	 * Builds size contiguous bits upward from bit start; for example, start 4 and size 3 give
	 * 0x70.
	 */
	public BitMask(int start, int size) {
		long xbit = 1L<<start;
		long xmask = 0L;
		for(int i = 0; i < size; ++i) {
			xmask |= xbit;
			xbit <<= 1L;
		}
		setMask(xmask);
	}
	
	public void setMask(long mask) {
		this.mask = mask;
		updateFromMask();
	}
	
	public void addMaskBits(long mask) {
		this.mask |= mask;
		updateFromMask();
	}
	
	public void removeMaskBits(long mask) {
		this.mask &= ~mask;
		updateFromMask();
	}
	
	public long getMask() {
		return mask;
	}
	
	public long getNegMask() {
		return ~mask;
	}
	
	public int getStartBitIndex() {
		return startBitIndex;
	}
	
	public int getEndBitIndex() {
		return endBitIndex;
	}
	
	public int getWidth() {
		return width;
	}

	private void updateFromMask() {
		if (mask == 0) {
			startBitIndex = -1;
			endBitIndex = -1;
			width = 0;
			return;
		}

		long _mask = mask;
		int idx = 0;
		while ((_mask & 1L) == 0L) {
			_mask >>= 1L;
			++idx;
		}
		startBitIndex = idx;

		_mask = mask;
		idx = Long.SIZE-1;
		while ((_mask & (0x1L<<(Long.SIZE-1))) == 0L) {
			_mask <<= 1L;
			--idx;
		}
		endBitIndex = idx;
		
		// Width spans from the lowest to the highest set bit and counts clear bits in between, so
		// 0b1001 has width 4.
		width = endBitIndex - startBitIndex + 1;
	}

	public long extract(long value) {
		if (width == 0) {
			return 0;
		}
		
		if (width == 64) {
			return value;
		}
		
		// A field that reaches bit 63 would sign-extend under the arithmetic shift, so it is
		// shifted by one first and the top bit cleared before shifting the rest.
		if (endBitIndex == (Long.SIZE-1) && startBitIndex > 0) {
			value &= mask;
			value >>= 1L;
			value &= Long.MAX_VALUE;
			value >>= startBitIndex - 1;
		} else {
			value = (value & mask) >> startBitIndex;
		}
		return value;
	}
	
	public int extract(int value) {
		long lvalue = value;
		// Keeps only the low 32 bits so a negative int is not sign-extended into the upper half
		// before extracting.
		lvalue &= 0XFFFFFFFFL;
		lvalue = extract(lvalue);
		return (int)lvalue;
	}
	
	/**
	 * For example, with mask 0x70, value 5 and to 0xFF: the field is cleared to 0x8F, 5 shifts to
	 * 0x50, and the result is 0xDF.
	 */
	public long apply(long value, long to) {
		to &= ~mask;
		value <<= startBitIndex;
		value &= mask;
		to |= value;
		return to;
	}
}
