// Stand-in for the UIA host library's logger decoder interface.
package com.ti.uia.host.core;

/** Decodes one event record of a logger. */
public interface ILoggerDecoder {
	/** Decodes the next record of the stream and consumes its bytes. */
	EventRecord decode(InputStream instream) throws InsufficientDataException;

	/** Decodes the record that starts at offset in buff. */
	EventRecord decode(byte[] buff, int offset) throws InsufficientDataException;
}
