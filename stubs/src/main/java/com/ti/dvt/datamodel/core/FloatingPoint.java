// Stand-in for the DVT data model's floating point field (com.ti.dvt.datamodel.core.FloatingPoint).
package com.ti.dvt.datamodel.core;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Double precision number; NaN when unset. */
public class FloatingPoint implements Numeric {
	double value = Double.NaN;
	boolean valid;

	public FloatingPoint() {
	}

	public void assign(double value) {
		this.value = value;
		valid = true;
	}

	public double doubleValue() {
		return valid ? value : Double.NaN;
	}

	public long longValue() {
		return valid ? (long) value : 0;
	}

	public int intValue() {
		return valid ? (int) value : 0;
	}

	public boolean isValidNumber() {
		return valid && !Double.isNaN(value);
	}

	public boolean isValid() {
		return valid;
	}

	public void setUninitialized() {
		valid = false;
		value = Double.NaN;
	}

	public void copy(IDataField src) {
		if (src instanceof Numeric && ((Numeric) src).isValid())
			assign(((Numeric) src).doubleValue());
		else
			setUninitialized();
	}

	public void write(DataOutput out) throws IOException {
		out.writeBoolean(valid);
		if (valid)
			out.writeDouble(value);
	}

	public void read(DataInput in) throws IOException {
		if (in.readBoolean())
			assign(in.readDouble());
		else
			setUninitialized();
	}

	public String toString() {
		return valid ? Double.toString(value) : "";
	}
}
