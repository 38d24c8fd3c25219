// Stand-in for the DVT data model's record format interface (com.ti.dvt.datamodel.core.IChannelDescriptor).
package com.ti.dvt.datamodel.core;

/** Describes the fields of the records on a channel: names and types. */
public interface IChannelDescriptor {
	/** How a field's value is shown. */
	enum DisplayFormat { Default, Decimal, Hex }

	int getNumFields();

	String getFieldName(int index);

	Class<?> fieldType(int index);

	/** @return the index of the field with that name. */
	int findField(String name) throws NoSuchFieldException;

	/** @return a new record with a fresh, unset field object of each field's type. */
	IDataField[] createRecord() throws IllegalAccessException, InstantiationException;
}
