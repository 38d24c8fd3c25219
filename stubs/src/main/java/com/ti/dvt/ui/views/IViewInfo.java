// Stand-in for the DVT renderer's view description (a view of a solution's view model).
package com.ti.dvt.ui.views;

/**
 * A view of a solution's view model: its title and its panes.
 */
public interface IViewInfo {
	String getTitle();

	int getPaneCount();

	IPaneInfo getPaneInfo(int index);

	/** One pane of a view: its properties and, once the view is shown, the pane itself. */
	interface IPaneInfo {
		/** The pane's property holder (LineProp, DVTGraphProperty, ...) or null. */
		Object getProperties();

		/** The pane, or null while the view is not shown. */
		IPane getPane();
	}
}
