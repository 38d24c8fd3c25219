// Stand-in for the DVT data model's record store interface (com.ti.dvt.datamodel.core.IBuffer).
package com.ti.dvt.datamodel.core;

/** Records kept in order of arrival. */
public interface IBuffer {
	/** Told when records were added or the buffer was cleared. */
	interface IListener {
		void bufferChanged(IBuffer buffer);
	}

	/** @return the number of records. */
	int count();

	/** Fills the field objects of record with the values of the record at index. */
	void getRecord(int index, IDataField[] record);

	/** @return the format of the records (null before the buffer is configured). */
	IChannelDescriptor getFormat();

	void addListener(IListener listener);

	void removeListener(IListener listener);
}
