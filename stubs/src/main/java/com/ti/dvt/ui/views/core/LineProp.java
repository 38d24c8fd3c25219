// Stand-in for the DVT renderer's line graph properties.
package com.ti.dvt.ui.views.core;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.graphics.RGB;

/**
 * Properties of a line graph pane: its axes, channels, title, grid color and color scheme.
 */
public class LineProp extends PropertyHolder {
	ArrayList<AxesProp> axesProps = new ArrayList<AxesProp>();
	ArrayList<ChannelProperty> channelProps = new ArrayList<ChannelProperty>();
	HashMap<String, RGB> colorScheme = new HashMap<String, RGB>();
	String yTitle;
	RGB gridColor;

	public ArrayList<AxesProp> getAxesProps() {
		return axesProps;
	}

	public ArrayList<ChannelProperty> getChannelProps() {
		return channelProps;
	}

	public HashMap<String, RGB> getColorScheme() {
		return colorScheme;
	}

	public void setYTitle(String title) {
		this.yTitle = title;
	}

	public void setGridColor(RGB color) {
		this.gridColor = color;
	}
}
