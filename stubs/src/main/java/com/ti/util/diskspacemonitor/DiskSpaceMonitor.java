// Stand-in for the vendor IDE's disk space monitor: checks the workspace's free space periodically.
package com.ti.util.diskspacemonitor;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.PlatformUI;

/**
 * Every few seconds compares the workspace disk's free space with the threshold (setting
 * energytrace.stub.diskThresholdMB, default 100) and, when it falls below, tells the listeners
 * once on the UI thread.
 */
public class DiskSpaceMonitor {

	public interface IListener {
		void onLowDiskSpace();
	}

	public static final String THRESHOLD_PROPERTY = "energytrace.stub.diskThresholdMB";
	private static final long PERIOD_MS = 5000;

	private static DiskSpaceMonitor instance;

	private final CopyOnWriteArrayList<IListener> listeners = new CopyOnWriteArrayList<>();
	private boolean low;

	public static synchronized DiskSpaceMonitor getInstance() {
		if (instance == null) {
			instance = new DiskSpaceMonitor();
			new Timer("Disk space monitor", true).schedule(new TimerTask() {
				@Override
				public void run() {
					instance.check();
				}
			}, PERIOD_MS, PERIOD_MS);
		}
		return instance;
	}

	public void addListener(IListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(IListener listener) {
		listeners.remove(listener);
	}

	private void check() {
		File dir = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
		long thresholdMB = Long.getLong(THRESHOLD_PROPERTY, 100);
		boolean wasLow = low;
		low = dir.getUsableSpace() < thresholdMB * 1024 * 1024;
		if (low && !wasLow)
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> listeners.forEach(IListener::onLowDiskSpace));
	}
}
