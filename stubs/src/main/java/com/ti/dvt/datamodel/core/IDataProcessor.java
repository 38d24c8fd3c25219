// Stand-in for the DVT data model's processor interface (com.ti.dvt.datamodel.core.IDataProcessor).
package com.ti.dvt.datamodel.core;

/** A node of the data model: records come in through its inputs and leave through its outputs. */
public interface IDataProcessor {
	/** Receiving end of a connection. */
	interface IInput {
		IDataProcessor getProcessor();

		/** Takes the format of the records that will arrive. */
		void configure(IChannelDescriptor format) throws DataModel.ConfigurationException;

		void processInput(IDataField[] data);

		void processDiscontinuity(String msg);

		void processMetadata(Object metadata);
	}

	/** Sending end of a connection; feeds at most one input. */
	interface IOutput {
		IChannelDescriptor getFormat();

		IInput getInput();

		void setInput(IInput input);
	}

	String getName();

	void setName(String name);

	IInput getInput(int index);

	int getNumOutputs();

	IOutput getOutput(int index);

	/** Called when the processor joins a data model. */
	void onAttached(DataModel model);

	/** Called when the processor leaves its data model. */
	void onDetached();

	/** Starts producing data (sources only). */
	void start();

	/** Stops producing data (sources only). */
	void stop();
}
