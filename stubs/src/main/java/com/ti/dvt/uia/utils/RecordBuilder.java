// Stand-in for the DVT UIA record builder (com.ti.dvt.uia.utils.RecordBuilder).
package com.ti.dvt.uia.utils;

import com.ti.dvt.datamodel.core.ChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** Builds records from objects whose public fields hold data field objects. */
public class RecordBuilder {
	/** A record: its format and its field objects. */
	public static class Record {
		public ChannelDescriptor cd;
		public IDataField[] data;

		public Record(ChannelDescriptor cd, IDataField[] data) {
			this.cd = cd;
			this.data = data;
		}
	}

	/**
	 * Makes a record of the public fields of obj that hold a data field, in declaration order: each
	 * column is named after the Java field and typed by the object's class, and the record holds the
	 * very field objects of obj (not copies), so setting them fills the record.
	 */
	public static Record buildRecordByObj(String name, Object obj) {
		ChannelDescriptor cd = new ChannelDescriptor(name);
		ArrayList<IDataField> data = new ArrayList<IDataField>();
		for (Field f : obj.getClass().getFields()) {
			Object value;
			try {
				value = f.get(obj);
			} catch (IllegalAccessException e) {
				continue;
			}
			if (value instanceof IDataField) {
				cd.addField(f.getName(), value.getClass());
				data.add((IDataField) value);
			}
		}
		return new Record(cd, data.toArray(new IDataField[0]));
	}
}
