// Stand-in for the DVT renderer's marker service (time markers shown on plots).
package com.ti.dvt.ui.views;

/**
 * Source of marker range changes of a pane.
 */
public interface IMarkerService {
}
