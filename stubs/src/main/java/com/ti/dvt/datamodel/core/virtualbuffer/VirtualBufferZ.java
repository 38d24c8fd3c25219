// Stand-in for the DVT data model's zoomed buffer view (com.ti.dvt.datamodel.core.virtualbuffer.VirtualBufferZ).
package com.ti.dvt.datamodel.core.virtualbuffer;

import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.Numeric;

import java.util.ArrayList;

/**
 * A buffer seen at a zoom level: each record stands for zoomLevel records of the source. Without a
 * watermark it is the first record of its group; with one, the record whose first watermark field
 * is highest, so peaks stay visible. Zoom level 0 or 1 shows the source one to one.
 */
public class VirtualBufferZ implements IBuffer {
	final IBuffer source;
	volatile int zoomLevel;
	final ArrayList<String> watermarks = new ArrayList<String>();

	public VirtualBufferZ(IBuffer source) {
		this.source = source;
	}

	public void setZoomLevel(int level) {
		zoomLevel = level;
	}


	/** Adds the name of a field whose highest value each zoomed record keeps. */
	public synchronized void addWatermark(String fieldName) {
		if (!watermarks.contains(fieldName))
			watermarks.add(fieldName);
	}

	public int count() {
		int n = source.count();
		int z = zoomLevel;
		return z <= 1 ? n : (n + z - 1) / z;
	}

	public void getRecord(int index, IDataField[] record) {
		int z = zoomLevel;
		if (z <= 1) {
			source.getRecord(index, record);
			return;
		}
		int first = index * z;
		int end = Math.min(source.count(), first + z);
		int best = first;
		int wm = watermarkField();
		if (wm >= 0) {
			double max = Double.NEGATIVE_INFINITY;
			for (int i = first; i < end; i++) {
				source.getRecord(i, record);
				double v = ((Numeric) record[wm]).doubleValue();
				if (v > max) {
					max = v;
					best = i;
				}
			}
		}
		source.getRecord(best, record);
	}

	private synchronized int watermarkField() {
		IChannelDescriptor fmt = source.getFormat();
		if (watermarks.isEmpty() || fmt == null)
			return -1;
		try {
			int idx = fmt.findField(watermarks.get(0));
			return Numeric.class.isAssignableFrom(fmt.fieldType(idx)) ? idx : -1;
		} catch (NoSuchFieldException e) {
			return -1;
		}
	}

	public IChannelDescriptor getFormat() {
		return source.getFormat();
	}

	public void addListener(IBuffer.IListener listener) {
		source.addListener(listener);
	}

	public void removeListener(IBuffer.IListener listener) {
		source.removeListener(listener);
	}
}
