package com.ti.dvt.energytrace;

import static org.junit.Assert.assertEquals;

import com.ti.debug.engine.Debugger;
import com.ti.dvt.energytrace.af.PowerActivity;
import com.ti.dvt.energytrace.af.PowerActivity.ActivityState;
import com.ti.dvt.energytrace.core.RuntimeParameter.EnumMode;
import com.ti.dvt.energytrace.dp.MSPPowerAnalyzer;
import com.ti.dvt.energytrace.dp.MSPPowerAnalyzer.ETHeaderType;
import com.ti.dvt.energytrace.solution.PowerAnalysisSolution;
import com.ti.dvt.util.install.Install;
import com.ti.uia.host.core.EventRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Shared setup of the profile tests: the analyzer as PowerActivity turns it on for the Dashboard
 * (the stand-in debugger configured with the probe's target so that the device's JSTATE register
 * is known), fed probe records through its UIA log source as the session hands it decoded events.
 */
public final class ProfileFeed {
	/** Device-state words of the sample device (stubs/data/device.txt). */
	public static final long AM = 0xFL << 54, LPM3 = 2L << 62 | 1L << 54, FRAM = 1, UART = 4;

	public final PowerActivity activity = PowerActivity.getDefault();
	public final PowerAnalysisSolution solution = activity.getPpSol();
	public final MSPPowerAnalyzer analyzer;

	/**
	 * @param withState EnergyTrace++ records (SVIE, with device state) or energy-only ones (IVE)
	 * @param device device description, or null for the default one
	 */
	public ProfileFeed(boolean withState, String device) {
		String old = device != null ? System.setProperty(Debugger.DEVICE_PROPERTY, device) : null;
		Debugger.getDefault().configure(Install.getDVTDirectory(ProfileFeed.class)
				+ "AnalysisLibrary/DataProviders/EnergyTrace/EnergyTrace_XDS110.ccxml", null);
		if (old != null)
			System.setProperty(Debugger.DEVICE_PROPERTY, old);
		else if (device != null)
			System.clearProperty(Debugger.DEVICE_PROPERTY);
		Activator.getDefault().getRuntimeParameter().setMode(withState ? EnumMode.Analog_PC_PERIF : EnumMode.Analog);
		activity.onCpuChange("CPU_0");
		activity.onTurnOn();
		assertEquals(ActivityState.Standby, activity.getState());
		analyzer = solution.dpPowerAnalyzer;
		analyzer.getModel().setEnergyOnlyMode(!withState);	// as a new capture
	}

	/** Program counter field of a device-state word. */
	public static long pc(long address) {
		return address >> 1 << 33;
	}

	/**
	 * Sends one event whose payload holds one probe record per sample: {time us, current nA,
	 * voltage mV, energy 0.1 uJ[, device state]}.
	 */
	public void feed(long[]... samples) {
		ETHeaderType type = analyzer.getHeaderType();
		ByteBuffer b = ByteBuffer.allocate(samples.length * type.getRecSize()).order(ByteOrder.LITTLE_ENDIAN);
		for (long[] s : samples) {
			b.putLong(s[0] << 8 | type.getId());
			if (type == ETHeaderType.SVIE)
				b.putLong(s[4]);
			b.putInt((int) s[1]).putShort((short) s[2]).putInt((int) s[3]);
		}
		EventRecord rec = new EventRecord();
		rec.payload = b.array();
		rec.payloadSize = rec.payload.length;
		solution.dpUiaSource.eventReceived(solution.dpUiaSource.getEngine().getUiaSession().getEndpoint("CPU_0"), rec);
	}

	/** Turns off (closing the solution) and closes the stand-in debugger's target. */
	public void close() {
		activity.onTurnOff();
		Debugger.getDefault().deConfigure(null);
	}
}
