// Stand-in for the DVT adapter of the vendor IDE: gives the debugger's application.
package com.ti.dvt.ccstudioideadapter;

import com.ti.debug.engine.Debugger;
import com.ti.debug.engine.IApplication;

public class CCStudioIDEAdapter {
	public static IApplication getCCStudioApplication() {
		return Debugger.getDefault();
	}
}
