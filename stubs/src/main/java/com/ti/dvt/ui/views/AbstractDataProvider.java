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

	/** Region of interest: holds the most points a plot draws. */
	public static class ROI {
		int maxPointPerPlot;

		public void setMaxPointPerPlot(int max) {
			maxPointPerPlot = max;
		}
	}
}
