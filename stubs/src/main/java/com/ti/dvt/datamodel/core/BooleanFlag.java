// Stand-in for the DVT data model's boolean field (com.ti.dvt.datamodel.core.BooleanFlag).
package com.ti.dvt.datamodel.core;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A flag that is set, clear or unset. */
public class BooleanFlag implements IDataField {
	boolean flag;
	boolean valid;

	public BooleanFlag() {
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
		valid = true;
	}

	public boolean getFlag() {
		return valid && flag;
	}

	public boolean isValid() {
		return valid;
	}

	public void setUninitialized() {
		valid = false;
		flag = false;
	}

	public void copy(IDataField src) {
		if (src instanceof BooleanFlag && src.isValid())
			setFlag(((BooleanFlag) src).flag);
		else
			setUninitialized();
	}

	public void write(DataOutput out) throws IOException {
		out.writeByte(valid ? (flag ? 1 : 0) : -1);
	}

	public void read(DataInput in) throws IOException {
		byte b = in.readByte();
		if (b < 0)
			setUninitialized();
		else
			setFlag(b != 0);
	}

	public String toString() {
		return valid ? Boolean.toString(flag) : "";
	}
}
