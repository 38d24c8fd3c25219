// Stand-in for the DVT data model's decoder base class (com.ti.dvt.datamodel.core.Decoder).
package com.ti.dvt.datamodel.core;

/** A processor that turns the records of its one input into records of its own outputs. */
public class Decoder extends DataProcessor {
	public Decoder() {
	}
}
