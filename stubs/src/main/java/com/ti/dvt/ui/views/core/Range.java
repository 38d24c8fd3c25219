// Stand-in for the DVT renderer's axis range property.
package com.ti.dvt.ui.views.core;

/**
 * Range of an axis: start, end, span and origin, plus the options set by name.
 */
public class Range extends PropertyHolder {
	double start, end, span, origin;

	public void setAll(double start, double end, double span, double origin) {
		this.start = start;
		this.end = end;
		this.span = span;
		this.origin = origin;
	}
}
