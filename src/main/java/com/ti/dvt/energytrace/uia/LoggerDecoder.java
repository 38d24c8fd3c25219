package com.ti.dvt.energytrace.uia;

import com.ti.uia.host.config.SessionManager;
import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.EventRecord;
import com.ti.uia.host.core.IFactory;
import com.ti.uia.host.core.ILoggerDecoder;
import com.ti.uia.host.core.ILoggerDecoderFactory;
import com.ti.uia.host.core.InputStream;
import com.ti.uia.host.core.InsufficientDataException;
import com.ti.uia.host.decoder.BaseLoggerDecoder;

import java.io.IOException;

/**
 * Each record starts with a 32-bit header word. The top 5 bits hold the type and the low 27 bits
 * hold the total record length in bytes, header included. Type 31 marks filler that is skipped.
 */
public class LoggerDecoder extends BaseLoggerDecoder {

	EventRecord defaultRec = new EventRecord();
	Endpoint endpoint = null;

	// use this for creating new decoders
	public static class Factory implements ILoggerDecoderFactory {
		public ILoggerDecoder createInstance(Endpoint endpoint) throws IFactory.FactoryException {
			return new LoggerDecoder(endpoint);
		}
	}

	static Factory factory = null;
	public static Factory getFactory() {
		if (factory == null) {
			factory = new LoggerDecoder.Factory();
		}

		return factory;
	}
	
	
	/**
	 * Records logged under this logger name are routed to this decoder.
	 */
	public static void registerFactory() {
		SessionManager.getDefault().registerLoggerDecoderFactory("ti.energytrace.LoggerEnergyTrace", getFactory());
	}
	
	public LoggerDecoder(Endpoint endpoint) {
		this.endpoint = endpoint;
		super.setDec(endpoint.getTargetWordDecoder());
		// The record layout below relies on a 4-byte word: the header plus the sequence/ID word
		// take 8 bytes.
		super.setArgWordSize(4);	// 4-byte arguments, set this explicitly
	}

	@Override
	public EventRecord decode( InputStream instream ) throws InsufficientDataException {
		return super.decode(instream);
	}
	
	private byte[] wordBytes = new byte[argWordSize];
	ByteBuffer defaultBuffer = new ByteBuffer(128);
	
	// same as decode, specialized for len header word
	public int decode( EventRecord eventRecord, InputStream instream ) throws InsufficientDataException
	{
		try {
			int available = instream.available();

			// peek the header word
			if (available == 0 || available < wordBytes.length)
				throw new InsufficientDataException(wordBytes.length, available);
	    	// The full read below starts at this same header word again, so this step only looks
	    	// at it.
	    	instream.peek(wordBytes, 0, wordBytes.length);
	    	long dataWord = dec.decodeBytes(wordBytes, 0, argWordSize, false);

	    	// split up 32 bits into different fields
	    	int flags = mask((int) dataWord, 0xF8000000, 0);
	    	// >> on an int sign-extends, so when the top bit is set the upper bits become 1. The &
	    	// 31 keeps only the 5 type bits.
	    	flags = flags >> 27;
	    	
	    	// truncate excessive bits-- upper available bits are sometimes set to 1
	    	flags = flags & 31;
	    	
	    	if (flags == 31) {	// skip leading junk data
	    		// The filler length is in bits 16-26. For example, header 0xF8100000 gives type 31
	    		// and skips 16 bytes.
	    		int len = mask((int) dataWord, 0x07FF0000, 0) >> 16;
	    		eventRecord.type = 31;
	    	    eventRecord.sequenceNum = 0;
	    	    eventRecord.payloadSize = 0;

				instream.skip(len);
				return len;
	    	}

	    	// Checked before anything is read. A length under one word is treated as corrupt, and
	    	// a length beyond what is available throws so the caller can retry with more data.
	    	int recLenInBytes = mask((int) dataWord, 0x07FFFFFF, 0);

	    	// sanity check!
			if (recLenInBytes < this.argWordSize)
				throw new RuntimeException("Corrupted data.");
			else if ((recLenInBytes > available) || (available==0))
				throw new InsufficientDataException(recLenInBytes, available);
			
			// read the whole record into the buffer
			defaultBuffer.checkCapacity(recLenInBytes);
			instream.read(defaultBuffer.getBuff(), 0, recLenInBytes);
			return decode(eventRecord, defaultBuffer.getBuff(), defaultBuffer.getOffset());
		} catch (IOException e) {
			// An IOException reports zero bytes consumed.
			return 0;
		}
	}
	
	@Override
	public EventRecord decode(byte[] buff, int offset) throws InsufficientDataException {
		return super.decode(buff, offset);
	}	

	// same as decode, specialized for len header word
	public int decode( EventRecord eventRecord, byte[] buff, int offset ) throws InsufficientDataException {
		ByteBuffer inputByteBuffer = new ByteBuffer();
		inputByteBuffer.init( buff, offset );
	
		// 1st word (len & record type)
		long dataWord = inputByteBuffer.readArg();

		// 2nd word (seq# & event ID)
		long dataWord2 = inputByteBuffer.readArg();

		// clear any previous contents
		eventRecord.reset();

		// mask off fields and set parts of EventRecord
    	int recLenInBytes = mask((int) dataWord, 0x07FFFFFF, 0);

    	// sanity check!
		if (recLenInBytes > buff.length - offset)
			throw new InsufficientDataException(recLenInBytes, buff.length - offset);
		
		if (recLenInBytes < this.argWordSize)
			throw new RuntimeException("Corrupted or unrecognized data.");

    	// record type from the top 5 bits
    	eventRecord.type = mask((int) dataWord, 31, 27);
    	
    	eventRecord.priority = 0;
    	eventRecord.recLength = recLenInBytes;
    	// The payload excludes the header and sequence/ID words. For example, recLen 16 gives an
    	// 8-byte payload, which is 2 args.
    	eventRecord.payloadSize = recLenInBytes - 2 * argWordSize;
    	// The sequence number and the event ID share the second word.
    	eventRecord.sequenceNum = mask((int) dataWord2, 0x0000FFFF, 0);
    	eventRecord.eventID = mask((int) dataWord2, 0x0000FFFF, 16);
    	eventRecord.args = null;

    	// parse args
    	if (eventRecord.payloadSize < 0) {
    		throw new RuntimeException("Data corruption? Invalid payloadSize.");
    	}
    	else if (eventRecord.payloadSize > maxArgs * argWordSize) {	// direct formatter, just aggregate payload
    		eventRecord.args = new long[maxArgs];
    		
    		for (int i=0; i<maxArgs; i++) {
    			dataWord = inputByteBuffer.readArg();
    			eventRecord.args[i] = dataWord;
    		}
    	}
    	else if (eventRecord.payloadSize % argWordSize == 0) {	// parse variable args
    		int numArgs = eventRecord.payloadSize / argWordSize;
    		
    		if (numArgs < 0) {
    			throw new RuntimeException("Data corruption? Invalid numArgs.");
    		}
    		else {
    			eventRecord.args = new long[numArgs];
    			for (int i=0; i<numArgs; i++) {
    				dataWord = inputByteBuffer.readArg();
    				eventRecord.args[i] = dataWord;
    			}
    		}
    	}
    	
    	// payload is set directly to the additional blob
    	eventRecord.payload = new byte[eventRecord.payloadSize];
    	// The payload starts right after the two leading words, at offset + 8 when argWordSize is
    	// 4.
    	System.arraycopy(buff, offset + recLenInBytes - eventRecord.payloadSize, eventRecord.payload, 0, eventRecord.payloadSize);

    	// Callers advance by this many bytes.
    	return eventRecord.recLength;
	}
}
