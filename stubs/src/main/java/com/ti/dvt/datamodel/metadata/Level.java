// Stand-in for the DVT data model's status level (com.ti.dvt.datamodel.metadata.Level).
package com.ti.dvt.datamodel.metadata;

/** Severity of a status. */
public enum Level {
	INFO, WARNING, ERROR
}
