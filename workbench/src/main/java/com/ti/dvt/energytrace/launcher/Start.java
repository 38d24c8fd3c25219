/*
 * Writes an Equinox config.ini that lists the jars of a bundles folder, then runs the IDE
 * workbench application with its configuration, install, workspace and user areas all under one
 * scratch folder, and exits when it returns.
 */
package com.ti.dvt.energytrace.launcher;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Boots the stock Eclipse IDE application in Equinox with every bundle of a folder.
 * Arguments: the bundles folder and a scratch folder for the configuration and the workspace.
 */
public class Start {

	public static void main(String[] args) throws Exception {
		File bundles = new File(args[0]).getAbsoluteFile();
		File area = new File(args[1]).getAbsoluteFile();
		File config = new File(area, "configuration");
		config.mkdirs();
		writeConfig(bundles, new File(config, "config.ini"));
		String[] eclipseArgs = {
			"-configuration", config.toURI().toString(),
			"-install", area.toURI().toString(),
			"-data", new File(area, "workspace").toURI().toString(),
			"-user", new File(area, "user").toURI().toString(),
			"-application", "org.eclipse.ui.ide.workbench",
			"-consoleLog", "-clean" };
		// Blocks while the workbench application runs; -clean drops the cached bundle state so the
		// freshly written list is read.
		EclipseStarter.run(eclipseArgs, null);
		// Ends the JVM even if non-daemon threads are still alive.
		System.exit(0);
	}

	static void writeConfig(File bundles, File ini) throws IOException {
		File[] jars = bundles.listFiles((dir, name) -> name.endsWith(".jar") && !name.startsWith("org.eclipse.osgi-"));
		Arrays.sort(jars);
		StringBuilder list = new StringBuilder();
		for (File jar : jars) {
			String name = jar.getName();
			// Entries are joined by commas with none in front, e.g.
			// reference:file:/b/a.jar,reference:file:/b/c.jar.
			list.append(list.length() == 0 ? "" : ",").append("reference:file:").append(jar.getPath());
			// These three auto-start at level 2, before core runtime, which auto-starts at the
			// default level 4 written below.
			if (name.startsWith("org.eclipse.equinox.common-") || name.startsWith("org.apache.felix.scr-")
					|| name.startsWith("org.eclipse.equinox.event-"))
				list.append("@2:start");
			else if (name.startsWith("org.eclipse.core.runtime-"))
				list.append("@start");
		}
		try (FileWriter out = new FileWriter(ini)) {
			out.write("osgi.bundles=" + list + "\n");
			out.write("osgi.bundles.defaultStartLevel=4\n");
			out.write("eclipse.ignoreApp=false\n");
		}
	}
}
