// Stand-in for the DVT data model's on/off field (com.ti.dvt.datamodel.core.OnOffFlag).
package com.ti.dvt.datamodel.core;

/** A flag shown as "On"/"Off". */
public class OnOffFlag extends BooleanFlag {
	public OnOffFlag() {
	}

	public String toString() {
		return valid ? (flag ? "On" : "Off") : "";
	}
}
