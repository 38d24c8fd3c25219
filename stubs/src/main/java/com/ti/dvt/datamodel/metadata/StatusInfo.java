// Stand-in for the DVT data model's status metadata (com.ti.dvt.datamodel.metadata.StatusInfo).
package com.ti.dvt.datamodel.metadata;

/** A status a processor sends downstream for the views to show; a null message clears it. */
public class StatusInfo {
	final Level level;
	final String message;
	final String detail;
	final String source;

	public StatusInfo(Level level, String message, String detail, String source) {
		this.level = level;
		this.message = message;
		this.detail = detail;
		this.source = source;
	}

	public Level getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}


	/** @return the name of the processor that sent it. */
	public String getSource() {
		return source;
	}
}
