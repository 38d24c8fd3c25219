// Stand-in for the UIA host library's decoded event record.
package com.ti.uia.host.core;

/** One decoded event: header fields, argument words and the raw payload. */
public class EventRecord {
	public int type;
	public int priority;
	public int recLength;
	public int payloadSize;
	public int sequenceNum;
	public int eventID;
	public long[] args;
	public byte[] payload;

	/** Clears every field. */
	public void reset() {
		type = 0;
		priority = 0;
		recLength = 0;
		payloadSize = 0;
		sequenceNum = 0;
		eventID = 0;
		args = null;
		payload = null;
	}
}
