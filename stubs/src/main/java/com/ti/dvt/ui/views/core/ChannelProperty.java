// Stand-in for the DVT renderer's channel (one plotted field) properties.
package com.ti.dvt.ui.views.core;

import org.eclipse.swt.graphics.RGB;

/**
 * Properties of one channel of a graph.
 */
public class ChannelProperty extends PropertyHolder {
	/** How a channel is drawn. */
	public enum PresentationOptions {
		Line, State
	}

	int presentation;
	boolean modified, expandable, discrete, transition = true, visible = true;
	String stateCategoryName, fieldName, hierarchyCategory, channelName;
	int fieldIndex = -1;
	RGB foregroundRGB;

	public void setPresentation(int presentation) {
		this.presentation = presentation;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}

	public void setDiscrete(boolean discrete) {
		this.discrete = discrete;
	}

	public void setTransition(boolean transition) {
		this.transition = transition;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setStateCategoryName(String name) {
		this.stateCategoryName = name;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setHierarchyCategory(String category) {
		this.hierarchyCategory = category;
	}

	public void setFieldIndex(int fieldIndex) {
		this.fieldIndex = fieldIndex;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public void setForegroundRGB(RGB rgb) {
		this.foregroundRGB = rgb;
	}
}
