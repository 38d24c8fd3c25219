package com.ti.dvt.energytrace;

import org.eclipse.ui.IStartup;

/**
 * Loads the plug-in when the workbench starts, so that the IDE handler listens to the debugger
 * from the first debug session on.
 */
public class EarlyStartup implements IStartup {

	@Override
	public void earlyStartup() {
	}
}
