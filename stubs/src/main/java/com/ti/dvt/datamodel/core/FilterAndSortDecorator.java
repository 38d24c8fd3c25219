// Stand-in for the DVT data model's buffer decorator (com.ti.dvt.datamodel.core.FilterAndSortDecorator).
package com.ti.dvt.datamodel.core;

import com.ti.dvt.ui.views.IDataDecorator;

/** The buffer a view shows, as the view's input; with no filter or sort set it shows all records in order. */
public class FilterAndSortDecorator implements IBuffer, IDataDecorator {
	final IBuffer buffer;

	public FilterAndSortDecorator(IBuffer buffer) {
		this.buffer = buffer;
	}

	/** @return the decorated buffer. */
	public IBuffer getBuffer() {
		return buffer;
	}

	/** @return the decorated buffer. */
	public Object getInput() {
		return buffer;
	}

	public int count() {
		return buffer.count();
	}

	public void getRecord(int index, IDataField[] record) {
		buffer.getRecord(index, record);
	}

	public IChannelDescriptor getFormat() {
		return buffer.getFormat();
	}

	public void addListener(IBuffer.IListener listener) {
		buffer.addListener(listener);
	}

	public void removeListener(IBuffer.IListener listener) {
		buffer.removeListener(listener);
	}
}
