// Stand-in for the DVT renderer's table, state graph and line graph views.
package com.ti.dvt.ui.views;

import com.ti.dvt.datamodel.solution.Solution;
import com.ti.dvt.datamodel.solution.SolutionManager;
import com.ti.dvt.datamodel.solution.ViewModel;
import com.ti.dvt.ui.views.core.LinePane;
import com.ti.dvt.ui.views.core.Pane;
import com.ti.dvt.ui.views.core.TablePane;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * A view of a solution's view model, registered under the view types "com.ti.dvt.ui.views.table",
 * ".dvtgraph" and ".line" with the view's title as secondary id. It shows one pane listing the
 * records of the buffer connected to the view, and sets that pane on the view model's pane info.
 */
public class DVTView extends ViewPart {
	String viewId;
	Pane pane;
	ViewModel.View bound;

	@Override
	public void createPartControl(Composite parent) {
		String type = getViewSite().getId();
		String title = getViewSite().getSecondaryId();
		viewId = type + ":" + title;
		if (title != null)
			setPartName(title);
		if (type.endsWith(".table"))
			pane = new TablePane(parent);
		else if (type.endsWith(".line"))
			pane = new LinePane(parent);
		else
			pane = new Pane(parent);
		bind();
	}

	/** Shows the view of the open solution that has this id (a solution may have been opened since). */
	void bind() {
		Solution solution = SolutionManager.getDefault().findSolutionOfView(viewId);
		ViewModel.View view = (solution != null) ? solution.getViewModel().getViewInfo(viewId) : null;
		if (view == bound)
			return;
		unbind();
		bound = view;
		pane.setInput((solution != null) ? solution.createViewInput(viewId) : null);
		if (view != null && view.getPaneCount() > 0)
			view.getPaneInfo(0).setPane(pane);
	}

	void unbind() {
		if (bound != null && bound.getPaneCount() > 0 && bound.getPaneInfo(0).getPane() == pane)
			bound.getPaneInfo(0).setPane(null);
		bound = null;
	}

	@Override
	public void setFocus() {
		bind();
		pane.getControl().setFocus();
	}

	@Override
	public void dispose() {
		unbind();
		super.dispose();
	}
}
