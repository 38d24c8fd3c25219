// Stand-in for the DVT data model's unsigned 64-bit field (com.ti.dvt.datamodel.core.ULong).
package com.ti.dvt.datamodel.core;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigInteger;

/** Unsigned 64-bit number. */
public class ULong implements Numeric {
	long value;
	boolean valid;

	public ULong() {
	}

	/** @return the unsigned value of the 64 bits as a BigInteger. */
	public static BigInteger longToBigInteger(long value) {
		return new BigInteger(Long.toUnsignedString(value));
	}

	public void setLong(long value) {
		this.value = value;
		valid = true;
	}

	public long longValue() {
		return valid ? value : 0;
	}

	public double doubleValue() {
		if (!valid)
			return Double.NaN;
		return value >= 0 ? value : longToBigInteger(value).doubleValue();
	}

	public boolean isValidNumber() {
		return valid;
	}

	public boolean isValid() {
		return valid;
	}

	public void setUninitialized() {
		valid = false;
		value = 0;
	}

	public void copy(IDataField src) {
		if (src instanceof Numeric && ((Numeric) src).isValidNumber())
			setLong(((Numeric) src).longValue());
		else
			setUninitialized();
	}

	public void write(DataOutput out) throws IOException {
		out.writeBoolean(valid);
		if (valid)
			out.writeLong(value);
	}

	public void read(DataInput in) throws IOException {
		if (in.readBoolean())
			setLong(in.readLong());
		else
			setUninitialized();
	}

	public String toString() {
		return valid ? Long.toUnsignedString(value) : "";
	}
}
