/*
 * Implements the action provider interface with no actions: empty provider ID, zero operation and
 * menu type, and null for the actions and insertion points.
 */
package com.ti.dvt.energytrace;

import com.ti.dvt.ui.views.IActionProvider;
import com.ti.dvt.ui.views.IPane;

import org.eclipse.jface.action.Action;

/**
 * No actions
 */
public class DVTActionProvider implements IActionProvider{

	public String getProviderID() {
		return "";
	}

	public Action[] getActions(IPane pane) {
		// Returns null rather than an empty array.
		return null;
	}

	public int getOperation() {
		return 0;
	}
	
	public int getMenuType() {
		return 0;
	}

	public String getInsertBefore() {
		return null;
	}

	public String getInsertAfter() {
		return null;
	}

	public String getSubMenu() {
		return null;
	}
	
}
