// Stand-in for the DVT renderer's presentation of one state value (value, label, color).
package com.ti.dvt.ui.views.core;

/**
 * One state of a state category; "value", "label" and "rgb" are set by name.
 */
public class EventPresentationProperty extends PropertyHolder {
	boolean visible = true;

	public String getLabel() {
		return (String) getPropertyValue("label");
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
