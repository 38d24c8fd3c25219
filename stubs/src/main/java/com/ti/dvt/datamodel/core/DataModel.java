// Stand-in for the DVT data model (com.ti.dvt.datamodel.core.DataModel).
package com.ti.dvt.datamodel.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The processors of a solution and the connections between their outputs and inputs. */
public class DataModel {
	/** Thrown when a processor cannot take the format it is given. */
	public static class ConfigurationException extends Exception {
		private static final long serialVersionUID = 1L;

		public ConfigurationException(String msg) {
			super(msg);
		}
	}

	final List<IDataProcessor> processors = new ArrayList<IDataProcessor>();
	final String folder;

	/** @param folder the folder files of this model are resolved against (may be null) */
	public DataModel(String folder) {
		this.folder = folder;
	}


	/** @return the folder for temporary files of the data model. */
	public static String getTempDir() {
		File dir = new File(System.getProperty("java.io.tmpdir"), "dvt");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * Resolves a file name used by a processor: an absolute name is kept, a relative one is taken
	 * against the model's folder.
	 */
	public static String findAbsoluteFileName(String fileName, DataModel model, String dpName) {
		if (fileName == null)
			return null;
		File f = new File(fileName);
		if (f.isAbsolute() || model == null || model.folder == null)
			return f.getAbsolutePath();
		return new File(model.folder, fileName).getAbsolutePath();
	}

	/** Nothing here reads the tags back. */
	public void setTag(String name, String value) {
	}

	public synchronized void addProcessor(IDataProcessor dp) {
		if (!processors.contains(dp)) {
			processors.add(dp);
			dp.onAttached(this);
		}
	}

	/**
	 * Removes a processor and every connection to or from it.
	 * @param detach true to also tell the processor it left the model
	 */
	public synchronized void removeProcessor(IDataProcessor dp, boolean detach) {
		if (!processors.remove(dp))
			return;
		for (IDataProcessor p : processors)
			for (int i = 0; i < p.getNumOutputs(); i++) {
				IDataProcessor.IOutput out = p.getOutput(i);
				if (out.getInput() != null && out.getInput().getProcessor() == dp)
					out.setInput(null);
			}
		for (int i = 0; i < dp.getNumOutputs(); i++)
			dp.getOutput(i).setInput(null);
		if (detach)
			dp.onDetached();
	}

	public synchronized List<IDataProcessor> getProcessors() {
		return new ArrayList<IDataProcessor>(processors);
	}

	public synchronized IDataProcessor findProcessorByName(String name) {
		for (IDataProcessor dp : processors)
			if (name != null && name.equals(dp.getName()))
				return dp;
		return null;
	}

	/** @return the processors with an output connected to an input of dp. */
	public synchronized ArrayList<IDataProcessor> getParents(IDataProcessor dp) {
		ArrayList<IDataProcessor> parents = new ArrayList<IDataProcessor>();
		for (IDataProcessor p : processors)
			for (int i = 0; i < p.getNumOutputs(); i++) {
				IDataProcessor.IInput in = p.getOutput(i).getInput();
				if (in != null && in.getProcessor() == dp && !parents.contains(p))
					parents.add(p);
			}
		return parents;
	}

	/** Connects an output to an input and configures the input with the output's format. */
	public void connectOutput(IDataProcessor.IOutput output, IDataProcessor.IInput input) {
		output.setInput(input);
		configure(output);
	}

	/** Configures every connected input, sources first, each with its output's format. */
	public void reconfigure() {
		List<IDataProcessor> order = new ArrayList<IDataProcessor>();
		for (IDataProcessor dp : getProcessors())
			if (getParents(dp).isEmpty())
				order.add(dp);
		for (int k = 0; k < order.size(); k++) {
			IDataProcessor dp = order.get(k);
			for (int i = 0; i < dp.getNumOutputs(); i++) {
				IDataProcessor.IOutput out = dp.getOutput(i);
				configure(out);
				if (out.getInput() != null && !order.contains(out.getInput().getProcessor()))
					order.add(out.getInput().getProcessor());
			}
		}
	}

	private void configure(IDataProcessor.IOutput output) {
		IDataProcessor.IInput input = output.getInput();
		if (input == null || output.getFormat() == null)
			return;
		try {
			input.configure(output.getFormat());
		} catch (ConfigurationException e) {
			System.err.println("Cannot configure " + input.getProcessor().getName() + ": " + e.getMessage());
		}
	}

	/** Starts every processor (sources begin producing data). */
	public void start() {
		for (IDataProcessor dp : getProcessors())
			dp.start();
	}

	public void stop() {
		for (IDataProcessor dp : getProcessors())
			dp.stop();
	}

	/** Detaches and removes every processor. */
	public void close() {
		stop();
		for (IDataProcessor dp : getProcessors())
			removeProcessor(dp, true);
	}
}
