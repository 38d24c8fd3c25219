// Stand-in for the IDE's perspectives.
package com.ti.ccstudio;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Stand-in for the IDE's debug, edit and simple perspectives (stubs/plugin.xml registers all
 * three with this layout): an editor area with the workbench's own project explorer.
 */
public class Perspective implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.addView(IPageLayout.ID_PROJECT_EXPLORER, IPageLayout.LEFT, 0.2f, layout.getEditorArea());
	}
}
