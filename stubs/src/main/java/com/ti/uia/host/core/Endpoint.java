// Stand-in for the UIA host library's endpoint (one target CPU of a session).
package com.ti.uia.host.core;

import com.ti.uia.host.decoder.DefaultLookupManager;
import com.ti.uia.host.decoder.TargetDecoder;
import com.ti.uia.host.decoder.TargetEncoder;

/** A target CPU of a session: its name and id, word codec and symbol lookup. */
public class Endpoint {

	private final String name;
	private final int id;
	private final TargetDecoder decoder = new TargetDecoder();
	private final TargetEncoder encoder = new TargetEncoder();
	private final DefaultLookupManager lookupManager = new DefaultLookupManager();

	public Endpoint(Session.Config.Endpoint config, int id) {
		this.name = config.getName();
		this.id = id;
	}

	/** The CPU name (as configured when the session was made). */
	public String getName() {
		return name;
	}

	/** Address of the endpoint in the session: its index in the config. */
	public int getId() {
		return id;
	}

	public TargetDecoder getTargetWordDecoder() {
		return decoder;
	}

	public TargetEncoder getTargetWordEncoder() {
		return encoder;
	}

	/** Symbol lookup for the program loaded on this CPU. */
	public DefaultLookupManager getLookupManager() {
		return lookupManager;
	}
}
