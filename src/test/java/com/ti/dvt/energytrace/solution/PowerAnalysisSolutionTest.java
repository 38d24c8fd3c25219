package com.ti.dvt.energytrace.solution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ti.dvt.energytrace.TestSetup;
import com.ti.dvt.energytrace.af.PowerActivity;
import com.ti.dvt.energytrace.core.Node;
import com.ti.dvt.energytrace.core.RuntimeParameter;
import com.ti.dvt.energytrace.core.StatModel;
import com.ti.dvt.energytrace.dp.MSPPowerAnalyzer;
import com.ti.dvt.energytrace.views.DSManager;

/**
 * The data path as PowerAnalysisSolution.load joins it, turned on and run by PowerActivity: the
 * probe's records at the transport's stream, the UIA session and logger decoder, the analyzer, the
 * profile.
 */
public class PowerAnalysisSolutionTest {

	static DSManager.DSApp ds = new DSManager.DSApp();
	static String cpu;	// the debug session's CPU: the endpoint whose stream the transport opens
	PowerActivity pa = PowerActivity.getDefault();
	PowerAnalysisSolution sol = pa.getPpSol();

	@BeforeClass
	public static void settings() throws Exception {
		TestSetup.init();
		TestSetup.rp().setMode(RuntimeParameter.EnumMode.Analog_PC_PERIF);
		// a 4 ms loop at 1 V: 2 ms in main (PC 0x4410) at 1 mA, 2 ms in adcSample (0x44E0) at 3 mA; the energy counter agrees
		TestSetup.samples("1000 1000000 1000 0 03C0441000000001", "2000 1000000 1000 10 03C0441000000001",
				"3000 3000000 1000 20 03C044E000000001", "4000 3000000 1000 50 03C044E000000001");
		ds.launch(TestSetup.CCXML, null, null, null);
		DSManager.DSAppConfig cfg = new DSManager.DSAppConfig(TestSetup.CCXML);
		cfg.set(ds);
		cpu = cfg.getCore();
	}

	@AfterClass
	public static void end() {
		ds.terminate();
		TestSetup.init();
	}

	@Before
	public void load() {
		pa.onCpuChange("board/" + cpu);
		pa.onTurnOn();
	}

	@After
	public void close() {
		pa.onTurnOff();
	}

	StatModel capture(long ms) throws InterruptedException {
		pa.onRun();
		Thread.sleep(ms);
		pa.onStop();
		return sol.getStatModel();
	}

	static double value(Node node, String field) {
		return node.getMeasurementValue(field);
	}

	/** Issue 5 / jobs 5, 9: energy, power and per-function values from the probe's records. */
	@Test
	public void recordsBecomeTheProfile() throws Exception {
		pa.setCapPeriod(100);	// ms
		StatModel model = capture(400);
		Node system = model.findNode(model.getRoot(), "System", false);
		Node main = model.findNode(model.getRoot(), "main", true);
		Node adc = model.findNode(model.getRoot(), "adcSample", true);
		double t = value(system, StatModel.FIELD_CYCLE);
		assertEquals(100e6, t, 2e6);	// ns: the capture period (100 ms) bounds the profile
		// pJ = mW x ns
		assertEquals(value(main, StatModel.FIELD_CYCLE), value(main, StatModel.FIELD_ENERGY), 1e-6 * t);
		assertEquals(3 * value(adc, StatModel.FIELD_CYCLE), value(adc, StatModel.FIELD_ENERGY), 1e-6 * t);
		assertEquals(t / 2, value(main, StatModel.FIELD_CYCLE), 2e6);
		assertEquals(value(main, StatModel.FIELD_ENERGY) + value(adc, StatModel.FIELD_ENERGY),
				value(system, StatModel.FIELD_ENERGY), 1e-6 * t);
		assertEquals(2.0, system.getMeasurement(StatModel.FIELD_POWER).getAccTotal()
				/ system.getMeasurement(StatModel.FIELD_POWER).getCount(), 0.05);
		assertEquals("adc.c", ((StatModel.FuncNode) adc).getFileName());
	}

	/** Job 7: a custom trigger's start and stop expressions bound the profile. */
	@Test
	public void triggerStartsAndStopsTheCapture() throws Exception {
		MSPPowerAnalyzer.TriggerProcessor trigger = sol.dpPowerAnalyzer.getTriggerProcessor();
		trigger.setStartExpression("Time >= 20000000");	// ns
		trigger.setStopExpression("Time >= 60000000");
		StatModel model = capture(300);
		assertEquals(MSPPowerAnalyzer.Trigger.Stopped, trigger.getState());
		StatModel.StopWatch watch = model.getTargetStopWatch();
		assertEquals(20e6, watch.getStart(), 0);
		assertTrue(watch.isTriggeredStop());
		Node system = model.findNode(model.getRoot(), "System", false);
		// 20 to 60 ms, and the four records that the analyzer still takes after the stop
		assertEquals(44e6, value(system, StatModel.FIELD_CYCLE), 0);
	}

	/** Jobs 4, 5: with a debugger the probe stream stays open between runs; closing the session closes it. */
	@Test
	public void closedSessionClosesTheKeptStream() throws Exception {
		TestSetup.rp().setNoDebugger(false);
		try {
			long before = watchdogs();
			capture(200);
			assertEquals(before + 1, watchdogs());
			assertTrue(sol.load(cpu));
			assertTrue(TestSetup.await(() -> watchdogs() == before, 2000));
		} finally {
			TestSetup.rp().setNoDebugger(true);
		}
	}

	static long watchdogs() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("EnergyTrace Transport watchdog")).count();
	}

	/** PowerAnalysisSolution.load: the UIA endpoint ("CPU_0") takes the CPU's name unless it ends with the endpoint's. */
	@Test
	public void endpointFollowsTheCpu() {
		assertEquals(cpu, endpoint());
		assertTrue(sol.load("cpu_0"));
		assertEquals("CPU_0", endpoint());
		assertTrue(sol.load("MainCPU_0"));
		assertEquals("CPU_0", endpoint());
		assertTrue(sol.load("board/CPU_1"));
		assertEquals("CPU_1", endpoint());
	}

	/** Job 16: a time picked while the Logs table is not shown does nothing. */
	@Test
	public void timePickedWithoutTheLogsTable() {
		sol.onTimeSelection(1e6);
	}

	String endpoint() {
		return sol.dpUiaSource.getEngine().getUiaSession().getEndpoints().firstKey();
	}
}
