// Stand-in for the DVT renderer's line graph pane.
package com.ti.dvt.ui.views.core;

import org.eclipse.swt.widgets.Composite;

/**
 * A line graph pane; lists its records like any pane.
 */
public class LinePane extends Pane {
	public LinePane(Composite parent) {
		super(parent);
	}

	/** The pane draws no axes, so it has no range to take this into. */
	public void setAutoYRangeIncludeInvisibleChannels(boolean flag) {
	}
}
