// Stand-in for the DVT install locations.
package com.ti.dvt.util.install;

import java.io.File;

import org.eclipse.core.resources.ResourcesPlugin;

public class Install {

	public static final String DVT_PROPERTY = "energytrace.stub.dvt";

	/**
	 * The DVT install folder (setting energytrace.stub.dvt, default stubs/dvt/ under the working
	 * folder), ending with a separator.
	 */
	public static String getDVTDirectory(Class<?> caller) {
		String dir = System.getProperty(DVT_PROPERTY, new File("stubs", "dvt").getAbsolutePath());
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}

	/** The workspace's DVT folder (created when missing), ending with a separator. */
	public static String getWorkspaceDVTDirectory() {
		File dir = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), ".dvt");
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}
}
