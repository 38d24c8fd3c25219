package com.ti.dvt.energytrace.af;

import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.IProgress;
import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.energytrace.Activator;
import com.ti.dvt.energytrace.actions.DebugSessionHandler;
import com.ti.dvt.energytrace.core.DeviceStateRegister;
import com.ti.dvt.energytrace.core.Node;
import com.ti.dvt.energytrace.core.RuntimeParameter;
import com.ti.dvt.energytrace.core.StatModel;
import com.ti.dvt.energytrace.dp.MSPPowerAnalyzer;
import com.ti.dvt.energytrace.solution.PowerAnalysisSolution;
import com.ti.dvt.energytrace.uia.Transport;
import com.ti.dvt.energytrace.views.DSManager;
import com.ti.dvt.energytrace.views.Dashboard;
import com.ti.dvt.ideadapter.IDECPU;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.eclipse.swt.widgets.Display;

/**
 * The measurement itself: loads the power analysis solution, drives the capture (mode, period,
 * start, stop) through the solution's UIA source and the transport, and keeps the profiles that
 * are shown, saved, loaded and compared.
 *
 * States: Off -> (turn on) Standby -> (run) Running -> (stop, halt, period end) Stopped -> (run)
 * Running ...; Running <-> Paused; a reset (program load) goes back to Standby; turn off from any
 * state gives Off.
 */
public class PowerActivity {

	public enum ActivityState {
		Off,
		Standby,
		Stopped,
		Running,
		Paused,
	}

	public interface IStateChangeListener {
		public void stateChanged(ActivityState newState, ActivityState oldState);
	}

	private static PowerActivity instance = null;

	public static synchronized PowerActivity getDefault() {
		if (instance == null)
			instance = new PowerActivity();
		return instance;
	}

	/** Suffix of the folder that keeps the raw data of a saved profile ("run.profxml" -> "run_raw"). */
	static final String RAW_SUFFIX = "_raw";
	static final String PROFILE_EXT = ".profxml";

	PowerAnalysisSolution ppSol = new PowerAnalysisSolution();
	StatModelManager statModelManager = new StatModelManager();
	ActivityState state = ActivityState.Off;
	CopyOnWriteArrayList<IStateChangeListener> listeners = new CopyOnWriteArrayList<IStateChangeListener>();
	IProgress.ISource progress = null;

	String defaultEndpointName = null;
	int capPeriod = 0;				// ms, 0 = until halt
	String lastPath = null;
	boolean localFromFile = false;	// the analyzer's local buffer is a saved profile's raw data
	Timer timer = null;
	DSManager.DSApp hiddenDsApp = null;

	PowerActivity() {
	}

	// ---- CPU support ----

	/**
	 * MSP430 and MSP432 (Cortex M4) CPUs; Cortex M0 (RF432) where the ini enables LPRF.
	 */
	public static boolean isCpuSupported(IDECPU cpu) {
		if (cpu == null)
			return false;
		String id = (cpu.getCPUFamily() + " " + cpu.getCPU()).toUpperCase();
		if (id.contains("MSP430") || id.contains("MSP432") || id.contains("CORTEX_M4"))
			return true;
		return id.contains("CORTEX_M0") && Activator.getDefault().supportLPRF();
	}

	/**
	 * A supported CPU behind an energy-measuring probe (MSP-FET or XDS110).
	 */
	public static boolean isCpuCapable(IDECPU cpu) {
		if (!isCpuSupported(cpu) || cpu.getIDEBoard() == null)
			return false;
		String conn = cpu.getIDEBoard().getIDEConnection();
		return conn != null && (conn.startsWith("TI MSP430 USB")
				|| conn.startsWith("Texas Instruments XDS110 USB Debug Probe"));
	}

	// ---- state ----

	public ActivityState getState() {
		return state;
	}

	public void addStateChangeListener(IStateChangeListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeStateChangeListener(IStateChangeListener listener) {
		listeners.remove(listener);
	}

	void setState(ActivityState newState) {
		ActivityState oldState = state;
		if (oldState == newState)
			return;
		state = newState;
		Activator.getLogger().log(Level.INFO, "EnergyTrace state: " + oldState + " -> " + newState);
		for (IStateChangeListener listener : listeners)
			listener.stateChanged(newState, oldState);
	}

	public void setProgressMonitor(IProgress.ISource monitor) {
		progress = monitor;
	}

	public void setDefaultEndpointName(String name) {
		defaultEndpointName = name;
	}

	public int getCapPeriod() {
		return capPeriod;
	}

	/** @param ms capture period in ms, 0 to capture until the target halts */
	public void setCapPeriod(int ms) {
		capPeriod = Math.max(ms, 0);
	}

	// ---- lifecycle ----

	/**
	 * Follows the debug session (which names the current CPU) and loads the solution for that
	 * endpoint. Off -> Standby; stays Off when the solution cannot be loaded.
	 */
	public synchronized void onTurnOn() {
		if (state != ActivityState.Off)
			return;
		DebugSessionHandler.getInstance().setActivity(this);
		// the transport's stream is opened with these while the solution connects
		applyTransportSettings();
		if (!ppSol.load(defaultEndpointName)) {
			Activator.getLogger().log(Level.SEVERE, "Cannot load solution " + PowerAnalysisSolution.solutionName
					+ " from " + PowerAnalysisSolution.getPath());
			DebugSessionHandler.getInstance().setActivity(null);
			return;
		}
		localFromFile = false;
		configureAnalyzer();
		statModelManager.setCurrentModel(ppSol.getStatModel());
		setState(ActivityState.Standby);
	}

	/**
	 * Stops any capture, leaves the debug session and closes the solution and the probe stream.
	 */
	public synchronized void onTurnOff() {
		if (state == ActivityState.Off)
			return;
		if (state == ActivityState.Running || state == ActivityState.Paused)
			stopCapture();
		DebugSessionHandler.getInstance().setActivity(null);
		statModelManager.selectB(null);
		ppSol.close();
		Transport.setMode(null);	// closes the probe streams
		setState(ActivityState.Off);
	}

	/**
	 * Starts a new capture (Standby/Stopped) or resumes a paused one.
	 */
	public synchronized void onRun() {
		if (state == ActivityState.Paused) {
			onResume();
			return;
		}
		if (state != ActivityState.Standby && state != ActivityState.Stopped)
			return;
		MSPPowerAnalyzer analyzer = ppSol.dpPowerAnalyzer;
		if (analyzer == null)
			return;

		applyTransportSettings();
		clearData(analyzer);

		StatModel model = analyzer.getModel();
		model.setEnergyOnlyMode(Activator.getDefault().getConfig().isModeAnalog());
		model.setHostStartTimeToCurrent();
		model.setNameByHostTime();
		statModelManager.setCurrentModel(model);

		Transport.getStreamErrors().clear();
		Transport.onStarting(capPeriod * 1000L);
		ppSol.solution.start();
		startTimer();
		setState(ActivityState.Running);
		updateGraphXSpan(capPeriod > 0 ? capPeriod / 1000.0 : -10.0);
	}

	public synchronized void onPause() {
		if (state != ActivityState.Running)
			return;
		stopTimer();
		ppSol.solution.stop();
		setState(ActivityState.Paused);
	}

	public synchronized void onResume() {
		if (state != ActivityState.Paused)
			return;
		Transport.onStarting(capPeriod * 1000L);
		ppSol.solution.start();
		startTimer();
		setState(ActivityState.Running);
	}

	/**
	 * Ends the capture (Stop button, target halt, period end, low disk space).
	 */
	public synchronized void onStop() {
		if (state != ActivityState.Running && state != ActivityState.Paused)
			return;
		stopCapture();
		setState(ActivityState.Stopped);
		updateGraphXSpan(-1);

		Stack<String> errors = Transport.getStreamErrors();
		if (!errors.isEmpty() && errors.peek() != null)
			Dashboard.reportError("EnergyTrace stream error: " + errors.peek());
	}

	void stopCapture() {
		stopTimer();
		ppSol.solution.stop();
		Transport.onHalt();
		StatModel model = statModelManager.getCurrentModel();
		if (model != null)
			model.setHostEndTimeToCurrent();
		if (progress != null)
			progress.done();
	}

	/**
	 * A program was loaded; the reset that follows (onReset) empties the profile.
	 */
	public void onProgramLoaded(String programFile) {
		Activator.getLogger().log(Level.INFO, "Program loaded: " + programFile);
	}

	/**
	 * The target was reset (program load): the profile starts again empty. -> Standby
	 */
	public synchronized void onReset() {
		if (state == ActivityState.Off)
			return;
		if (state == ActivityState.Running || state == ActivityState.Paused)
			stopCapture();
		MSPPowerAnalyzer analyzer = ppSol.dpPowerAnalyzer;
		if (analyzer != null) {
			clearData(analyzer);
			statModelManager.setCurrentModel(analyzer.getModel());
		}
		setState(ActivityState.Standby);
	}

	/**
	 * New empty profile, local buffer and graph buffers for the analyzer.
	 */
	void clearData(MSPPowerAnalyzer analyzer) {
		if (localFromFile) {
			// a loaded profile's raw data is left as it is; live data gets a new temp buffer
			analyzer.getLogBuffer().close(false);
			analyzer.setLogBuffer(analyzer.new LogBuffer(true));
			localFromFile = false;
		}
		analyzer.reset();
		analyzer.processDiscontinuity("Flush Buffer");
		configureAnalyzer();
	}

	/**
	 * The debug session's current CPU: the endpoint the next solution load uses.
	 */
	public synchronized void onCpuChange(String cpu) {
		if (cpu != null)
			defaultEndpointName = cpu;
	}

	// ---- settings reaching the transport and the analyzer ----

	void applyTransportSettings() {
		RuntimeParameter rp = Activator.getDefault().getRuntimeParameter();
		Transport.setMode(getETMode());
		// stand-alone: the target always runs, so the probe streams continuously
		Transport.setcallbackMode(rp.isNoDebugger() ? Transport.ETCallbackMode.ET_CALLBACKS_CONTINUOUS
				: Transport.ETCallbackMode.ET_CALLBACKS_ONLY_DURING_RUN);
		boolean low = Activator.getDefault().supportHDR() && rp.isShuntCurrentLow();
		Transport.setHdrRange(low ? Transport.ETRangeHDR.ET_CURRENT_RANGE_LO : Transport.ETRangeHDR.ET_CURRENT_RANGE_HI);
	}

	Transport.ETMode getETMode() {
		RuntimeParameter.EnumMode mode = Activator.getDefault().getConfig().getRuntimeMode();
		if (mode == null)
			return Transport.ETMode.ET_PROFILING_ANALOG;
		switch (mode) {
		case Analog_PC:
		case Analog_PC_PERIF:
			return Transport.ETMode.ET_PROFILING_ANALOG_DSTATE;
		case Digital:
			return Transport.ETMode.ET_PROFILING_DSTATE;
		default:
			return Transport.ETMode.ET_PROFILING_ANALOG;
		}
	}

	/**
	 * Record format, capture period, filter and battery of the analyzer (after its reset).
	 */
	void configureAnalyzer() {
		MSPPowerAnalyzer analyzer = ppSol.dpPowerAnalyzer;
		if (analyzer == null)
			return;
		analyzer.setHeaderType(getETMode() == Transport.ETMode.ET_PROFILING_ANALOG
				? MSPPowerAnalyzer.ETHeaderType.IVE : MSPPowerAnalyzer.ETHeaderType.SVIE);
		analyzer.setCapturePeriod(capPeriod * 1000L);
		analyzer.setAveragingPeriod(getAveragingPeriod());
		analyzer.setBattery(Activator.getDefault().getRuntimeParameter().getBattery());
	}

	/** @return samples averaged by the filter, 0 when no filter is chosen */
	int getAveragingPeriod() {
		RuntimeParameter rp = Activator.getDefault().getRuntimeParameter();
		String name = rp.getFilterName();
		if (name == null || name.isEmpty() || name.equalsIgnoreCase("None"))
			return 0;
		Integer len = rp.getRuntimePropertyIntValue(RuntimeParameter.P_AverageLength);
		return (len != null && len > 0) ? len : 10;
	}

	// ---- capture timer: progress and period end ----

	void startTimer() {
		stopTimer();
		if (progress != null)
			progress.canContinue(0, capPeriod);
		timer = new Timer("EnergyTrace capture timer", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				tick();
			}
		}, 500, 500);
	}

	void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Tells the progress monitor the captured time (target time, ms) and ends the capture at the
	 * period's end, on a stream error or when the monitor asks to.
	 */
	synchronized void tick() {
		if (state != ActivityState.Running)
			return;
		MSPPowerAnalyzer analyzer = ppSol.dpPowerAnalyzer;
		long elapsed = (analyzer != null) ? analyzer.getLastRecordTime() / 1000000L : 0;
		boolean go = (progress == null) || progress.canContinue(elapsed, capPeriod);
		if (!go || !Transport.getStreamErrors().isEmpty() || (capPeriod > 0 && elapsed >= capPeriod))
			onStop();
	}

	// ---- data ----

	public PowerAnalysisSolution getPpSol() {
		return ppSol;
	}

	public StatModelManager getStatModelManager() {
		return statModelManager;
	}

	public String getCurrentSession() {
		return statModelManager.getCurrentSession();
	}

	public StatModel getSession(String name) {
		return statModelManager.getSession(name);
	}

	/**
	 * Brings the shown profile up to date: keeps it under its name and, while capturing, moves
	 * its host end time on.
	 */
	public void refreshMeasurements(StatModel model) {
		if (model == null)
			return;
		if (state == ActivityState.Running)
			model.setHostEndTimeToCurrent();
		statModelManager.addSession(model);
	}

	/**
	 * Absolute only where no debug logic adds to the target's consumption: without a debugger, or
	 * free running in energy-only mode (see PowerAnalysisSolution.msgFreeRunInfo).
	 */
	public boolean isDataAccurate() {
		RuntimeParameter rp = Activator.getDefault().getRuntimeParameter();
		return rp.isNoDebugger() || (rp.isFreeRunning() && rp.isModeAnalog());
	}

	/**
	 * Sets the analyzer's filter (null or "None" for none) and replays the captured data with it.
	 */
	public synchronized void onApplyFilter(String name) {
		Activator.getDefault().getConfig().setFilterName(name);
		MSPPowerAnalyzer analyzer = ppSol.dpPowerAnalyzer;
		if (analyzer == null)
			return;
		analyzer.setAveragingPeriod(getAveragingPeriod());
		replay();
		inUI(new Runnable() {
			public void run() {
				// the power graph's filtered/raw channels, where its view is open
				if (ppSol.isLoaded() && ppSol.getPane(ppSol.getPowerLineViewID(), 0) != null)
					ppSol.setPowerGraphProperties();
			}
		});
	}

	/**
	 * @param span seconds; -1 auto, below 0 the latest |span| seconds, else a fixed span
	 */
	public void updateGraphXSpan(final double span) {
		inUI(new Runnable() {
			public void run() {
				if (!ppSol.isLoaded())
					return;
				ppSol.setPowerGraphXRangeSpan(span);
				ppSol.setEnergyGraphXRangeSpan(span);
				ppSol.setCurrentGraphXRangeSpan(span);
				ppSol.setStateGraphXRangeSpan(span);
			}
		});
	}

	public void clearSelect() {
		statModelManager.selectB(null);
	}

	public void selectB(String name) {
		statModelManager.selectB(name);
	}

	public String getSelectB() {
		return statModelManager.getSelectB();
	}

	public StatModel diffSessions(String a, String b) {
		return statModelManager.diffSessions(a, b);
	}

	/**
	 * Runs the analyzer again over its local buffer (filter or reference changed). The new profile
	 * keeps the name, host times and mode of the one it replaces.
	 */
	void replay() {
		MSPPowerAnalyzer analyzer = ppSol.dpPowerAnalyzer;
		if (analyzer == null || state == ActivityState.Running || analyzer.getLogBuffer() == null
				|| !analyzer.getLogBuffer().isOpened())
			return;
		StatModel old = analyzer.getModel();
		analyzer.reprocess();
		StatModel model = analyzer.getModel();
		if (model == old)
			return;
		model.setName(old.getName());
		model.setFilename(old.getFilename());
		model.getHostStopWatch().copy(old.getHostStopWatch());
		model.setEnergyOnlyMode(old.isEnergyOnlyMode());
		if (statModelManager.getCurrentModel() == old)
			statModelManager.setCurrentModel(model);
	}

	// ---- files ----

	public String getLastPath() {
		return lastPath;
	}

	public void setLastPath(String path) {
		lastPath = path;
	}

	/** @return the folder beside a profile that keeps its raw data */
	static File getRawDir(String profileFile) {
		String base = profileFile;
		if (base.endsWith(PROFILE_EXT))
			base = base.substring(0, base.length() - PROFILE_EXT.length());
		return new File(base + RAW_SUFFIX);
	}

	void rememberPath(String fileName) {
		String parent = new File(fileName).getAbsoluteFile().getParent();
		if (parent != null)
			lastPath = parent;
	}

	/**
	 * Reads a profile (*.profxml).
	 */
	public StatModel loadModel(String fileName) throws FileNotFoundException {
		StatModel model = StatModel.load(fileName, new StatModel.StatModelExceptionListener());
		if (model == null)
			throw new FileNotFoundException(fileName + " holds no profile");
		if (model.getName() == null)
			model.setName(new File(fileName).getName().replace(PROFILE_EXT, ""));
		rememberPath(fileName);
		return model;
	}

	public StatModel loadRefDataset(String fileName) throws FileNotFoundException {
		return loadRefDataset(loadModel(fileName));
	}

	/**
	 * Makes the profile the reference (B); its raw data, when kept, becomes the analyzer's
	 * reference buffer and the captured data is replayed against it.
	 */
	public synchronized StatModel loadRefDataset(StatModel model) throws FileNotFoundException {
		StatModel other = statModelManager.getSession(model.getName());
		if (other != null && other != model)
			model.setName(model.getName() + "_ref");	// e.g. the live profile just saved
		statModelManager.addSession(model);
		statModelManager.selectB(model.getName());
		MSPPowerAnalyzer analyzer = ppSol.dpPowerAnalyzer;
		if (analyzer != null && model.getFilename() != null) {
			analyzer.clearRefBuffer();
			File raw = getRawDir(model.getFilename());
			if (raw.isDirectory())
				analyzer.loadRefBufferFrom(MSPPowerAnalyzer.logName, raw.getPath());
			replay();
		}
		updateGraphXSpan(-1);
		return model;
	}

	/**
	 * Makes a saved profile's raw data the analyzer's local data and replays it.
	 */
	public synchronized void loadLocalDataset(StatModel model) throws FileNotFoundException {
		MSPPowerAnalyzer analyzer = ppSol.dpPowerAnalyzer;
		if (analyzer == null || state == ActivityState.Running || model.getFilename() == null)
			return;
		File raw = getRawDir(model.getFilename());
		if (!raw.isDirectory())
			return;		// a profile saved without raw data: only the profile is shown
		analyzer.getLogBuffer().close(!localFromFile);	// live temp data is discarded
		analyzer.setHeaderType(model.isEnergyOnlyMode()
				? MSPPowerAnalyzer.ETHeaderType.IVE : MSPPowerAnalyzer.ETHeaderType.SVIE);
		analyzer.loadLocalBufferFrom(raw.getPath());
		localFromFile = true;
		replay();
	}

	/**
	 * Writes the profile to fileName (*.profxml) and, for the captured profile, the analyzer's raw
	 * data into the folder beside it ("run_raw" for "run.profxml").
	 */
	public synchronized void saveRefDataset(StatModel model, String fileName) throws FileNotFoundException {
		model.store(fileName, new StatModel.StatModelExceptionListener());
		rememberPath(fileName);
		MSPPowerAnalyzer analyzer = ppSol.dpPowerAnalyzer;
		if (analyzer == null || localFromFile || analyzer.getModel() != model
				|| analyzer.getLogBuffer() == null || !analyzer.getLogBuffer().isOpened())
			return;
		File raw = getRawDir(fileName);
		raw.mkdirs();
		analyzer.saveLocalBufferTo(raw.getPath());
	}

	public void resetRefDataset() {
		MSPPowerAnalyzer analyzer = ppSol.dpPowerAnalyzer;
		if (analyzer != null)
			analyzer.clearRefBuffer();
		StatModel model = statModelManager.getCurrentModel();
		if (model != null)
			model.resetReference();
	}

	/**
	 * Writes the active-mode function profile: one "function,runtime (ns),energy (uJ)" line per
	 * function, the most energy first.
	 * @param maxFuncs number of functions written, -1 for all
	 */
	public void exportFunctionProfileToCSTCMD(StatModel model, String fileName, int maxFuncs) throws FileNotFoundException {
		ArrayList<Node> funcs = new ArrayList<Node>();
		Node am = model.findNode(model.getRoot(), DeviceStateRegister.PM_AM, true);
		if (am != null)
			collectFunctions(am, funcs);
		funcs.sort((a, b) -> Double.compare(value(b, StatModel.FIELD_ENERGY), value(a, StatModel.FIELD_ENERGY)));
		PrintWriter out = new PrintWriter(fileName);
		try {
			out.println("; " + Activator.ProductName + " function profile " + model.getName());
			out.println("; function,runtime (ns),energy (uJ)");
			for (int i = 0; i < funcs.size() && (maxFuncs < 0 || i < maxFuncs); i++) {
				Node f = funcs.get(i);
				out.println(f.getName() + "," + format(value(f, StatModel.FIELD_CYCLE)) + ","
						+ format(value(f, StatModel.FIELD_ENERGY) / 1e6));	// pJ -> uJ
			}
		} finally {
			out.close();
		}
	}

	void collectFunctions(Node node, ArrayList<Node> funcs) {
		for (Node child : node.getChildren()) {
			if (child.isLeaf()) {
				if (child instanceof StatModel.FuncNode)
					funcs.add(child);
			} else
				collectFunctions(child, funcs);
		}
	}

	static double value(Node node, String field) {
		return node.getMeasurement(field) != null ? node.getMeasurementValue(field) : Double.NaN;
	}

	/**
	 * Writes the captured samples (the analyzer's energy log) as CSV.
	 */
	public void exportRawDataToCSV(String fileName) throws FileNotFoundException {
		IBuffer buffer = ppSol.getLogBuffer(true);
		String[] names = { "Time", "Current", "Voltage", "Power", "Energy" };
		PrintWriter out = new PrintWriter(fileName);
		try {
			out.println("Time (ns),Current (nA),Voltage (mV),Power (mW),Energy (uJ)");
			if (buffer == null || buffer.getFormat() == null)
				return;
			int[] idx = new int[names.length];
			for (int i = 0; i < names.length; i++)
				idx[i] = buffer.getFormat().findField(names[i]);
			IDataField[] rec = buffer.getFormat().createRecord();
			int count = buffer.count();
			for (int r = 0; r < count; r++) {
				buffer.getRecord(r, rec);
				StringBuilder line = new StringBuilder();
				for (int i = 0; i < idx.length; i++) {
					if (i > 0)
						line.append(',');
					line.append(format(((Numeric) rec[idx[i]]).doubleValue()));
				}
				out.println(line);
			}
		} catch (NoSuchFieldException | IllegalAccessException | InstantiationException e) {
			Activator.getLogger().log(Level.WARNING, "CSV export: " + e);
		} finally {
			out.close();
		}
	}

	static String format(double v) {
		if (Double.isNaN(v))
			return "";
		if (v == Math.rint(v) && Math.abs(v) < 1e15)
			return Long.toString((long) v);
		return Double.toString(v);
	}

	// ---- stand-alone mode: hidden debug session on the probe ----

	/**
	 * @return the probe's target configuration for the connection chosen in the preferences
	 */
	public String getCCXMLName() {
		RuntimeParameter rp = Activator.getDefault().getRuntimeParameter();
		RuntimeParameter.EnumTargetConnection conn = null;
		if (rp.getRuntimeProperty(RuntimeParameter.P_TargetConnection) != null)
			conn = rp.getTargetConnection();
		// one configuration per probe kind: XDS110, or the MSP-FET on any of its USB ports
		if (conn == null || conn == RuntimeParameter.EnumTargetConnection.XDS110)
			return "EnergyTrace_XDS110.ccxml";
		return "EnergyTrace_MSP-FET.ccxml";
	}

	/**
	 * Ends any hidden session and starts one on the target configuration; its CPU becomes the
	 * default endpoint.
	 * @return the launched session; it is kept as the hidden session when it got configured
	 */
	public synchronized DSManager.DSApp launchHiddenDS(String ccxml) {
		terminateHiddenDS();
		DSManager.DSApp ds = new DSManager.DSApp();
		ds.launch(ccxml, null, null, null);
		hiddenDsApp = ds.isConfigured() ? ds : null;
		if (hiddenDsApp != null) {
			DSManager.DSAppConfig cfg = new DSManager.DSAppConfig(ccxml);
			cfg.set(ds);
			defaultEndpointName = cfg.getCore();
		}
		return ds;
	}

	/** @return true when a hidden session was ended */
	public synchronized boolean terminateHiddenDS() {
		if (hiddenDsApp == null)
			return false;
		if (hiddenDsApp.isConfigured())
			hiddenDsApp.terminate();
		hiddenDsApp = null;
		return true;
	}

	public DSManager.DSApp getHiddenDsApp() {
		return hiddenDsApp;
	}

	/** Runs r on the UI thread (now when already there). */
	static void inUI(Runnable r) {
		Display display = Display.getDefault();
		if (display.getThread() == Thread.currentThread())
			r.run();
		else
			display.asyncExec(r);
	}
}
