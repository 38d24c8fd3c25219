// Stand-in for the vendor IDE's debug launch events: listeners are asked before a debug session launches.
package com.ti.ccstudio.debug;

import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.debug.core.ILaunchConfiguration;

public class CCSLaunchEvents {

	public interface ICCSLaunchListener {
		/** @return false to veto the launch */
		boolean canLaunch(ILaunchConfiguration config);

		void aboutToLaunch(ILaunchConfiguration config);
	}

	private static final CCSLaunchEvents INSTANCE = new CCSLaunchEvents();

	private final CopyOnWriteArrayList<ICCSLaunchListener> listeners = new CopyOnWriteArrayList<>();

	public static CCSLaunchEvents instance() {
		return INSTANCE;
	}

	public void addEevntListener(ICCSLaunchListener listener) {
		listeners.addIfAbsent(listener);
	}

	/** Asks every listener; the launch goes ahead only when none vetoes it. */
	public boolean canLaunch(ILaunchConfiguration config) {
		boolean ok = true;
		for (ICCSLaunchListener listener : listeners)
			ok &= listener.canLaunch(config);
		return ok;
	}

	public void aboutToLaunch(ILaunchConfiguration config) {
		for (ICCSLaunchListener listener : listeners)
			listener.aboutToLaunch(config);
	}
}
