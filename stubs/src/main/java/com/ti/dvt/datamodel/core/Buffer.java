// Stand-in for the DVT data model's record buffer (com.ti.dvt.datamodel.core.Buffer).
package com.ti.dvt.datamodel.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Processor that stores every record it receives. Records are kept as the bytes their fields
 * write, in blocks; a "Flush Buffer" discontinuity clears it.
 */
public class Buffer extends DataProcessor implements IBuffer {
	static final int BLOCK = 1 << 20;

	IChannelDescriptor format;
	final ArrayList<byte[]> blocks = new ArrayList<byte[]>();
	int blockUsed;
	long[] offsets = new long[1024];
	int count;
	final ByteArrayOutputStream scratch = new ByteArrayOutputStream();
	final DataOutputStream scratchOut = new DataOutputStream(scratch);
	final CopyOnWriteArrayList<IBuffer.IListener> listeners = new CopyOnWriteArrayList<IBuffer.IListener>();

	public Buffer() {
	}

	public Buffer(String name) {
		setName(name);
	}

	@Override
	public synchronized void configure(IChannelDescriptor fmt) throws DataModel.ConfigurationException {
		if (fmt != format)
			clearRecords();
		format = fmt;
	}

	public synchronized IChannelDescriptor getFormat() {
		return format;
	}

	public synchronized int count() {
		return count;
	}

	@Override
	public void processInput(IDataField[] data) {
		synchronized (this) {
			scratch.reset();
			try {
				for (IDataField f : data)
					f.write(scratchOut);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			int len = scratch.size();
			if (blocks.isEmpty() || blockUsed + len > blocks.get(blocks.size() - 1).length) {
				blocks.add(new byte[Math.max(BLOCK, len)]);
				blockUsed = 0;
			}
			byte[] block = blocks.get(blocks.size() - 1);
			System.arraycopy(scratch.toByteArray(), 0, block, blockUsed, len);
			if (count == offsets.length)
				offsets = Arrays.copyOf(offsets, count * 2);
			offsets[count++] = ((long) (blocks.size() - 1) << 32) | blockUsed;
			blockUsed += len;
		}
		fireChanged();
	}

	public synchronized void getRecord(int index, IDataField[] record) {
		if (index < 0 || index >= count)
			throw new IndexOutOfBoundsException("record " + index + " of " + count);
		long off = offsets[index];
		byte[] block = blocks.get((int) (off >>> 32));
		int pos = (int) off;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(block, pos, block.length - pos));
		try {
			for (IDataField f : record)
				f.read(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Removes all records. */
	public void clear() {
		synchronized (this) {
			clearRecords();
		}
		fireChanged();
	}

	private void clearRecords() {
		blocks.clear();
		blockUsed = 0;
		count = 0;
		offsets = new long[1024];
	}

	@Override
	public void processDiscontinuity(String msg) {
		if ("Flush Buffer".equals(msg))
			clear();
		else
			fireChanged();
	}


	public void addListener(IBuffer.IListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(IBuffer.IListener listener) {
		listeners.remove(listener);
	}

	void fireChanged() {
		for (IBuffer.IListener l : listeners)
			l.bufferChanged(this);
	}
}
