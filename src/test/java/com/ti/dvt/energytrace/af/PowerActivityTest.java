package com.ti.dvt.energytrace.af;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ti.dvt.energytrace.Activator;
import com.ti.dvt.energytrace.TestSetup;
import com.ti.dvt.energytrace.af.PowerActivity.ActivityState;
import com.ti.dvt.energytrace.core.Node;
import com.ti.dvt.energytrace.core.StatModel;
import com.ti.dvt.energytrace.dp.MSPPowerAnalyzer;
import com.ti.dvt.energytrace.uia.Transport;
import com.ti.dvt.energytrace.views.Dashboard;

/**
 * The capture through PowerActivity as the Dashboard drives it (stand-alone: hidden debug session
 * on the XDS110 .ccxml, the probe replaying a samples file).
 */
public class PowerActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	PowerActivity pa;
	List<ActivityState> states = new ArrayList<ActivityState>();

	@BeforeClass
	public static void settings() throws Exception {
		TestSetup.init();
		// 1 ms apart, 1 and 3 mW at 1 V; the energy counter adds 5 uJ a sample (50 x 0.1 uJ)
		TestSetup.samples("1000 1000000 1000 0", "2000 3000000 1000 50");
	}

	@AfterClass
	public static void restore() {
		TestSetup.init();
	}

	@Before
	public void turnOn() {
		pa = new PowerActivity();
		pa.addStateChangeListener((n, o) -> states.add(n));
		pa.launchHiddenDS(TestSetup.CCXML);
		pa.onTurnOn();
	}

	@After
	public void turnOff() {
		pa.onTurnOff();
		pa.terminateHiddenDS();
	}

	StatModel capture(long ms) throws InterruptedException {
		pa.onRun();
		Thread.sleep(ms);
		pa.onStop();
		return pa.getStatModelManager().getCurrentModel();
	}

	static double value(Node node, String field) {
		return node.getMeasurementValue(field);
	}

	/** Job 5: Power on, Run, Stop, Run again; the probe's samples make the live profile. */
	@Test
	public void captureMakesTheLiveProfile() throws Exception {
		StatModel first = capture(300);
		StatModel model = capture(500);	// a new capture: a new profile
		assertTrue(model != first);
		assertEquals(List.of(ActivityState.Standby, ActivityState.Running, ActivityState.Stopped,
				ActivityState.Running, ActivityState.Stopped), states);

		Node system = model.findNode(model.getRoot(), "System", false);
		double time = value(model.getRoot(), StatModel.FIELD_CYCLE);	// ns
		assertTrue("captured time " + time, time > 0.25e9 && time < 1e9);
		// energy (pJ) from the probe's counter: 5 uJ a ms
		assertEquals(5 * time, value(model.getRoot(), StatModel.FIELD_ENERGY), 1e-6 * time);
		assertEquals(1.0, system.getMeasurement(StatModel.FIELD_POWER).getWatermarks().getLo(), 1e-9);	// mW
		assertEquals(3.0, system.getMeasurement(StatModel.FIELD_POWER).getWatermarks().getHi(), 1e-9);
		assertEquals(1e6, system.getMeasurement(StatModel.FIELD_CURRENT).getWatermarks().getLo(), 0);	// nA
		assertEquals(3e6, system.getMeasurement(StatModel.FIELD_CURRENT).getWatermarks().getHi(), 0);
		assertEquals(1000, value(system, StatModel.FIELD_VOLTAGE), 0);	// mV
		assertTrue(model.isEnergyOnlyMode());
	}

	/** Job 6: the measurement duration ends the capture after that span of target time. */
	@Test
	public void captureEndsAfterItsPeriod() throws Exception {
		pa.setCapPeriod(1000);
		pa.onRun();
		assertTrue(TestSetup.await(() -> pa.getState() == ActivityState.Stopped, 3000));
		StatModel model = pa.getStatModelManager().getCurrentModel();
		assertEquals(1e9, value(model.getRoot(), StatModel.FIELD_CYCLE), 2e6);
	}

	/** Job 5: Pause reaches the reader mid-block and its period then ends it; Resume gets a new reader. */
	@Test
	public void resumeAfterThePausedReaderEnded() throws Exception {
		pa.setCapPeriod(60000);
		int[] events = {0};
		pa.getPpSol().dpUiaSource.getEngine().getUiaSession().addEventListener((e, r) -> {
			if (++events[0] == 3) {	// a block, on the reader's thread
				pa.onPause();
				Transport.getEngConfig().setHardCapturePeriod(1);
			}
		});
		pa.onRun();
		assertTrue(TestSetup.await(() -> pa.getState() == ActivityState.Paused, 3000));
		Thread.sleep(300);
		int paused = events[0];
		pa.onResume();
		assertTrue(TestSetup.await(() -> events[0] > paused, 3000));
	}

	/** Job 11: the filter replays the captured data; the power graph gets the moving average. */
	@Test
	public void filterReplaysTheCapture() throws Exception {
		StatModel live = capture(300);
		double energy = value(live.getRoot(), StatModel.FIELD_ENERGY);

		pa.onApplyFilter("Simple Moving Average");
		StatModel filtered = pa.getStatModelManager().getCurrentModel();
		assertTrue(filtered != live);
		assertEquals(live.getName(), filtered.getName());
		assertEquals(energy, value(filtered.getRoot(), StatModel.FIELD_ENERGY), 1e-6 * energy);
		double[] avg = TestSetup.column(pa.getPpSol().getLogBuffer(true), "PowerV");
		// 10 samples of 1 and 3 mW average 2 mW
		assertEquals(2.0, avg[avg.length - 1], 1e-9);

		pa.onApplyFilter(null);
		avg = TestSetup.column(pa.getPpSol().getLogBuffer(true), "PowerV");
		assertTrue(Double.isNaN(avg[avg.length - 1]));
	}

	static double energy(StatModel model) {
		return value(model.getRoot(), StatModel.FIELD_ENERGY);
	}

	/** Job 12 (and 21): the profile saved as *.profxml with its raw data beside it, CSV export. */
	@Test
	public void saveKeepsProfileRawDataAndCsv() throws Exception {
		StatModel live = capture(300);
		String file = tmp.getRoot() + File.separator + "run.profxml";
		pa.saveRefDataset(live, file);
		assertTrue(new File(tmp.getRoot(), "run_raw").isDirectory());
		assertEquals(energy(live), energy(pa.loadModel(file)), 0);

		String csv = tmp.getRoot() + File.separator + "run.csv";
		pa.exportRawDataToCSV(csv);
		List<String> lines = Files.readAllLines(new File(csv).toPath());
		assertEquals(pa.getPpSol().getLogBuffer(true).count() + 1, lines.size());
		String[] a = lines.get(lines.size() - 2).split(","), b = lines.get(lines.size() - 1).split(",");
		// time (ns), current (nA), voltage (mV), power (mW), energy (uJ): 1 ms and 5 uJ a sample
		assertEquals(1e6, Double.parseDouble(b[0]) - Double.parseDouble(a[0]), 0);
		assertEquals(Double.parseDouble(b[1]) / 1e6, Double.parseDouble(b[3]), 1e-9);
		assertEquals("1000", b[2]);
		assertEquals(5, Double.parseDouble(b[4]) - Double.parseDouble(a[4]), 1e-6);
	}

	/** Job 13: a saved profile opened as reference gives reference and delta values; removing it clears them. */
	@Test
	public void referenceAndDelta() throws Exception {
		StatModel ref = capture(300);
		String file = tmp.getRoot() + File.separator + "ref.profxml";
		pa.saveRefDataset(ref, file);
		capture(500);

		StatModel b = pa.loadRefDataset(file);
		assertEquals(b.getName(), pa.getSelectB());
		StatModel model = pa.getStatModelManager().getCurrentModel();
		StatModel delta = pa.diffSessions(model.getName(), pa.getSelectB());
		assertEquals(energy(ref), model.getRoot().getMeasurement(StatModel.FIELD_ENERGY).getCompareValue(), 0);
		assertEquals(energy(model) - energy(ref), energy(delta), 1e-6 * energy(model));
		// the reference's raw data replayed beside the capture: its energy line (uJ), 5 uJ a sample
		double[] refLine = TestSetup.column(pa.getPpSol().getLogBuffer(true), "EnergyRef");
		assertEquals(5, refLine[11] - refLine[10], 1e-6);

		pa.resetRefDataset();
		assertTrue(Double.isNaN(model.getRoot().getMeasurement(StatModel.FIELD_ENERGY).getCompareValue()));
	}

	/** Job 13: a reference whose probe energy counter wraps past 32 bits keeps its energy line. */
	@Test
	public void referenceEnergyCarriesOverTheCounterWrap() throws Exception {
		String samples = System.getProperty("energytrace.stub.samples");
		TestSetup.samples("1000 1000000 1000 4294967000", "2000 3000000 1000 4294967050");
		String file = tmp.getRoot() + File.separator + "wrap.profxml";
		try {
			pa.saveRefDataset(capture(300), file);
		} finally {
			System.setProperty("energytrace.stub.samples", samples);
		}
		capture(300);
		pa.loadRefDataset(file);
		double[] refLine = TestSetup.column(pa.getPpSol().getLogBuffer(true), "EnergyRef");
		assertEquals(5, refLine[21] - refLine[20], 1e-6);
	}

	/** Jobs 14 and 21: two saved profiles compared; the first one's raw data replayed as the local data. */
	@Test
	public void compareTwoSavedProfiles() throws Exception {
		String a = tmp.getRoot() + File.separator + "a.profxml", b = tmp.getRoot() + File.separator + "b.profxml";
		pa.saveRefDataset(capture(300), a);
		pa.saveRefDataset(capture(500), b);

		StatModel m1 = pa.loadModel(a), m2 = pa.loadModel(b);
		pa.getStatModelManager().setCurrentModel(m1);
		pa.loadLocalDataset(m1);
		assertEquals(energy(m1), energy(pa.getPpSol().getStatModel()), 1e-9 * energy(m1));
		pa.loadRefDataset(m2);
		StatModel delta = pa.diffSessions(m1.getName(), m2.getName());
		assertEquals(energy(m1) - energy(m2), energy(delta), 1e-6 * energy(m2));
		assertEquals(energy(m2), m1.getRoot().getMeasurement(StatModel.FIELD_ENERGY).getCompareValue(), 0);

		// the Dashboard reports a file that holds no profile instead of comparing it
		File other = tmp.newFile("other.profxml");
		Files.writeString(other.toPath(), "<java><string>not a profile</string></java>");
		Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		((Dashboard) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(Dashboard.class)).compareTwoSessionFiles(other.getPath(), a);
	}

	/**
	 * Job 10: EnergyTrace++ only where the device has a state register; there the profile gets
	 * the active-mode functions (exported most energy first) and the low-power modes.
	 */
	@Test
	public void modeSwitchFollowsTheDevice() throws Exception {
		assertEquals(Transport.ETMode.ET_PROFILING_ANALOG_DSTATE, Transport.testConnection(null));
		assertTrue(MSPPowerAnalyzer.isEnergyTraceModeCapable());
		String samples = System.getProperty("energytrace.stub.samples");
		System.setProperty("energytrace.stub.samples", TestSetup.SAMPLES);
		Activator.getDefault().getConfig().setModeAnalog(false);	// as the mode switch: power off and on
		try {
			pa.onTurnOff();
			pa.onTurnOn();
			StatModel model = capture(400);
			assertFalse(model.isEnergyOnlyMode());
			Node am = model.findNode(model.getRoot(), "AM", true);
			assertTrue(am.findChild("main", true) instanceof StatModel.FuncNode);
			assertTrue(model.findNode(model.getRoot(), "LPM", true).getChildren().size() > 0);
			String cst = tmp.getRoot() + File.separator + "run.cstcmd";
			pa.exportFunctionProfileToCSTCMD(model, cst, 2);
			List<String> lines = Files.readAllLines(new File(cst).toPath());
			assertEquals(4, lines.size());
			double e1 = Double.parseDouble(lines.get(2).split(",")[2]), e2 = Double.parseDouble(lines.get(3).split(",")[2]);
			assertTrue(e1 >= e2 && e2 > 0);
			Node top = am.findChild(lines.get(2).split(",")[0], true);
			assertEquals(value(top, StatModel.FIELD_ENERGY) / 1e6, e1, 1e-9 * e1);	// pJ -> uJ
		} finally {
			System.setProperty("energytrace.stub.samples", samples);
			Activator.getDefault().getConfig().setModeAnalog(true);
		}
		// a device without the state register
		System.setProperty("energytrace.stub.device", tmp.getRoot() + File.separator + "none.txt");
		try {
			pa.launchHiddenDS(TestSetup.CCXML);
			assertEquals(Transport.ETMode.ET_PROFILING_ANALOG, Transport.testConnection(null));
			assertFalse(MSPPowerAnalyzer.isEnergyTraceModeCapable());
		} finally {
			System.setProperty("energytrace.stub.device", TestSetup.ROOT + "/stubs/data/device.txt");
		}
	}
}
