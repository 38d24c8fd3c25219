package com.ti.dvt.energytrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.energytrace.core.RuntimeParameter;
import com.ti.dvt.energytrace.core.RuntimeParameter.EnumMode;
import com.ti.dvt.energytrace.core.RuntimeParameter.EnumTargetConnection;
import com.ti.dvt.energytrace.core.RuntimeParameter.EnumTargetDevice;
import com.ti.dvt.energytrace.preferences.PreferenceInitializer;
import com.ti.dvt.energytrace.uia.UIALogger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.Test;

/**
 * Jobs 15 and 1: the preference page's values reach the RuntimeParameter through
 * Activator.Config.applyPreferences, and the saved state is applied over them as at start. The
 * store is a jface PreferenceStore (no OSGi instance scope in a plain JVM); reading and writing
 * EnergyTrace.xml itself needs the bundle's state location, so only the state it holds is used.
 */
public class PreferencesTest {

	static PreferenceStore defaults() {
		PreferenceStore store = new PreferenceStore();
		PreferenceInitializer.setDefaults(store);
		return store;
	}

	/** Job 15: the defaults and later changes reach the RuntimeParameter. */
	@Test
	public void preferenceDefaultsAndChangesReachTheRuntimeParameter() {
		Activator.Config config = Activator.getDefault().new Config();
		config.preferenceStore = defaults();
		config.preferenceStore.addPropertyChangeListener(config);	// as the Config does in the IDE
		config.applyPreferences();
		RuntimeParameter rp = config.getRuntimeParameter();
		assertEquals(EnumMode.Analog_PC_PERIF, rp.getMode());
		assertTrue(rp.isAutoStart());
		RuntimeParameter.Battery cell = rp.getBattery();
		assertEquals("CR2032", cell.getName());
		assertEquals(220, cell.getCapacity(), 0);
		assertEquals(3.0, cell.getVoltage(), 0);
		assertTrue(Double.isNaN(cell.getDischargeRate()) && Double.isNaN(cell.getPeakCurrentPulse())
				&& Double.isNaN(cell.getPeakCurrentContinuous()));
		assertEquals(EnumTargetConnection.XDS110, rp.getTargetConnection());
		assertEquals(EnumTargetDevice.MSP430, rp.getTargetDevice());
		assertEquals(3.3, rp.getTargetVoltage(), 0);
		assertTrue(rp.isShuntCurrentLow());
		assertFalse(rp.isSaveCSTCMD() || rp.isSaveCSV());

		// a change on the page is applied at once; the legacy probe name is rewritten in the store
		config.preferenceStore.setValue("TargetConnection", "XDS_ET");
		assertEquals("XDS110", config.preferenceStore.getString("TargetConnection"));
		config.preferenceStore.setValue("TargetConnection", "USB2");
		assertEquals(EnumTargetConnection.USB2, rp.getTargetConnection());
		config.preferenceStore.setValue("CellVoltage", "abc");
		assertTrue(Double.isNaN(cell.getVoltage()));
		config.preferenceStore.setValue("SaveCSV", true);
		assertTrue(rp.isSaveCSV());

		// the preferred mode never exceeds the one the device allowed
		rp.setMode(EnumMode.Analog);
		assertEquals(EnumMode.Analog, config.getRuntimeMode());
	}

	/** Job 1: at start the saved state (duration, filter) is applied over the preferences. */
	@Test
	public void savedStateIsAppliedOverThePreferences() {
		Activator activator = Activator.getDefault();
		Activator.Config config = activator.getConfig();
		RuntimeParameter rp = activator.getRuntimeParameter();
		Properties runtime = (Properties) rp.getRuntimeProperties().clone();
		Properties state = (Properties) activator.properties.clone();
		try {
			config.setCaptureLen(5000);
			config.setFilterName("Simple Moving Average");
			rp.clearRuntimeProperties();
			assertNull(rp.getTargetConnection());	// nothing set yet
			assertFalse(rp.isTargetDevice(EnumTargetDevice.MSP430));
			config.preferenceStore = defaults();
			config.applyPreferences();		// start(): preferences, ini, then the saved state
			config.applyLocalStates();
			assertEquals(5000, rp.getCaptureLength());
			assertEquals("Simple Moving Average", rp.getFilterName());
		} finally {
			config.preferenceStore = null;
			activator.properties = state;
			rp.clearRuntimeProperties();
			rp.getRuntimeProperties().putAll(runtime);
		}
	}

	/** Job 1: the console log that start sets up writes to standard output and leaves standard error open. */
	@Test
	public void consoleLogLeavesStandardErrorOpen() {
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		try {
			new UIALogger.MyConsoleHandler();
			System.err.print("error");
		} finally {
			System.setErr(err);
		}
		assertEquals("error", buf.toString());
	}
}
