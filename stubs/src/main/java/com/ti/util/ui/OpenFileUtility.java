// Stand-in for the vendor IDE's file opener: opens a file in an editor at a line.
package com.ti.util.ui;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.IGotoMarker;

public class OpenFileUtility {

	/** The workspace file at that absolute path, or null. */
	public static IFile getProjectFile(String absFile) {
		return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(absFile));
	}

	/**
	 * Opens the file (workspace or external) in its editor and goes to the line (1-based; none when
	 * below 1). Returns the editor, or null when the file could not be opened.
	 */
	public IEditorPart openFile(String fileName, int lineNo, IWorkbenchPage page) {
		try {
			IFile file = getProjectFile(fileName);
			IEditorPart editor = file != null && file.exists() ? IDE.openEditor(page, file)
					: IDE.openEditorOnFileStore(page, EFS.getLocalFileSystem().getStore(new Path(fileName)));
			IGotoMarker gotoMarker = editor == null ? null : editor.getAdapter(IGotoMarker.class);
			if (lineNo > 0 && gotoMarker != null) {
				// a temporary marker on the file (or the workspace root for external files) carries the line
				IResource owner = file != null && file.exists() ? file : ResourcesPlugin.getWorkspace().getRoot();
				IMarker marker = owner.createMarker(IMarker.TEXT);
				marker.setAttribute(IMarker.LINE_NUMBER, lineNo);
				gotoMarker.gotoMarker(marker);
				marker.delete();
			}
			return editor;
		} catch (CoreException e) {
			return null;
		}
	}
}
