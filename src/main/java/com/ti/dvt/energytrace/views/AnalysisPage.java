/*
 * Shows two pie charts over a StatModel node tree: the first is given a start node, the second a
 * child of it carrying the PIE_SELECTED property, each with a text header above it. create must
 * run before setInput, repaint or setDataField, because those use the charts and headers that
 * create builds. setInput subscribes a listener to the model's node selections. The listener moves
 * the PIE_SELECTED mark among siblings, points the second chart at a newly picked level-2 node,
 * and repaints both charts and their headers.
 */
package com.ti.dvt.energytrace.views;

import com.ti.dvt.energytrace.core.Node;
import com.ti.dvt.energytrace.core.StatModel;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class AnalysisPage {
	Composite parent;
	MyControl control;
	StatModel model;
	Node startNode;
	int defaultMargin = 10;
	PieChart pie1;
	PieChart pie2;

	public void setInput(StatModel model, Node startNode) {
		// Detaches the listener from the previous model, so a replaced model no longer drives this
		// page.
		if (this.model != null)
			this.model
					.removeNodeSelectionListener(myNodeSelectionListener);
		this.model = model;
		// A null start node falls back to the model's root.
		if (startNode == null && model != null)
			startNode = model.getRoot();
		this.startNode = startNode;
		if (model != null) {
			Node root = model.getRoot();
			if (root != null) {
				pie1.setInput(model, startNode);
				Collection<Node> nodes = startNode.getChildren();
				// The second chart takes the first child holding the PIE_SELECTED key; if no child
				// has it, pie2 keeps its earlier input.
				for (Node node: nodes) {
					if (node.getProperties().containsKey("PIE_SELECTED")) {
						pie2.setInput(model, node);
						break;
					}
				}
			}
			model.addNodeSelectionListener(myNodeSelectionListener);
		}
		this.repaint();
	}

	MyNodeSelectionListener myNodeSelectionListener = new MyNodeSelectionListener();

	class MyNodeSelectionListener implements StatModel.NodeSelectionListener {
		@Override
		public void nodeSelected(StatModel.NodeSelectionEvent event) {
			Node node = event.node;
			if (node == null) { // nothing selected: clear all selections below the pie1 node
				clearNodeSelected(model.findNode(model.getRoot(),
							pie1.nodeName, true), true);
				repaint();
				return;
			}
			// A level-2 node becomes the only marked node among its siblings and the second
			// chart's input; a level-3 node only moves the mark, and other levels are ignored.
			if (node.getLevel() == 2) {
				clearNodeSelected(node.getParent(), false);
				node.getProperties().put("PIE_SELECTED", true);
				pie2.setInput(model, node);
				repaint();
			}
			else if (node.getLevel() == 3) {
				clearNodeSelected(node.getParent(), false);
				node.getProperties().put("PIE_SELECTED", true);
				repaint();
			}
		}
		
		/**
		 * Removes the PIE_SELECTED mark from each child of pnode but not from pnode itself; with
		 * recursive set, it clears the whole subtree.
		 */
		void clearNodeSelected(Node pnode, boolean recursive) {
			Collection<Node> nodes = pnode.getChildren();
			for (Node node: nodes) {
				node.getProperties().remove("PIE_SELECTED");
				if (recursive)
					clearNodeSelected(node, recursive);
			}
		}

	}

	class MyControl extends Composite {
		public MyControl(Composite parent, int style) {
			super(parent, style);
		}
	}

	Text header1;
	Text header2;

	public Control create(Composite parent, int orientation) {
		this.parent = parent;
		control = new MyControl(parent, SWT.NONE);
		control.setBackground(parent.getBackground());
		control.setBackgroundMode(parent.getBackgroundMode());
		// The two bordered panels split the page equally along the given orientation, inside a
		// 10-pixel margin.
		FillLayout layout = new FillLayout (orientation);
		layout.marginWidth = defaultMargin;
		layout.marginHeight = defaultMargin;
		control.setLayout(layout);
		
		Composite composite1 = new Composite(control, SWT.BORDER);
		composite1.setLayout(new FormLayout());
		header1 = new Text(composite1, SWT.NONE);
		FormData data = new FormData();
		// header1 is stretched to the panel width, while header2 is attached only on its left and
		// keeps its own width.
		data.right = new FormAttachment(100,-2);
		data.left = new FormAttachment(0,2);
		header1.setBackground(composite1.getBackground());
		header1.setLayoutData(data);
		Canvas diagram1 = new Canvas(composite1,  SWT.BORDER);
		data = new FormData();
		// The canvas fills the rest of the panel below its header, inset 4 pixels.
		data.top = new FormAttachment(header1, 4, SWT.BOTTOM);
		data.left = new FormAttachment(0,4);
		data.right = new FormAttachment(100,-4);
		data.bottom = new FormAttachment(100,-4);
		diagram1.setLayoutData(data);

		Composite composite2 = new Composite(control, SWT.BORDER);
		composite2.setLayout(new FormLayout());
		header2 = new Text(composite2, SWT.NONE);
		data = new FormData();
		data.left = new FormAttachment(0,2);
		header2.setBackground(composite2.getBackground());
		header2.setLayoutData(data);
		Canvas diagram2 = new Canvas(composite2,  SWT.BORDER);
		data = new FormData();
		data.top = new FormAttachment(header2, 4 , SWT.BOTTOM);
		data.left = new FormAttachment(0,4);
		data.right = new FormAttachment(100,-4);
		data.bottom = new FormAttachment(100,-4);
		diagram2.setLayoutData(data);
		
		pie1 = new PieChart(diagram1, SWT.NONE, null);
		pie2 = new PieChart(diagram2, SWT.NONE, null);
		return control;
	}

	public void repaint() {
		pie1.onPaint();
		pie2.onPaint();
		updateHeaders();
	}

	void updateHeaders() {
		String dataField = pie1.getDataField();
		// A header changes only when its chart has a node name, so otherwise the old text stays;
		// header1 shows the name, then " - ", then the data field.
		if (pie1.getNodeName() != null) {
			header1.setText(pie1.getNodeName() + " - " + dataField);
		}
		if (pie2.getNodeName() != null) {
			header2.setText(pie2.getNodeName());
		}	
	}

	public void setDataField(String dataField) {
		// Compares references: only the same String instance returns early, so an equal but
		// distinct string still resets both charts and repaints.
		if (pie1.getDataField() == dataField)
			return;
		pie1.setDataField(dataField);
		pie2.setDataField(dataField);
		repaint();
	}
}
