// Stand-in for the DVT renderer's pair of axes of a graph.
package com.ti.dvt.ui.views.core;

/**
 * The x and y axis of a graph.
 */
public class AxesProp {
	AxisProp xAxis = new AxisProp(new Range());
	AxisProp yAxis = new AxisProp(new AutoRange(true));

	public AxisProp getXAxis() {
		return xAxis;
	}

	public AxisProp getYAxis() {
		return yAxis;
	}
}
