// Stand-in for the DVT renderer's action provider interface (extra actions for a graph pane).
package com.ti.dvt.ui.views;

/**
 * Supplies extra actions for a pane; the stand-in views add none.
 */
public interface IActionProvider {
}
