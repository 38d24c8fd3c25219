// Stand-in for the DVT renderer's table pane (the Logs view).
package com.ti.dvt.ui.views.core;

import com.ti.dvt.datamodel.core.IDataField;

import java.beans.PropertyChangeEvent;

import org.eclipse.swt.widgets.Composite;

/**
 * A table pane: picking a row selects it and tells the range change listeners, which read the
 * row from {@link #getSelectedObject()}.
 */
public class TablePane extends Pane {
	public TablePane(Composite parent) {
		super(parent);
	}

	/** @return the selection: a StructuredSelection of the picked record (IDataField[]). */
	public Object getSelectedObject() {
		return viewer.getSelection();
	}

	@Override
	void rowSelected(IDataField[] rec) {
		rangeListeners.firePropertyChange(new PropertyChangeEvent(this, "selection", null, getSelectedObject()));
	}
}
