// Stand-in for the UIA host library's event packet header.
package com.ti.uia.host.core;

/**
 * Header of an event packet. Five 32-bit little-endian words: event length (the whole packet,
 * this header included), event sequence count, logger id, sender address and destination address.
 * The packet's events follow it.
 */
public class EvtRecHeader extends AbstractMessage {

	private int eventLength;
	private int eventSequenceCount;
	private int loggerId;
	private int senderAdrs;
	private int destAdrs;

	public EvtRecHeader() {
		super(5);
	}

	@Override
	public void pack() {
		setWord(0, eventLength);
		setWord(1, eventSequenceCount);
		setWord(2, loggerId);
		setWord(3, senderAdrs);
		setWord(4, destAdrs);
	}

	@Override
	public void read(byte[] buff, int offset) throws IllegalMessageException {
		readRaw(buff, offset);
		eventLength = getWord(0);
		if (eventLength < getRawSize())
			throw new IllegalMessageException("Event length " + eventLength + " shorter than its header");
		eventSequenceCount = getWord(1);
		loggerId = getWord(2);
		senderAdrs = getWord(3);
		destAdrs = getWord(4);
	}

	public int getEventLength() {
		return eventLength;
	}

	public void setEventLength(int eventLength) {
		this.eventLength = eventLength;
	}


	public void setEventSequenceCount(int eventSequenceCount) {
		this.eventSequenceCount = eventSequenceCount;
	}


	public void setLoggerId(int loggerId) {
		this.loggerId = loggerId;
	}

	public int getSenderAdrs() {
		return senderAdrs;
	}

	public void setSenderAdrs(int senderAdrs) {
		this.senderAdrs = senderAdrs;
	}


	public void setDestAdrs(int destAdrs) {
		this.destAdrs = destAdrs;
	}
}
