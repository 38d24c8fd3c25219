// Stand-in for the DVT data model's status metadata (com.ti.dvt.datamodel.metadata.StatusInfo).
package com.ti.dvt.datamodel.metadata;

/** A status a processor sends downstream for the views to show; a null message clears it. */
public class StatusInfo {
	/** No view here shows a status, so nothing of it is kept. */
	public StatusInfo(Level level, String message, String detail, String source) {
	}
}
