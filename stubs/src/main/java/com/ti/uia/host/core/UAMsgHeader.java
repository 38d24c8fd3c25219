// Stand-in for the UIA host library's control message header.
package com.ti.uia.host.core;

/**
 * Header of a control message between host and target. Eight 32-bit little-endian words: message
 * type, message length, command id, sequence number, tag, service id, source address and
 * destination address.
 */
public class UAMsgHeader extends AbstractMessage {

	/** Command: start the event transfer. */
	public static final int CMD_START_TX = 7;
	/** Command: stop the event transfer. */
	public static final int CMD_STOP_TX = 8;

	public enum EnumMsgType {
		CMD,
		ACK
	}

	private EnumMsgType msgType = EnumMsgType.CMD;
	private int msgLength;
	private int cmdId;
	private int seqNum;
	private int tag;
	private int serviceId;
	private int srcAddr;
	private int destAddr;

	public UAMsgHeader() {
		super(8);
	}

	@Override
	public void pack() {
		setWord(0, msgType.ordinal());
		setWord(1, msgLength);
		setWord(2, cmdId);
		setWord(3, seqNum);
		setWord(4, tag);
		setWord(5, serviceId);
		setWord(6, srcAddr);
		setWord(7, destAddr);
	}

	@Override
	public void read(byte[] buff, int offset) throws IllegalMessageException {
		readRaw(buff, offset);
		int type = getWord(0);
		if (type < 0 || type >= EnumMsgType.values().length)
			throw new IllegalMessageException("Unknown message type " + type);
		msgType = EnumMsgType.values()[type];
		msgLength = getWord(1);
		cmdId = getWord(2);
		seqNum = getWord(3);
		tag = getWord(4);
		serviceId = getWord(5);
		srcAddr = getWord(6);
		destAddr = getWord(7);
	}

	public EnumMsgType getMsgType() {
		return msgType;
	}

	public void setMsgType(EnumMsgType msgType) {
		this.msgType = msgType;
	}


	public void setMsgLength(int msgLength) {
		this.msgLength = msgLength;
	}

	public int getCmdId() {
		return cmdId;
	}

	public void setCmdId(int cmdId) {
		this.cmdId = cmdId;
	}

	public int getSeqNum() {
		return seqNum;
	}

	public void setSeqNum(int seqNum) {
		this.seqNum = seqNum;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public int getServiceId() {
		return serviceId;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}


	public void setSrcAddr(int srcAddr) {
		this.srcAddr = srcAddr;
	}

	public int getDestAddr() {
		return destAddr;
	}

	public void setDestAddr(int destAddr) {
		this.destAddr = destAddr;
	}
}
