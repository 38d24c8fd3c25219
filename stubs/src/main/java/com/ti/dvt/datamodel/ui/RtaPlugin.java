// Stand-in for the DVT data model's UI plug-in: gives the workbench.
package com.ti.dvt.datamodel.ui;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class RtaPlugin {
	private static final RtaPlugin INSTANCE = new RtaPlugin();

	public static RtaPlugin getDefault() {
		return INSTANCE;
	}

	public IWorkbench getWorkbench() {
		return PlatformUI.getWorkbench();
	}
}
