// Stand-in for the UIA host library's session manager (registry of the factories).
package com.ti.uia.host.config;

import com.ti.uia.host.core.ILoggerDecoderFactory;
import com.ti.uia.host.core.ITransportAdaptorFactory;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the transport factories (by transport type) and logger decoder factories (by logger name). */
public class SessionManager {

	private static final SessionManager DEFAULT = new SessionManager();

	private final Map<String, ITransportAdaptorFactory> transportFactories = new LinkedHashMap<>();
	private final Map<String, ILoggerDecoderFactory> loggerDecoderFactories = new LinkedHashMap<>();

	public static SessionManager getDefault() {
		return DEFAULT;
	}

	/** Registers the factory of the transports of the given type, replacing an earlier one. */
	public synchronized void registerTransportAdaptorFactory(String type, ITransportAdaptorFactory factory) {
		transportFactories.put(type, factory);
	}

	/** The factory registered for the transport type, or null. */
	public synchronized ITransportAdaptorFactory getTransportAdaptorFactory(String type) {
		return transportFactories.get(type);
	}

	/** Registers the factory of the decoders of the named logger, replacing an earlier one. */
	public synchronized void registerLoggerDecoderFactory(String loggerName, ILoggerDecoderFactory factory) {
		loggerDecoderFactories.put(loggerName, factory);
	}


	/** The logger decoder factories by logger name, in the order of registration (a copy). */
	public synchronized Map<String, ILoggerDecoderFactory> getLoggerDecoderFactories() {
		return new LinkedHashMap<>(loggerDecoderFactories);
	}
}
