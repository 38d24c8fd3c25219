// Stand-in for the DVT data model's record format (com.ti.dvt.datamodel.core.ChannelDescriptor).
package com.ti.dvt.datamodel.core;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/** Field names and types of a channel's records. */
public class ChannelDescriptor implements IChannelDescriptor {
	final List<String> names = new ArrayList<String>();
	final List<Class<?>> types = new ArrayList<Class<?>>();

	public ChannelDescriptor(String name) {
	}

	/** Appends a field. @return its index */
	public int addField(String fieldName, Class<?> type) {
		names.add(fieldName);
		types.add(type);
		return names.size() - 1;
	}

	public int getNumFields() {
		return names.size();
	}

	public String getFieldName(int index) {
		return names.get(index);
	}

	public void setFieldName(int index, String fieldName) {
		names.set(index, fieldName);
	}

	public Class<?> fieldType(int index) {
		return types.get(index);
	}

	public void setFieldType(int index, Class<?> type) {
		types.set(index, type);
	}

	/** No view here formats the fields. */
	public void setDisplayFormat(DisplayFormat format, int index) {
	}

	public int findField(String fieldName) throws NoSuchFieldException {
		int idx = names.indexOf(fieldName);
		if (idx < 0)
			throw new NoSuchFieldException(fieldName);
		return idx;
	}

	public IDataField[] createRecord() throws IllegalAccessException, InstantiationException {
		IDataField[] rec = new IDataField[types.size()];
		for (int i = 0; i < rec.length; i++) {
			try {
				rec[i] = (IDataField) types.get(i).getDeclaredConstructor().newInstance();
			} catch (NoSuchMethodException | InvocationTargetException e) {
				throw new InstantiationException(types.get(i).getName() + ": " + e);
			}
		}
		return rec;
	}
}
