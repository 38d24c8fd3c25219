// Stand-in for the vendor IDE's project utilities: the workspace project owning a build artifact.
package com.ti.ccstudio.project.core.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public class ProjectCoreUtils {
	/** The open workspace project whose folder holds the file, or null. */
	public static IProject findBuildArtifactOwner(IPath file) {
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			IPath location = project.getLocation();
			if (project.isOpen() && location != null && location.isPrefixOf(file))
				return project;
		}
		return null;
	}
}
