// Stand-in for the DVT data model's field interface (com.ti.dvt.datamodel.core.IDataField).
package com.ti.dvt.datamodel.core;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** One value of a record. Buffers store records by writing and reading their fields. */
public interface IDataField {
	/** @return true when a value is set. */
	boolean isValid();

	/** Clears the value. */
	void setUninitialized();

	/** Takes the value of a field of the same kind. */
	void copy(IDataField src);

	/** Writes the value (including whether it is set). */
	void write(DataOutput out) throws IOException;

	/** Reads a value written by {@link #write}. */
	void read(DataInput in) throws IOException;
}
