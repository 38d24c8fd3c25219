// Stand-in for the DVT renderer's data provider (gives a pane the region of interest of its input).
package com.ti.dvt.ui.views;

import java.util.HashMap;

/**
 * Keeps one region of interest per input.
 */
public class AbstractDataProvider {
	HashMap<Object, ROI> rois = new HashMap<Object, ROI>();

	/** @return the region of interest of an input (created on first use). */
	public ROI getROI(Object input) {
		ROI roi = rois.get(input);
		if (roi == null) {
			roi = new ROI();
			rois.put(input, roi);
		}
		return roi;
	}

	/** Region of interest: takes the most points a plot draws (the panes here list every record). */
	public static class ROI {
		public void setMaxPointPerPlot(int max) {
		}
	}
}
