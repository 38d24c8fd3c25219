// Stand-in for the DVT data model's numeric field interface (com.ti.dvt.datamodel.core.Numeric).
package com.ti.dvt.datamodel.core;

/** A field holding a number. */
public interface Numeric extends IDataField {
	/** @return the value, NaN when unset. */
	double doubleValue();

	/** @return the value as a long, 0 when unset. */
	long longValue();

	/** @return true when a number is set. */
	boolean isValidNumber();
}
