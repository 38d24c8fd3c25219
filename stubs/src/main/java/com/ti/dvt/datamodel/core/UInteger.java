// Stand-in for the DVT data model's unsigned 32-bit field (com.ti.dvt.datamodel.core.UInteger).
package com.ti.dvt.datamodel.core;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Unsigned 32-bit number. */
public class UInteger implements Numeric {
	int value;
	boolean valid;

	public UInteger() {
	}

	public void setInteger(int value) {
		this.value = value;
		valid = true;
	}

	public long longValue() {
		return valid ? (value & 0xFFFFFFFFL) : 0;
	}

	public double doubleValue() {
		return valid ? (double) (value & 0xFFFFFFFFL) : Double.NaN;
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
			setInteger((int) ((Numeric) src).longValue());
		else
			setUninitialized();
	}

	public void write(DataOutput out) throws IOException {
		out.writeBoolean(valid);
		if (valid)
			out.writeInt(value);
	}

	public void read(DataInput in) throws IOException {
		if (in.readBoolean())
			setInteger(in.readInt());
		else
			setUninitialized();
	}

	public String toString() {
		return valid ? Long.toString(value & 0xFFFFFFFFL) : "";
	}
}
