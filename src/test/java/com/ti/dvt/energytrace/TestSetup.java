package com.ti.dvt.energytrace;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import com.ti.dvt.datamodel.core.Buffer;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.energytrace.core.RuntimeParameter;

/**
 * Shared setup of the capture tests: the stand-ins' settings (absolute paths from the project
 * root), a small samples file for the probe, waiting, and reading a buffer's column.
 */
public class TestSetup {

	public static final String ROOT = new File("").getAbsolutePath();
	public static final String DVT = ROOT + File.separator + "stubs" + File.separator + "dvt" + File.separator;
	public static final String SAMPLES = ROOT + "/stubs/data/samples.txt";
	public static final String CCXML = DVT + "AnalysisLibrary/DataProviders/EnergyTrace/EnergyTrace_XDS110.ccxml";

	/** Stand-in settings; EnergyTrace (energy-only) mode without a debugger. */
	public static void init() {
		System.setProperty("energytrace.stub.dvt", DVT);
		System.setProperty("energytrace.stub.device", ROOT + "/stubs/data/device.txt");
		System.setProperty("energytrace.stub.program", ROOT + "/stubs/data/program.sym");
		System.setProperty("energytrace.stub.samples", SAMPLES);
		System.clearProperty("energytrace.stub.probe");
		rp().setMode(RuntimeParameter.EnumMode.Analog);
		rp().setNoDebugger(true);
		rp().setFilterName(null);
	}

	public static RuntimeParameter rp() {
		return Activator.getDefault().getRuntimeParameter();
	}

	/** Makes the probe replay these sample lines (time_us current_nA voltage_mV energy_0.1uJ [state]). */
	public static File samples(String... lines) throws IOException {
		File f = File.createTempFile("samples", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), Arrays.asList(lines));
		System.setProperty("energytrace.stub.samples", f.getPath());
		return f;
	}

	/** @return whether cond held within ms */
	public static boolean await(BooleanSupplier cond, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
		return true;
	}

	/** The values of a buffer's field, one per record. */
	public static double[] column(Buffer buffer, String field) throws Exception {
		int idx = buffer.getFormat().findField(field);
		IDataField[] rec = buffer.getFormat().createRecord();
		double[] v = new double[buffer.count()];
		for (int r = 0; r < v.length; r++) {
			buffer.getRecord(r, rec);
			v[r] = ((Numeric) rec[idx]).doubleValue();
		}
		return v;
	}
}
