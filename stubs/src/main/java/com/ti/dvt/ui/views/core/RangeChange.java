// Stand-in for the DVT renderer's range change (a new visible range and/or marker position).
package com.ti.dvt.ui.views.core;

/**
 * The value of a "rangeChange" event: start and end of the range and the marker position; NaN
 * where not given.
 */
public class RangeChange {
	double start, end, marker;

	public RangeChange(double start, double end, double marker) {
		this.start = start;
		this.end = end;
		this.marker = marker;
	}

	public double getMarkerValue() {
		return marker;
	}
}
