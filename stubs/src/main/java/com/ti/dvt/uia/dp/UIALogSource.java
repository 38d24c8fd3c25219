// Stand-in for the DVT UIA log source processor (com.ti.dvt.uia.dp.UIALogSource).
package com.ti.dvt.uia.dp;

import com.ti.dvt.datamodel.core.ChannelDescriptor;
import com.ti.dvt.datamodel.core.DataProcessor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.metadata.Level;
import com.ti.dvt.datamodel.metadata.StatusInfo;
import com.ti.dvt.datamodel.metadata.target.TargetMetadataStore;
import com.ti.dvt.uia.core.UIAEngine;
import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.EventRecord;
import com.ti.uia.host.core.IFactory;
import com.ti.uia.host.core.Session;

import java.io.IOException;

/**
 * Data source that runs a UIA session: {@link #start()} starts the session's event transfer and
 * every event the session decodes leaves output 0 as a record with the one field "rawData" (an
 * {@link EventData}); {@link #stop()} stops the transfer and sends the "End of Data"
 * discontinuity.
 */
public class UIALogSource extends DataProcessor implements Session.IEventListener {
	private static final TargetMetadataStore targetMetadata = new TargetMetadataStore();

	final UIAEngine engine = new UIAEngine();
	final Output output = new Output();
	final EventData rawData = new EventData();
	final IDataField[] record = { rawData };
	String sessionConfigFile;
	boolean running;

	public UIALogSource() {
		inputs.clear();
		ChannelDescriptor cd = new ChannelDescriptor("UIALog");
		cd.addField("rawData", EventData.class);
		output.setFormat(cd);
		outputs.add(output);
	}

	/** @return what is known of the target (its endpoints), shared by all log sources. */
	public static TargetMetadataStore getTargetMetadataStore() {
		return targetMetadata;
	}

	/** @return the session configuration file, or null when the session was configured in code. */
	public String getUiaSessionConfigFile() {
		return sessionConfigFile;
	}

	/** Sets up the session with the configuration kept in a session configuration file. */
	public void setUiaSessionConfig(Session.Config config, String file) {
		setUiaSessionConfig(config);
		sessionConfigFile = file;
	}

	/** Sets up a new session with the configuration (a running one is stopped and disconnected). */
	public synchronized void setUiaSessionConfig(Session.Config config) {
		closeSession();
		Session session = new Session(config);
		session.addEventListener(this);
		engine.setUiaSession(session);
	}

	public UIAEngine getEngine() {
		return engine;
	}

	/** Connects the session when needed and starts its event transfer. */
	@Override
	public synchronized void start() {
		Session session = engine.getUiaSession();
		if (session == null || running)
			return;
		try {
			if (!session.start())
				report("The target did not acknowledge the start of the transfer.", null);
			running = true;
		} catch (IOException | IFactory.FactoryException e) {
			report("Cannot start the UIA session.", e.getMessage());
		}
	}

	/** Stops the event transfer and marks the end of the data. */
	@Override
	public synchronized void stop() {
		Session session = engine.getUiaSession();
		if (session == null || !running)
			return;
		running = false;
		try {
			if (!session.stop())
				report("The target did not acknowledge the stop of the transfer.", null);
		} catch (IOException e) {
			report("Cannot stop the UIA session.", e.getMessage());
		}
		output.sendDiscontinuity("End of Data");
	}


	/** Sends the event on as a record (on the session's transport thread). */
	@Override
	public void eventReceived(Endpoint endpoint, EventRecord rec) {
		synchronized (record) {
			rawData.setEvtRec(new EventData.EvtRec(rec, engine));
			output.sendInput(record);
		}
	}

	@Override
	public void onDetached() {
		closeSession();
		super.onDetached();
	}

	private synchronized void closeSession() {
		stop();
		Session session = engine.getUiaSession();
		if (session != null) {
			session.removeEventListener(this);
			session.disconnect();
		}
	}

	private void report(String msg, String detail) {
		System.err.println(getName() + ": " + msg + (detail != null ? " " + detail : ""));
		sendMetadata(new StatusInfo(Level.ERROR, msg, detail, getName()));
	}
}
