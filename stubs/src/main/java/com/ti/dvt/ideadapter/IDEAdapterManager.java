// Stand-in for the DVT IDE adapter manager: gives the IDE (the stand-in debugger's session).
package com.ti.dvt.ideadapter;

public class IDEAdapterManager {
	public static IDE getCurrentIDE() {
		return IDE.getDefault();
	}
}
