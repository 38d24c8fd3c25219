// Stand-in for the DVT UIA engine (com.ti.dvt.uia.core.UIAEngine).
package com.ti.dvt.uia.core;

import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.Session;

/** Holds the UIA session a log source runs. */
public class UIAEngine {
	volatile Session session;

	public Session getUiaSession() {
		return session;
	}

	public void setUiaSession(Session session) {
		this.session = session;
	}

	/** @return the session's endpoint (CPU) of that name, or null. */
	public Endpoint getEndpoint(String cpuName) {
		Session s = session;
		return s == null ? null : s.getEndpoint(cpuName);
	}

	/**
	 * Whether events are dropped once they have been read. This engine hands every event on as it
	 * arrives and keeps none, so they are dropped either way.
	 */
	public void setDiscardAllReadData(boolean discard) {
	}

}
