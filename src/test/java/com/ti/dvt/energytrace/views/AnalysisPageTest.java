/*
 * Feeds five device-state records through ProfileFeed and checks the slice angles PieChart.slices
 * gives for parts of the resulting profile. It then drives an AnalysisPage's two pies with the
 * model's selection events.
 */
package com.ti.dvt.energytrace.views;

import static com.ti.dvt.energytrace.ProfileFeed.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.energytrace.ProfileFeed;
import com.ti.dvt.energytrace.core.Node;
import com.ti.dvt.energytrace.core.StatModel;
import com.ti.dvt.energytrace.views.PieChart.Slice;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class AnalysisPageTest {

	/**
	 * Writes each slice as name start+arc, with * after a selected one; trim drops the trailing
	 * space.
	 */
	static String describe(List<Slice> slices) {
		StringBuilder sb = new StringBuilder();
		for (Slice s : slices)
			sb.append(s.node.getName()).append(' ').append(s.startAngle).append('+').append(s.arcAngle)
					.append(s.selected ? "* " : " ");
		return sb.toString().trim();
	}

	/**
	 * Job 18: the pies slice a node's children by their share of the data field (children without
	 * a value left out, the last slice taking the rounding rest); selecting a CPU state drills the
	 * second pie into it and marks its slice, selecting nothing clears the marks.
	 */
	@Test
	public void piesSliceTheProfileAndDrillDownOnSelection() {
		ProfileFeed feed = new ProfileFeed(true, null);
		Shell shell = new Shell(Display.getDefault());
		try {
			// Each record's fifth word is the CPU state: AM with a program counter from pc, or
			// LPM3.
			feed.feed(new long[] { 1000, 2000000, 3000, 0, AM | pc(0x4410) },
					new long[] { 1500, 2000000, 3000, 30, AM | pc(0x45A0) },
					new long[] { 3500, 1000000, 3000, 150, LPM3 },
					new long[] { 4500, 2000000, 3000, 160, AM | pc(0x4580) },
					new long[] { 5500, 2000000, 3000, 220, AM | pc(0x4580) });
			StatModel model = feed.analyzer.getModel();
			Node root = model.getRoot();
			// Each start is the previous start plus its arc (0, 51, 257), and the arcs sum to 360,
			// as 141+109+110 do for the clocks.
			assertEquals("main 0+51 _RTS_ 51+206 TIMER0 257+103",
					describe(PieChart.slices(root.findChild("AM", true), StatModel.FIELD_ENERGY)));
			assertEquals("ACLK 0+141 MCLK 141+109 SMCLK 250+110",
					describe(PieChart.slices(root.findChild("CLK", false), StatModel.FIELD_CYCLE)));
			assertTrue(PieChart.slices(root.findChild("PERIF", false), StatModel.FIELD_ENERGY).isEmpty());

			// The page is created on the shell before setInput points the first pie at the CPU
			// node, whose children AM and LPM it slices.
			AnalysisPage page = new AnalysisPage();
			page.create(shell, SWT.HORIZONTAL);
			page.setInput(model, root.findChild("CPU", false));
			model.fireSelectionEvent(this, root.findChild("AM", true));
			// 344+16 covers the circle; pie2 now holds AM's three function slices.
			assertEquals("AM 0+344* LPM 344+16", describe(page.pie1.getSlices()));
			assertEquals("AM", page.pie2.getNodeName());
			assertEquals(3, page.pie2.getSlices().size());
			model.fireSelectionEvent(this, root.findChild("LPM", true));
			assertEquals("AM 0+344 LPM 344+16*", describe(page.pie1.getSlices()));
			// LPM has one child here, so its single slice takes the whole 360.
			assertEquals("LPM3 0+360", describe(page.pie2.getSlices()));
			// main is not a CPU state; selecting it marks the node itself through its PIE_SELECTED
			// property.
			model.fireSelectionEvent(this, root.findChild("main", true));
			assertTrue(root.findChild("main", true).getProperties().containsKey("PIE_SELECTED"));
			model.fireSelectionEvent(this, (Node) null);
			assertEquals("AM 0+344 LPM 344+16", describe(page.pie1.getSlices()));
			assertFalse(root.findChild("main", true).getProperties().containsKey("PIE_SELECTED"));
		} finally {
			// The shell and the feed are released even when an assertion fails.
			shell.dispose();
			feed.close();
		}
	}
}
