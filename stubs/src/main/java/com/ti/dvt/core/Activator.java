// Stand-in for the DVT core plug-in (nothing to start in the stand-in bundle).
package com.ti.dvt.core;

public class Activator {
	private static final Activator INSTANCE = new Activator();

	public static Activator getDefault() {
		return INSTANCE;
	}
}
