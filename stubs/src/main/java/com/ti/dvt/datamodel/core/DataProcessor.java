// Stand-in for the DVT data model's processor base class (com.ti.dvt.datamodel.core.DataProcessor).
package com.ti.dvt.datamodel.core;

import java.util.ArrayList;

/**
 * Base processor with one input. By default records, discontinuities and metadata that come in
 * are passed to every connected output unchanged; subclasses override the process methods.
 */
public class DataProcessor implements IDataProcessor {
	/** The data model this processor belongs to, or null. */
	protected DataModel model;
	protected String name;
	protected ArrayList<IDataProcessor.IInput> inputs = new ArrayList<IDataProcessor.IInput>();
	protected ArrayList<IDataProcessor.IOutput> outputs = new ArrayList<IDataProcessor.IOutput>();

	/** The processor's input: hands what arrives to the processor's process methods. */
	public class Input implements IDataProcessor.IInput {
		public IDataProcessor getProcessor() {
			return DataProcessor.this;
		}

		public void configure(IChannelDescriptor format) throws DataModel.ConfigurationException {
			DataProcessor.this.configure(format);
		}

		public void processInput(IDataField[] data) {
			DataProcessor.this.processInput(data);
		}

		public void processDiscontinuity(String msg) {
			DataProcessor.this.processDiscontinuity(msg);
		}

		public void processMetadata(Object metadata) {
			DataProcessor.this.processMetadata(metadata);
		}
	}

	/** An output of this processor with the format of the records it sends. */
	public class Output implements IDataProcessor.IOutput {
		IChannelDescriptor format;
		volatile IDataProcessor.IInput input;

		public IChannelDescriptor getFormat() {
			return format;
		}

		public void setFormat(IChannelDescriptor format) {
			this.format = format;
		}

		public IDataProcessor.IInput getInput() {
			return input;
		}

		public void setInput(IDataProcessor.IInput input) {
			this.input = input;
		}

		/** Sends a record to the connected input. */
		public void sendInput(IDataField[] data) {
			IDataProcessor.IInput in = input;
			if (in != null)
				in.processInput(data);
		}

		public void sendDiscontinuity(String msg) {
			IDataProcessor.IInput in = input;
			if (in != null)
				in.processDiscontinuity(msg);
		}
	}

	public DataProcessor() {
		inputs.add(new Input());
	}

	/** A processor with the given name and number of (formatless) outputs. */
	public DataProcessor(String name, int numOutputs) {
		this();
		this.name = name;
		for (int i = 0; i < numOutputs; i++)
			outputs.add(new Output());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public IDataProcessor.IInput getInput(int index) {
		return index >= 0 && index < inputs.size() ? inputs.get(index) : null;
	}

	public int getNumOutputs() {
		return outputs.size();
	}

	public IDataProcessor.IOutput getOutput(int index) {
		return index >= 0 && index < outputs.size() ? outputs.get(index) : null;
	}

	/** Takes the format of the incoming records. */
	public void configure(IChannelDescriptor format) throws DataModel.ConfigurationException {
	}

	public void processInput(IDataField[] data) {
		for (IDataProcessor.IOutput op : outputs)
			if (op.getInput() != null)
				op.getInput().processInput(data);
	}

	public void processDiscontinuity(String msg) {
		for (IDataProcessor.IOutput op : outputs)
			if (op.getInput() != null)
				op.getInput().processDiscontinuity(msg);
	}

	public void processMetadata(Object metadata) {
		sendMetadata(metadata);
	}

	/** Sends metadata (such as a {@link com.ti.dvt.datamodel.metadata.StatusInfo}) downstream. */
	public void sendMetadata(Object metadata) {
		for (IDataProcessor.IOutput op : outputs)
			if (op.getInput() != null)
				op.getInput().processMetadata(metadata);
	}

	public void onAttached(DataModel model) {
		this.model = model;
	}

	public void onDetached() {
		model = null;
	}

	public void start() {
	}

	public void stop() {
	}

	public String toString() {
		return name;
	}
}
