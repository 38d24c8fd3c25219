// Stand-in for the DVT renderer's axis properties.
package com.ti.dvt.ui.views.core;

import org.eclipse.swt.graphics.RGB;

/**
 * Properties of one axis: its range, unit, display format and color.
 */
public class AxisProp extends PropertyHolder {
	Range range;
	String unit;
	String displayFormat;
	RGB foregroundRGB;

	public AxisProp(Range range) {
		this.range = range;
	}

	public Range getRange() {
		return range;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setDisplayFormat(String displayFormat) {
		this.displayFormat = displayFormat;
	}

	public void setForegroundRGB(RGB rgb) {
		this.foregroundRGB = rgb;
	}
}
