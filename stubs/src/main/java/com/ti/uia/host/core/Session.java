// Stand-in for the UIA host library's session (transports, control messages, event decoding).
package com.ti.uia.host.core;

import com.ti.uia.host.config.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A host session with the endpoints of a {@link Config}.
 * <p>
 * {@link #connect()} creates the configured transports through the factories registered with
 * {@link SessionManager} (the event transport as {@link ITransportAdaptor.PortType#DataOnly}, the
 * message transport as {@link ITransportAdaptor.PortType#Default}) and, for each endpoint, a
 * decoder from the first logger decoder factory registered. {@link #start()} and {@link #stop()}
 * send START_TX / STOP_TX and wait for the ACK. Each event packet the transport delivers is
 * split into its {@link EvtRecHeader} and events; each event is decoded into an
 * {@link EventRecord} and handed to the {@link IEventListener}s, on the transport's thread.
 */
public class Session {

	/** Receives the decoded events of a session. */
	public interface IEventListener {
		/** An event of the endpoint was decoded; called on the transport's thread. */
		void eventReceived(Endpoint endpoint, EventRecord record);
	}

	/** How long {@link #start()}/{@link #stop()} wait for the ACK, in milliseconds. */
	static final long ACK_TIMEOUT = 2000;

	/** Address of the host in control messages. */
	static final int HOST_ADDR = -2;

	private final Config config;
	private final List<Endpoint> endpointList = new ArrayList<>();
	private final TreeMap<String, Endpoint> endpoints = new TreeMap<>();
	private final List<IEventListener> listeners = new CopyOnWriteArrayList<>();
	private final Receiver receiver = new Receiver();

	private ITransportAdaptor evtTransport;
	private ITransportAdaptor msgTransport;
	private volatile List<EventDecoder> decoders = Collections.emptyList();
	private boolean connected;

	private int msgSeqNum;
	private final Object ackLock = new Object();
	private int lastAckSeqNum = -1;

	/** A session with the endpoints of the config (ids in config order from 0). */
	public Session(Config config) {
		this.config = config;
		for (Config.Endpoint ep : config.getEndpoints()) {
			Endpoint endpoint = new Endpoint(ep, endpointList.size());
			endpointList.add(endpoint);
			endpoints.put(endpoint.getName(), endpoint);
		}
	}

	public Config getConfig() {
		return config;
	}

	/** The endpoints by name. */
	public TreeMap<String, Endpoint> getEndpoints() {
		return endpoints;
	}

	/** The endpoint of that name, or null. */
	public Endpoint getEndpoint(String name) {
		return endpoints.get(name);
	}

	public void addEventListener(IEventListener listener) {
		listeners.add(listener);
	}

	public void removeEventListener(IEventListener listener) {
		listeners.remove(listener);
	}


	/** Creates the transports and decoders and connects the transports; does nothing when connected. */
	public synchronized void connect() throws IFactory.FactoryException {
		if (connected)
			return;
		SessionManager mgr = SessionManager.getDefault();
		Endpoint first = endpointList.isEmpty() ? null : endpointList.get(0);

		ILoggerDecoderFactory decoderFactory = mgr.getLoggerDecoderFactories().values().stream().findFirst()
				.orElseThrow(() -> new IFactory.FactoryException("No logger decoder registered."));
		List<EventDecoder> newDecoders = new ArrayList<>();
		for (Endpoint ep : endpointList)
			newDecoders.add(new EventDecoder(ep, decoderFactory.createInstance(ep)));

		Config.Transport evtCfg = config.getEventTransport();
		Config.Transport msgCfg = config.getMsgTransport() != null ? config.getMsgTransport() : evtCfg;
		ITransportAdaptor evt = createTransport(mgr, evtCfg, first, ITransportAdaptor.PortType.DataOnly);
		ITransportAdaptor msg = createTransport(mgr, msgCfg, first, ITransportAdaptor.PortType.Default);
		if (first != null) {
			evt.setTargetCodec(first.getTargetWordDecoder(), first.getTargetWordEncoder());
			msg.setTargetCodec(first.getTargetWordDecoder(), first.getTargetWordEncoder());
		}
		decoders = newDecoders;
		evt.registerReceiver(-1, receiver);
		msg.registerReceiver(first != null ? first.getId() : 0, receiver);
		evt.connect();
		msg.connect();
		evtTransport = evt;
		msgTransport = msg;
		connected = true;
	}

	private ITransportAdaptor createTransport(SessionManager mgr, Config.Transport cfg, Endpoint endpoint,
			ITransportAdaptor.PortType portType) throws IFactory.FactoryException {
		if (cfg == null)
			throw new IFactory.FactoryException("No transport configured.");
		ITransportAdaptorFactory factory = mgr.getTransportAdaptorFactory(cfg.getType());
		if (factory == null)
			throw new IFactory.FactoryException("No transport registered for type " + cfg.getType());
		return factory.createInstance(this, endpoint, portType);
	}

	/**
	 * Starts the event transfer (connecting first when needed): sends START_TX.
	 *
	 * @return true when the target acknowledged it in time
	 */
	public boolean start() throws IOException, IFactory.FactoryException {
		connect();
		evtTransport.startTransfer();
		msgTransport.startTransfer();
		return sendCommand(UAMsgHeader.CMD_START_TX);
	}

	/**
	 * Stops the event transfer: sends STOP_TX. An event being handed on is finished first; what
	 * the stopped transfer still delivers afterwards is dropped.
	 *
	 * @return true when the target acknowledged it in time
	 */
	public boolean stop() throws IOException {
		boolean acked = sendCommand(UAMsgHeader.CMD_STOP_TX);
		for (EventDecoder decoder : decoders)
			decoder.stop();
		evtTransport.stopTransfer();
		msgTransport.stopTransfer();
		return acked;
	}

	/** Disconnects and drops the transports and decoders (with any partial event kept). */
	public synchronized void disconnect() {
		if (!connected)
			return;
		msgTransport.disconnect();
		evtTransport.disconnect();
		msgTransport.unregisterReceiver(endpointList.isEmpty() ? 0 : endpointList.get(0).getId(), receiver);
		evtTransport.unregisterReceiver(-1, receiver);
		decoders = Collections.emptyList();
		connected = false;
	}

	private boolean sendCommand(int cmdId) throws IOException {
		ITransportAdaptor transport;
		int seqNum;
		synchronized (this) {
			if (!connected)
				throw new IOException("Session is not connected.");
			transport = msgTransport;
			seqNum = ++msgSeqNum;
		}
		UAMsgHeader hdr = new UAMsgHeader();
		hdr.setMsgType(UAMsgHeader.EnumMsgType.CMD);
		hdr.setCmdId(cmdId);
		hdr.setSeqNum(seqNum);
		hdr.setSrcAddr(HOST_ADDR);
		hdr.setDestAddr(endpointList.isEmpty() ? 0 : endpointList.get(0).getId());
		hdr.setMsgLength(hdr.getRawSize());
		hdr.pack();
		transport.write(hdr.getRaw());

		long deadline = System.currentTimeMillis() + ACK_TIMEOUT;
		synchronized (ackLock) {
			while (lastAckSeqNum != seqNum) {
				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0)
					return false;
				try {
					ackLock.wait(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
		return true;
	}

	private void fire(Endpoint endpoint, EventRecord record) {
		for (IEventListener listener : listeners)
			listener.eventReceived(endpoint, record);
	}

	/** What the transports deliver: ACKs and event packets. */
	private class Receiver implements ITransportAdaptor.TransportOutputStream {

		@Override
		public void write(byte[] msg, int off, int len) throws IOException {
			UAMsgHeader hdr = new UAMsgHeader();
			try {
				hdr.read(msg, off);
			} catch (AbstractMessage.IllegalMessageException e) {
				throw new IOException(e.getMessage(), e);
			}
			if (hdr.getMsgType() == UAMsgHeader.EnumMsgType.ACK) {
				synchronized (ackLock) {
					lastAckSeqNum = hdr.getSeqNum();
					ackLock.notifyAll();
				}
			}
		}

		@Override
		public void write(byte[] header, byte[] body, int off, int len) throws IOException {
			EvtRecHeader hdr = new EvtRecHeader();
			try {
				hdr.read(header, 0);
			} catch (AbstractMessage.IllegalMessageException e) {
				throw new IOException(e.getMessage(), e);
			}
			List<EventDecoder> list = decoders;
			if (list.isEmpty())
				return;
			int sender = hdr.getSenderAdrs();
			EventDecoder decoder = list.get(sender >= 0 && sender < list.size() ? sender : 0);
			decoder.receive(body, off, Math.min(len, hdr.getEventLength() - hdr.getRawSize()));
		}
	}

	/** Decodes an endpoint's events; an event cut at the end of a packet waits for the next one. */
	private class EventDecoder {
		final Endpoint endpoint;
		final ILoggerDecoder decoder;
		byte[] pending = new byte[0];
		// the transport's reader thread; a new transfer gets a new one
		Thread writer, stopped;

		EventDecoder(Endpoint endpoint, ILoggerDecoder decoder) {
			this.endpoint = endpoint;
			this.decoder = decoder;
		}

		synchronized void stop() {
			stopped = writer;
			pending = new byte[0];
		}

		synchronized void receive(byte[] buff, int off, int len) throws IOException {
			writer = Thread.currentThread();
			if (writer == stopped)
				return;
			byte[] data = buff;
			int start = off;
			if (pending.length > 0) {
				data = new byte[pending.length + len];
				System.arraycopy(pending, 0, data, 0, pending.length);
				System.arraycopy(buff, off, data, pending.length, len);
				start = 0;
				len = data.length;
			}
			InputStream in = new InputStream(data, start, len);
			int left = len;
			while (left > 0) {
				EventRecord rec;
				try {
					rec = decoder.decode(in);
				} catch (InsufficientDataException e) {
					break;
				}
				int now = in.available();
				if (now == left) {
					// nothing consumed: the rest cannot be decoded
					left = 0;
					break;
				}
				left = now;
				// skipped filler comes back as a record of length 0
				if (rec.recLength > 0)
					fire(endpoint, rec);
			}
			pending = Arrays.copyOfRange(data, start + len - left, start + len);
		}
	}

	/** What a session is made of: its endpoints and transports. */
	public static class Config {

		/** A target CPU of the session. */
		public static class Endpoint {
			private String name;

			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
			}

			/** Clock and program files of the CPU: the session here decodes without them. */
			public void setClockFreq(long clockFreq) {
			}

			public void setOutFile(String outFile) {
			}

			public void setRtaFile(String rtaFile) {
			}

			public void setUiaFile(String uiaFile) {
			}
		}

		/** A transport, by the type its factory is registered under. */
		public static class Transport {
			private String type;

			public String getType() {
				return type;
			}

			public void setType(String type) {
				this.type = type;
			}
		}

		private final ArrayList<Endpoint> endpoints = new ArrayList<>();
		private Transport eventTransport;
		private Transport msgTransport;

		public ArrayList<Endpoint> getEndpoints() {
			return endpoints;
		}

		public void addEndpoint(Endpoint endpoint) {
			endpoints.add(endpoint);
		}

		public Transport getEventTransport() {
			return eventTransport;
		}

		public void setEventTransport(Transport eventTransport) {
			this.eventTransport = eventTransport;
		}

		public Transport getMsgTransport() {
			return msgTransport;
		}

		public void setMsgTransport(Transport msgTransport) {
			this.msgTransport = msgTransport;
		}
	}
}
