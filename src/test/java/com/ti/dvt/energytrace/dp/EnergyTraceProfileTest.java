package com.ti.dvt.energytrace.dp;

import static com.ti.dvt.energytrace.ProfileFeed.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ti.dvt.energytrace.ProfileFeed;
import com.ti.dvt.energytrace.core.Measurement;
import com.ti.dvt.energytrace.core.Node;
import com.ti.dvt.energytrace.core.StatModel;
import com.ti.dvt.energytrace.core.StatModel.FuncNode;

import org.junit.After;
import org.junit.Test;

public class EnergyTraceProfileTest {
	ProfileFeed feed = new ProfileFeed(true, null);

	@After
	public void close() {
		feed.close();
	}

	static double value(Node root, String node, String field) {
		return root.findChild(node, true).getMeasurementValue(field);
	}

	/**
	 * Job 9: device-state records become the CPU tree (active-mode functions with runtime and
	 * energy and their shares of the CPU, low-power modes), peripherals and clocks, and the System
	 * row's totals and ranges.
	 */
	@Test
	public void deviceStateRecordsBuildTheProfile() {
		feed.feed(new long[] { 1000, 2000000, 3000, 0, AM | pc(0x4410) | FRAM },
				new long[] { 1500, 2000000, 3000, 30, AM | pc(0x45A0) | FRAM | UART },
				new long[] { 3500, 1000000, 3000, 150, LPM3 | UART },
				new long[] { 4500, 2000000, 3000, 160, AM | pc(0x4580) | FRAM },
				new long[] { 5500, 2000000, 3000, 220, AM | pc(0x4580) | FRAM });
		String cyc = StatModel.FIELD_CYCLE, en = StatModel.FIELD_ENERGY;
		Node root = feed.analyzer.getModel().getRoot();
		Node cpu = root.findChild("CPU", false);
		// runtime in ns, energy in pJ; each record lasts until the next one
		assertEquals(4.5e6, cpu.getMeasurementValue(cyc), 0);
		assertEquals(22e6, cpu.getMeasurementValue(en), 1);
		assertEquals(3.5e6, value(root, "AM", cyc), 0);
		assertEquals(0.5e6, value(root, "main", cyc), 0);
		assertEquals(3e6, value(root, "main", en), 1);
		// run-time library functions are grouped by library and name prefix
		Node mpyi = root.findChild("__mspabi_mpyi", true);
		assertEquals("__mspabi", mpyi.getParent().getName());
		assertSame(root.findChild("AM", true), mpyi.getParent().getParent().getParent());
		assertEquals(12e6, value(root, "_RTS_", en), 1);
		assertEquals(1e6, value(root, "TIMER0_A0_ISR", cyc), 0);
		assertEquals(1e6, value(root, "LPM", en), 1);
		assertEquals(1e6, root.findChild("LPM", true).findChild("LPM3", false).getMeasurementValue(cyc), 0);
		// the percent columns divide by the CPU node
		assertEquals(100 * 0.5 / 4.5, root.findChild("main", true).getMeasurementValuePercentage(cyc, cpu), 1e-9);
		assertEquals(100 * 12 / 22.0, mpyi.getMeasurementValuePercentage(en, cpu), 1e-6);
		// source of the function from the program's symbols
		FuncNode main = (FuncNode) root.findChild("main", true);
		assertEquals("main.c", main.getFileName());
		assertEquals(20, main.getStartLineNo());
		// peripherals and clocks: time active
		assertEquals(3.5e6, value(root, "FRAM", cyc), 0);
		assertEquals(3e6, value(root, "UART", cyc), 0);
		assertEquals(0, value(root, "ADC", cyc), 0);
		assertEquals(4.5e6, value(root, "ACLK", cyc), 0);
		assertEquals(3.5e6, value(root, "MCLK", cyc), 0);
		// System: energy total and power (mW) mean
		Node system = root.findChild("System", false);
		assertEquals(22e6, system.getMeasurementValue(en), 1);
		Measurement power = system.getMeasurement(StatModel.FIELD_POWER);
		assertEquals(4, power.getCount());
		assertEquals(21, power.getAccTotal(), 1e-9);
	}

	/** Job 9: the device-state register encodes every group's fields back into one word. */
	@Test
	public void deviceStateEncodesAllGroups() {
		long word = AM | pc(0x45A0) | UART;
		feed.analyzer.dsr.setValue(word);
		feed.analyzer.dsr.encode();
		assertEquals(word, feed.analyzer.dsr.getValue());
	}
}
