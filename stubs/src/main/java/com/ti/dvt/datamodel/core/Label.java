// Stand-in for the DVT data model's text field (com.ti.dvt.datamodel.core.Label).
package com.ti.dvt.datamodel.core;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Text; toString() gives "" when unset. */
public class Label implements IDataField {
	String text;

	public Label() {
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isValid() {
		return text != null;
	}

	public void setUninitialized() {
		text = null;
	}

	public void copy(IDataField src) {
		text = (src instanceof Label) ? ((Label) src).text : (src == null || !src.isValid() ? null : src.toString());
	}

	public void write(DataOutput out) throws IOException {
		out.writeBoolean(text != null);
		if (text != null)
			out.writeUTF(text);
	}

	public void read(DataInput in) throws IOException {
		text = in.readBoolean() ? in.readUTF() : null;
	}

	public String toString() {
		return text == null ? "" : text;
	}
}
