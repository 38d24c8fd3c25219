// Stand-in for the DVT data model's solution (com.ti.dvt.datamodel.solution.Solution).
package com.ti.dvt.datamodel.solution;

import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.FilterAndSortDecorator;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IDataProcessor;
import com.ti.dvt.datamodel.core.virtualbuffer.VirtualBufferZ;

/** An opened solution: its data model (processors and buffers) and its view model. */
public class Solution {
	final String file;
	final DataModel dataModel;
	final ViewModel viewModel;

	public Solution(String file, DataModel dataModel, ViewModel viewModel) {
		this.file = file;
		this.dataModel = dataModel;
		this.viewModel = viewModel;
	}

	public String getFile() {
		return file;
	}

	public DataModel getDataModel() {
		return dataModel;
	}

	public ViewModel getViewModel() {
		return viewModel;
	}

	/** Configures every processor again with the formats of the outputs feeding it. */
	public void reconfigure() {
		dataModel.reconfigure();
	}

	/** Whether the solution's settings are saved when it closes (nothing is saved here either way). */
	public void setAutoSaveEnabled(boolean enabled) {
	}


	/** Starts the data sources. */
	public void start() {
		dataModel.start();
	}

	/** Stops the data sources. */
	public void stop() {
		dataModel.stop();
	}

	/** Stops and detaches every processor and forgets the solution. */
	public void close() {
		dataModel.close();
		SolutionManager.getDefault().closed(this);
	}

	/**
	 * Creates the input of a view's pane: the connected buffer seen through a
	 * {@link VirtualBufferZ} (one to one until a zoom level is set), decorated.
	 * @return the input, or null when no buffer is connected to the view
	 */
	public FilterAndSortDecorator createViewInput(String viewId) {
		ViewModel.View v = viewModel.getViewInfo(viewId);
		if (v == null || v.getBufferName() == null)
			return null;
		IDataProcessor dp = dataModel.findProcessorByName(v.getBufferName());
		if (!(dp instanceof IBuffer))
			return null;
		return new FilterAndSortDecorator(new VirtualBufferZ((IBuffer) dp));
	}
}
