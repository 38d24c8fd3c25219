package com.ti.dvt.energytrace.core;

import static com.ti.dvt.energytrace.ProfileFeed.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.energytrace.ProfileFeed;
import com.ti.dvt.energytrace.core.StatModel.FuncNode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 3: the profile tree (Node, Measurement) as the analyzer fills it and StatModel keeps it. */
public class StatModelTest {
	static final String CYC = StatModel.FIELD_CYCLE, EN = StatModel.FIELD_ENERGY;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ProfileFeed feed;

	@After
	public void close() {
		if (feed != null)
			feed.close();
	}

	/** A capture: main, then the multiply routine with the UART on, then LPM3. */
	StatModel capture(long energyOfMain) {
		if (feed == null)
			feed = new ProfileFeed(true, null);
		else
			feed.analyzer.reset();
		feed.feed(new long[] { 1000, 2000000, 3000, 0, AM | pc(0x4410) | FRAM },
				new long[] { 2000, 2000000, 3000, energyOfMain, AM | pc(0x45A0) | UART },
				new long[] { 3000, 1000000, 3000, energyOfMain + 20, LPM3 },
				new long[] { 4000, 1000000, 3000, energyOfMain + 30, LPM3 });
		return feed.analyzer.getModel();
	}

	/**
	 * A Delta value totals the node's subtree once: the analyzer submits each LEA record to the LEA
	 * node and right after to its level child (a device whose JSTATE has a 2-bit LEA field).
	 */
	@Test
	public void parentAndChildSubmittedTogetherCountOnce() throws Exception {
		File device = tmp.newFile("device.txt");
		Files.writeString(device.toPath(), Files.readString(new File("stubs/data/device.txt").toPath())
				+ "field JSTATE_MODACT_16 PCIF_MODACT_16 16 2 LEA\n");
		feed = new ProfileFeed(true, device.getPath());
		feed.feed(new long[] { 1000, 2000000, 3000, 0, AM | pc(0x4410) | 3L << 16 },
				new long[] { 2000, 2000000, 3000, 60, AM | pc(0x4410) | 1L << 16 },
				new long[] { 4000, 2000000, 3000, 180, AM | pc(0x4410) });
		Node lea = feed.analyzer.getModel().getRoot().findChild("LEA", true);
		assertEquals(3e6, lea.getMeasurementValue(CYC), 0);
		assertEquals(1e6, lea.findChild("LEA_High", false).getMeasurementValue(CYC), 0);
		assertEquals(2e6, lea.findChild("LEA_Low", false).getMeasurementValue(CYC), 0);
		// count and range cover the node's own samples
		assertEquals(2, lea.getMeasurement(CYC).getCount());
		assertEquals(2e6, lea.getMeasurement(CYC).getWatermarks().getHi(), 0);
		// the function's ancestors up to the CPU got each of its samples once
		Node cpu = feed.analyzer.getModel().getRoot().findChild("CPU", false);
		assertEquals(3e6, cpu.getMeasurementValue(CYC), 0);
		assertEquals(18e6, cpu.getMeasurementValue(EN), 1);
	}

	/** StatModel.store then load gives the same tree, with the parents and function sources. */
	@Test
	public void storeThenLoadGivesTheSameTree() throws Exception {
		StatModel model = capture(60);
		String file = new File(tmp.getRoot(), "p.profxml").getPath();
		List<Exception> errors = new ArrayList<Exception>();
		model.store(file, errors::add);
		StatModel loaded = StatModel.load(file, errors::add);
		assertTrue(errors.toString(), errors.isEmpty());
		assertTrue(loaded.isFromFile());
		assertEquals(model.getName(), loaded.getName());
		assertEquals(model.getTargetStopWatch().getElapsedTime(), loaded.getTargetStopWatch().getElapsedTime());
		assertSameTree(model.getRoot(), loaded.getRoot());
		assertEquals("main.c", ((FuncNode) loaded.getRoot().findChild("main", true)).getFileName());
	}

	/** StatModel.load decodes only what store writes: a file that names another method is not run. */
	@Test
	public void loadCallsNothingOutsideTheModel() throws Exception {
		File file = tmp.newFile("other.profxml");
		Files.writeString(file.toPath(), "<java><object class=\"java.lang.System\" method=\"setProperty\">"
				+ "<string>energytrace.test.loaded</string><string>yes</string></object></java>");
		List<Exception> errors = new ArrayList<Exception>();
		assertNull(StatModel.load(file.getPath(), errors::add));
		assertNull(System.getProperty("energytrace.test.loaded"));
		assertEquals(1, errors.size());
	}

	static void assertSameTree(Node a, Node b) {
		assertSame(a.getClass(), b.getClass());
		assertEquals(a.getName(), b.getName());
		assertEquals(a.isVisible(), b.isVisible());
		assertEquals(a.getMeasurements().keySet(), b.getMeasurements().keySet());
		for (Measurement m : a.getMeasurements().values()) {
			Measurement n = b.getMeasurement(m.getName());
			assertEquals(m.getValue(), n.getValue(), 0);
			assertEquals(m.getCount(), n.getCount());
			assertEquals(m.getWatermarks().getHi(), n.getWatermarks().getHi(), 0);
		}
		if (a instanceof FuncNode)
			assertEquals(((FuncNode) a).getStartLineNo(), ((FuncNode) b).getStartLineNo());
		assertEquals(a.getChildren().size(), b.getChildren().size());
		Iterator<Node> it = b.getChildren().iterator();
		for (Node child : a.getChildren()) {
			Node other = it.next();
			assertSame(b, other.getParent());
			assertSameTree(child, other);
		}
	}

	/**
	 * compareTo gives each node the reference's figures as compare values (nodes only one side has
	 * are added to the other, empty) and returns the difference; resetReference clears them (NaN).
	 */
	@Test
	public void compareToFillsReferenceValuesUntilReset() {
		StatModel ref = capture(40);
		ref.getRoot().findChild("main", true).setName("init");
		StatModel live = capture(60);
		StatModel diff = live.compareTo(ref);
		Node main = live.getRoot().findChild("main", true);
		Node init = live.getRoot().findChild("init", true);
		assertNotNull(init);
		assertEquals(20, ((FuncNode) init).getStartLineNo());	// the reference's function keeps its source line
		assertEquals(0, init.getMeasurementValue(EN), 0);
		assertEquals(4e6, init.getMeasurementCompareValue(EN), 1);
		assertEquals(0, main.getMeasurementCompareValue(EN), 0);
		Node cpu = live.getRoot().findChild("CPU", false);
		assertEquals(7e6, cpu.getMeasurementCompareValue(EN), 1);
		assertEquals(2e6, diff.getRoot().findChild("CPU", false).getMeasurementValue(EN), 1);
		Measurement power = live.getRoot().findChild("System", false).getMeasurement(StatModel.FIELD_POWER);
		assertEquals(3, power.getCompareCount());
		assertEquals(3, power.getCompareWatermarks().getLo(), 1e-9);
		assertEquals(ref.getTargetStopWatch().getElapsedTime(), live.getTargetStopWatch().getCompareElapsedTime());

		live.resetReference();
		assertTrue(Double.isNaN(init.getMeasurementCompareValue(EN)));
		assertTrue(Double.isNaN(cpu.getMeasurementCompareValue(CYC)));
		assertEquals(0, power.getCompareCount());
		assertTrue(Double.isNaN(power.getCompareAccTotal()));
		assertEquals(0, live.getTargetStopWatch().getCompareElapsedTime());
		assertFalse(Double.isNaN(cpu.getMeasurementValue(EN)));
	}
}
