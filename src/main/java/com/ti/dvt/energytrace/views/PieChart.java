package com.ti.dvt.energytrace.views;

import com.ti.dvt.energytrace.core.Node;
import com.ti.dvt.energytrace.core.StatModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

/**
 * Pie chart of the children of one profile node, each slice sized by the child's measurement
 * value for the data field. Children whose properties hold "PIE_SELECTED" are drawn pulled out
 * of the pie with a thick border.
 */
public class PieChart {
	/** Default slice colors, used when no palette is given. */
	static final RGB[] DEFAULT_COLORS = { new RGB(0, 160, 0), new RGB(0, 128, 255), new RGB(255, 160, 0),
			new RGB(200, 0, 200), new RGB(0, 200, 200), new RGB(220, 50, 50), new RGB(128, 128, 0),
			new RGB(128, 128, 255) };

	Canvas canvas;
	RGB[] colors;
	Node node;
	String nodeName;
	String dataField = StatModel.FIELD_ENERGY;

	/** One slice: a child node, its value and its arc in degrees (counterclockwise from 3 o'clock). */
	public static class Slice {
		public final Node node;
		public final double value;
		public final int startAngle;
		public final int arcAngle;
		public final boolean selected;

		Slice(Node node, double value, int startAngle, int arcAngle, boolean selected) {
			this.node = node;
			this.value = value;
			this.startAngle = startAngle;
			this.arcAngle = arcAngle;
			this.selected = selected;
		}
	}

	/**
	 * @param colors slice colors, or null for the default palette.
	 */
	public PieChart(Canvas canvas, int style, RGB[] colors) {
		this.canvas = canvas;
		this.colors = (colors != null) ? colors : DEFAULT_COLORS;
		canvas.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				draw(e.gc, PieChart.this.canvas.getClientArea());
			}
		});
	}

	public void setInput(StatModel model, Node node) {
		this.node = node;
		this.nodeName = (node != null) ? node.getName() : null;
	}

	public String getNodeName() {
		return nodeName;
	}

	public String getDataField() {
		return dataField;
	}

	public void setDataField(String dataField) {
		this.dataField = dataField;
	}

	/** Repaints the chart from the current input. */
	public void onPaint() {
		if (!canvas.isDisposed())
			canvas.redraw();
	}

	/**
	 * The slices of the input node's children with a positive value; the arcs add up to 360
	 * degrees (the last slice takes the rounding rest).
	 */
	public List<Slice> getSlices() {
		return slices(node, dataField);
	}

	/** The slices of a node's children for a data field (see {@link #getSlices()}). */
	public static List<Slice> slices(Node node, String dataField) {
		List<Slice> slices = new ArrayList<Slice>();
		if (node == null)
			return slices;
		// read each value once: a live model changes while it is drawn
		List<Node> children = new ArrayList<Node>();
		List<Double> values = new ArrayList<Double>();
		double total = 0;
		for (Node child : node.getChildren()) {
			double v = child.getMeasurementValue(dataField);
			if (Double.isNaN(v) || v <= 0)
				continue;
			children.add(child);
			values.add(v);
			total += v;
		}
		double sum = 0;
		int start = 0;
		for (int i = 0; i < children.size(); i++) {
			Node child = children.get(i);
			sum += values.get(i);
			int end = (int) Math.round(sum * 360 / total);
			slices.add(new Slice(child, values.get(i), start, end - start,
					child.getProperties().containsKey("PIE_SELECTED")));
			start = end;
		}
		return slices;
	}

	void draw(GC gc, Rectangle area) {
		List<Slice> slices = getSlices();
		int margin = 10;
		int legendWidth = Math.min(area.width / 2, 200);
		int size = Math.min(area.width - legendWidth, area.height) - 2 * margin;
		if (size <= 0 || slices.isEmpty())
			return;
		Rectangle pieBounds = new Rectangle(area.x + margin, area.y + margin, size, size);
		double total = 0;
		for (Slice s : slices)
			total += s.value;
		int lineHeight = gc.getFontMetrics().getHeight() + 2;
		int i = 0;
		for (Slice s : slices) {
			Color color = new Color(gc.getDevice(), colors[i % colors.length]);
			gc.setBackground(color);
			int x = pieBounds.x;
			int y = pieBounds.y;
			if (s.selected) {
				// pull the slice out along its middle angle
				double mid = Math.toRadians(s.startAngle + s.arcAngle / 2.0);
				x += (int) Math.round(Math.cos(mid) * margin / 2);
				y -= (int) Math.round(Math.sin(mid) * margin / 2);
			}
			gc.fillArc(x, y, size, size, s.startAngle, s.arcAngle);
			gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_DARK_GRAY));
			gc.setLineWidth(s.selected ? 3 : 1);
			gc.drawArc(x, y, size, size, s.startAngle, s.arcAngle);
			// legend
			int ly = area.y + margin + i * lineHeight;
			int lx = pieBounds.x + size + 2 * margin;
			gc.fillRectangle(lx, ly + 2, lineHeight - 4, lineHeight - 4);
			gc.setLineWidth(1);
			String text = String.format("%s %.1f%%", s.node.getName(), s.value * 100 / total);
			gc.drawText(text, lx + lineHeight, ly, true);
			color.dispose();
			i++;
		}
	}
}
