package com.ti.dvt.energytrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.energytrace.actions.DashboardAction;
import com.ti.dvt.energytrace.af.PowerActivity;
import com.ti.dvt.energytrace.af.PowerActivity.ActivityState;
import com.ti.dvt.energytrace.core.RuntimeParameter;
import com.ti.dvt.energytrace.core.RuntimeParameter.EnumMode;
import com.ti.dvt.energytrace.core.RuntimeParameter.EnumTargetConnection;
import com.ti.dvt.energytrace.solution.PowerAnalysisSolution;
import com.ti.dvt.energytrace.views.DSManager;
import com.ti.dvt.energytrace.views.Dashboard;
import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plug-in's IDE side (jobs 2, 3, 4, 19): IDEHandler and DebugSessionHandler hearing the
 * stand-in debugger's session. A plain JVM has no workbench, so the handler under test leaves out
 * only the perspective and disk-space registrations of initialize(), and job 19 takes a Dashboard
 * allocated without its (workbench) constructor as the open one.
 */
public class IDEHandlerTest {
	static final String ROOT = new File("").getAbsolutePath() + File.separator;
	static final String CFG = ROOT + "stubs/dvt/AnalysisLibrary/DataProviders/EnergyTrace/";
	static final String MISSING = ROOT + "stubs/data/missing";

	final IDE session = IDEAdapterManager.getCurrentIDE();
	final RuntimeParameter rp = Activator.getDefault().getRuntimeParameter();
	final PowerActivity activity = PowerActivity.getDefault();
	Properties saved;
	IDEHandler handler;

	@BeforeClass
	public static void settings() {
		System.setProperty("energytrace.stub.dvt", ROOT + "stubs/dvt/");
		System.setProperty("energytrace.stub.program", ROOT + "stubs/data/program.sym");
		System.setProperty("energytrace.stub.ccxml", CFG + "EnergyTrace_XDS110.ccxml");
	}

	@Before
	public void setUp() {
		System.setProperty("energytrace.stub.samples", ROOT + "stubs/data/samples.txt");
		System.setProperty("energytrace.stub.device", ROOT + "stubs/data/device.txt");
		System.clearProperty("energytrace.stub.probe");		// the XDS110 is attached
		activity.onTurnOff();
		activity.terminateHiddenDS();
		saved = (Properties) rp.getRuntimeProperties().clone();
		rp.setNoDebugger(false);
		rp.setRuntimeProperty(RuntimeParameter.P_AutoStart, false);
		rp.setMode(EnumMode.Analog);
		handler = new IDEHandler() {
			@Override
			public void initialize() {
				ide = IDEAdapterManager.getCurrentIDE();
				ide.addEventListener(this);
			}
		};
	}

	@After
	public void tearDown() throws Exception {
		dashboards().clear();
		activity.onTurnOff();
		session.terminate();
		session.removeEventListener(handler);
		activity.terminateHiddenDS();
		if (DashboardAction.getInstance() != null)
			DashboardAction.getInstance().dispose();
		rp.clearRuntimeProperties();
		rp.getRuntimeProperties().putAll(saved);
	}

	/** Jobs 4 and 2: a connected CPU's probe test decides the mode and the action's "No supported device". */
	@Test
	public void cpuConnectTestsTheProbeAndSetsTheMenuState() {
		DashboardAction dashboardAction = new DashboardAction();
		Action action = new Action("EnergyTrace") {
		};
		dashboardAction.getActions().put("energytrace", action);
		handler.dashboardAction = dashboardAction;
		handler.updateMenuItem();
		assertTrue("MSP430 installed, no CPU yet", action.isEnabled());

		session.startSession();		// IDE 6 CPU added, CPU 5 connected, IDE 0 started
		assertEquals(1, handler.numSupportedCores());
		assertFalse(handler.isDigitalModeOnly());
		assertTrue(action.isEnabled());
		session.terminate();
		assertTrue(handler.cpuHandlers.isEmpty());

		// the probe sends nothing: a supported CPU that is not capable
		System.setProperty("energytrace.stub.samples", MISSING);
		session.startSession();
		assertEquals(0, handler.numSupportedCores());
		assertFalse(action.isEnabled());
		dashboardAction.addDisableReason("Dashboard opened");
		session.terminate();
		assertFalse("the other reason remains", action.isEnabled());
		dashboardAction.removeDisableReason("Dashboard opened");
		assertTrue(action.isEnabled());

		// a device without the JSTATE register is measured in energy-only mode
		System.setProperty("energytrace.stub.samples", ROOT + "stubs/data/samples.txt");
		System.setProperty("energytrace.stub.device", MISSING);
		rp.setMode(EnumMode.Analog_PC_PERIF);
		session.startSession();
		assertTrue(action.isEnabled());
		assertEquals(EnumMode.Analog, rp.getMode());
	}

	/** Job 3: the hidden session goes to the preferred probe's .ccxml; detection finds the attached one. */
	@Test
	public void probeDetectionFindsTheCcxmlOfTheAttachedProbe() throws Exception {
		System.setProperty("energytrace.stub.probe", "TI MSP430 USB1");	// an MSP-FET is attached
		rp.setTargetConnection(EnumTargetConnection.XDS110);
		String preferred = probeCcxml(activity);
		assertFalse(activity.launchHiddenDS(preferred).isConfigured());
		assertNull(activity.getHiddenDsApp());

		List<DSManager.DSAppConfig> found = detect(preferred);
		assertEquals(1, found.size());
		assertTrue(found.get(0).getCcxml().endsWith("EnergyTrace_MSP-FET.ccxml"));
		assertNull("each probe's session is ended", activity.getHiddenDsApp());
		rp.setNoDebuggerConnection(found.get(0).getConnection());
		assertEquals(EnumTargetConnection.USB1, rp.getNoDebuggerConnection());

		rp.setTargetConnection(EnumTargetConnection.USB1);
		assertTrue(activity.launchHiddenDS(probeCcxml(activity)).isConfigured());
		assertTrue(activity.terminateHiddenDS());
		assertTrue(detect(found.get(0).getCcxml()).isEmpty());

		// the debugger reaches the probe but it sends no samples
		System.setProperty("energytrace.stub.samples", MISSING);
		assertTrue(detect(null).isEmpty());
	}

	/** Job 4: the debugger's run starts a capture, its halt stops it; ignored in stand-alone mode. */
	@Test
	public void targetRunStartsAndHaltStopsTheCapture() {
		session.startSession();
		activity.onTurnOn();
		assertEquals(ActivityState.Standby, activity.getState());
		session.run();
		assertEquals(ActivityState.Running, activity.getState());
		session.halt();
		assertEquals(ActivityState.Stopped, activity.getState());
		session.run();
		assertEquals(ActivityState.Running, activity.getState());

		rp.setNoDebugger(true);
		session.halt();
		assertEquals(ActivityState.Running, activity.getState());
	}

	/** Job 19: low disk space stops the capture, only while the Dashboard is open. */
	@Test
	public void lowDiskSpaceStopsTheCaptureWhileTheDashboardIsOpen() throws Exception {
		session.startSession();
		activity.onTurnOn();
		session.run();
		handler.myDiskSpaceMonitorListener.onLowDiskSpace();
		assertEquals(ActivityState.Running, activity.getState());

		Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		dashboards().add((Dashboard) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(Dashboard.class));
		assertTrue(Dashboard.isOpened());
		handler.myDiskSpaceMonitorListener.onLowDiskSpace();
		assertEquals(ActivityState.Stopped, activity.getState());
	}

	static String probeCcxml(PowerActivity activity) {
		return PowerAnalysisSolution.getPath() + File.separator + activity.getCCXMLName();
	}

	@SuppressWarnings("unchecked")
	List<DSManager.DSAppConfig> detect(String exclude) throws Exception {
		Method m = IDEHandler.class.getDeclaredMethod("detectCfg", String.class, IProgressMonitor.class);
		m.setAccessible(true);
		return (List<DSManager.DSAppConfig>) m.invoke(handler, exclude, null);
	}

	@SuppressWarnings("unchecked")
	static List<Dashboard> dashboards() throws Exception {
		Field f = Dashboard.class.getDeclaredField("instances");
		f.setAccessible(true);
		return (List<Dashboard>) f.get(null);
	}
}
