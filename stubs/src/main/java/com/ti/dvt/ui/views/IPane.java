// Stand-in for the DVT renderer's pane interface (one plot or table of a view).
package com.ti.dvt.ui.views;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * One plot or table of a view, showing its input.
 */
public interface IPane {
	Object getInput();

	AbstractDataProvider getDataProvider();

	IMarkerService getMarkerService();

	/** Listeners get a "rangeChange" event whose new value is a RangeChange. */
	void addRangeChangeListener(PropertyChangeListener listener);

	void removeRangeChangeListener(PropertyChangeListener listener);

	/** Sends the event to the range change listeners. */
	void notifyRangeChange(PropertyChangeEvent event);

	/** Called after the listeners were told of the event. */
	void rangeChangeNotified(PropertyChangeEvent event);
}
