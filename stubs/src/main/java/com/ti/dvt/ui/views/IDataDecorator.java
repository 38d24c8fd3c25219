// Stand-in for the DVT renderer's data decorator interface (a pane input wrapping a buffer).
package com.ti.dvt.ui.views;

/**
 * A pane input that wraps another data source, such as a filtered view of a buffer.
 */
public interface IDataDecorator {
	/** @return the decorated data source (a buffer). */
	Object getInput();
}
