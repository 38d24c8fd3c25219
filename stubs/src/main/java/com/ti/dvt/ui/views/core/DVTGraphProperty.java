// Stand-in for the DVT renderer's state graph properties.
package com.ti.dvt.ui.views.core;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Properties of a state graph pane: its axes, channels and state categories (named lists of
 * states).
 */
public class DVTGraphProperty extends PropertyHolder {
	ArrayList<AxesProp> axesProps = new ArrayList<AxesProp>();
	ArrayList<ChannelProperty> channels = new ArrayList<ChannelProperty>();
	HashMap<String, ArrayList<EventPresentationProperty>> stateCategories = new HashMap<String, ArrayList<EventPresentationProperty>>();
	boolean hierarchical;

	public ArrayList<AxesProp> getAxesProps() {
		return axesProps;
	}

	/** @return the states of a category, or null if there is no such category. */
	public ArrayList<EventPresentationProperty> getStateCategory(String name) {
		return stateCategories.get(name);
	}

	public void addStateCategory(String name, ArrayList<EventPresentationProperty> states) {
		stateCategories.put(name, states);
	}

	public void setHierarchical(boolean hierarchical) {
		this.hierarchical = hierarchical;
	}

	public void setChannelProperties(ArrayList<ChannelProperty> channels) {
		this.channels = channels;
	}
}
