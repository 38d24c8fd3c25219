// Stand-in for the DVT UIA event field (com.ti.dvt.uia.dp.EventData).
package com.ti.dvt.uia.dp;

import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.uia.core.UIAEngine;
import com.ti.uia.host.core.EventRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A record field holding one decoded UIA event. */
public class EventData implements IDataField {
	/** A decoded event with the engine it came from. */
	public static class EvtRec {
		final EventRecord record;
		final UIAEngine engine;

		public EvtRec(EventRecord record, UIAEngine engine) {
			this.record = record;
			this.engine = engine;
		}

		public EventRecord getRecord() {
			return record;
		}

		public UIAEngine getParentEngine() {
			return engine;
		}
	}

	EvtRec evtRec;

	public EventData() {
	}

	public EvtRec getEvtRec() {
		return evtRec;
	}

	public void setEvtRec(EvtRec evtRec) {
		this.evtRec = evtRec;
	}

	public boolean isValid() {
		return evtRec != null;
	}

	public void setUninitialized() {
		evtRec = null;
	}

	public void copy(IDataField src) {
		evtRec = (src instanceof EventData) ? ((EventData) src).evtRec : null;
	}

	/** Writes the event's payload (engine and endpoint are not kept). */
	public void write(DataOutput out) throws IOException {
		byte[] payload = evtRec == null ? null : evtRec.record.payload;
		out.writeInt(payload == null ? -1 : payload.length);
		if (payload != null)
			out.write(payload);
	}

	public void read(DataInput in) throws IOException {
		int len = in.readInt();
		if (len < 0) {
			evtRec = null;
			return;
		}
		EventRecord rec = new EventRecord();
		rec.payload = new byte[len];
		in.readFully(rec.payload);
		rec.payloadSize = len;
		evtRec = new EvtRec(rec, null);
	}

	public String toString() {
		if (evtRec == null)
			return "";
		EventRecord r = evtRec.record;
		return "event " + r.eventID + " #" + r.sequenceNum + " (" + (r.payload == null ? 0 : r.payload.length) + " bytes)";
	}
}
