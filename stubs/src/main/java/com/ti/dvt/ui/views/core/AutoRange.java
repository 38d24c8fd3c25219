// Stand-in for the DVT renderer's axis range that may follow the data automatically.
package com.ti.dvt.ui.views.core;

/**
 * A range with an "auto" flag.
 */
public class AutoRange extends Range {
	boolean auto;

	public AutoRange(boolean auto) {
		this.auto = auto;
	}

	public boolean getAuto() {
		return auto;
	}
}
