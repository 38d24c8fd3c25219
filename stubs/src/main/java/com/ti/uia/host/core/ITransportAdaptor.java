// Stand-in for the UIA host library's transport adaptor interface.
package com.ti.uia.host.core;

import com.ti.uia.host.decoder.TargetDecoder;
import com.ti.uia.host.decoder.TargetEncoder;

import java.io.IOException;

/**
 * A transport between the host session and a target. The session writes control messages with
 * {@link #write(byte[])}; the transport answers and delivers event packets to the receivers
 * registered under an endpoint id (-1: every endpoint).
 */
public interface ITransportAdaptor {

	/** What a transport instance carries. */
	enum PortType {
		/** control messages */
		Default,
		/** event data */
		DataOnly,
		/** both on one port */
		DatAndControl
	}

	/** Receiver of what a transport delivers to the host. */
	interface TransportOutputStream {
		/** A message (e.g. an ACK, see {@link UAMsgHeader}) of len bytes at off. */
		void write(byte[] msg, int off, int len) throws IOException;

		/**
		 * An event packet: its {@link EvtRecHeader} (raw) followed by len bytes of events at off in
		 * body.
		 */
		void write(byte[] header, byte[] body, int off, int len) throws IOException;
	}

	void registerReceiver(int id, TransportOutputStream receiver);

	void unregisterReceiver(int id, TransportOutputStream receiver);

	/** Sends a control message to the target. */
	void write(byte[] buffer) throws IOException;

	void setTargetCodec(TargetDecoder dec, TargetEncoder enc);

	void connect();

	void disconnect();

	void startTransfer();

	void stopTransfer();
}
