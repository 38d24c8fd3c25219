// Stand-in for the UIA host library's "not enough data yet" exception.
package com.ti.uia.host.core;

/** A record needs more bytes than are available; the caller retries with more data. */
public class InsufficientDataException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int required;
	private final int available;

	public InsufficientDataException(int required, int available) {
		super("Insufficient data: " + required + " bytes needed, " + available + " available");
		this.required = required;
		this.available = available;
	}


}
