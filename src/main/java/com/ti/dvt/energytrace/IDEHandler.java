/*
 * Listens to IDE debugger and CPU events and decides when to open or close the Dashboard, and when
 * to run a hidden debug session for work without a debugger. IDE events maintain cpuHandlers, one
 * listener per supported CPU; each listener tests the connection when its CPU connects, records
 * the supported mode, and may start the Dashboard. When no CPU is tracked, startupDashboard first
 * launches a hidden session from the configured .ccxml, falling back to probing the other
 * predefined configurations and letting the user pick one. Perspective, launch, preference and
 * disk-space listeners close leftover Dashboards, end the hidden session before a real launch,
 * refresh the menu action and stop the activity. After each IDE or CPU event the menu action's
 * disable reasons are recomputed.
 */
package com.ti.dvt.energytrace;

import com.ti.ccstudio.debug.CCSLaunchEvents;
import com.ti.ccstudio.devicemodel.ISA;
import com.ti.dvt.datamodel.metadata.target.CpuInfo;
import com.ti.dvt.datamodel.metadata.target.EndpointInfoStore;
import com.ti.dvt.datamodel.ui.RtaPlugin;
import com.ti.dvt.energytrace.actions.DashboardAction;
import com.ti.dvt.energytrace.af.PowerActivity;
import com.ti.dvt.energytrace.core.RuntimeParameter;
import com.ti.dvt.energytrace.dp.MSPPowerAnalyzer;
import com.ti.dvt.energytrace.solution.PowerAnalysisSolution;
import com.ti.dvt.energytrace.uia.Transport;
import com.ti.dvt.energytrace.views.DSManager;
import com.ti.dvt.energytrace.views.Dashboard;
import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.uia.dp.UIALogSource;
import com.ti.util.diskspacemonitor.DiskSpaceMonitor;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/*
 * 
 * This class is used to adapt CCS IDE. An instance can subscribe some IDE events and call corresponding
 * methods for debugger starting, CPU adding, debugger terminating, CPU removing and etc.
 * 
 */

@SuppressWarnings("unused")
public class IDEHandler implements IDE.IIDEEventListener {
	/**
	 * Shared instance created on the first getInstance call; the public constructor can still
	 * build others, and each one registers its own listeners through initialize.
	 */
	private static IDEHandler ideHandler = null;
	
	public static IDEHandler getInstance() {
		if (ideHandler == null)
			ideHandler = new IDEHandler();
		return ideHandler;
	}
	
	/**
	 * Set by initialize and cleared by terminate; onCpuAdded, numSupportedCores, isDigitalModeOnly
	 * and getIDEConnection use it directly, so they need initialize to have found an IDE.
	 */
	IDE ide = null;
	/**
	 * Keyed by the CPU name carried by IDE events. An empty map means no debug-session CPU, which
	 * startupDashboard treats as the no-debugger case, and its size supplies the CpuInfo index in
	 * addEndpointInfo.
	 */
	HashMap<String , IDECPUEventListener> cpuHandlers = new HashMap<String, IDECPUEventListener>();
	protected DashboardAction dashboardAction = null;
	/**
	 * The new action starts fully disabled, and updateMenuItem then adds or removes its disable
	 * reasons. The preference listener is created only on the first call; later calls with another
	 * action reuse it.
	 */
	public void setDashboardAction(DashboardAction dashboardAction) {
		dashboardAction.enableAll(false);		// disable the action 
		this.dashboardAction = dashboardAction;
		this.updateMenuItem();
		//add listener
		if (preferencePropertyChangeListener == null) {
			preferencePropertyChangeListener = new PropertyChangeListener();
			Activator.getDefault().getPreferenceStore().addPropertyChangeListener(preferencePropertyChangeListener);
		}
	}
	
	/**
	 * Registered on the first setDashboardAction and removed in terminate; only the "AutoStart"
	 * key triggers a menu refresh.
	 */
	PropertyChangeListener preferencePropertyChangeListener = null; 
	class PropertyChangeListener implements IPropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if (event.getProperty().equals("AutoStart")) {
				updateMenuItem();
			}
		}
	}

	/**
	 * Attached to the Dashboard in showDashboard, so disposing the view ends the hidden debug
	 * session.
	 */
	DashboardDisposeListener dashboardDisposeListener = new DashboardDisposeListener();
	class DashboardDisposeListener implements DisposeListener {
		@Override
		public void widgetDisposed(DisposeEvent event) {
			terminateHiddenDS();
		}
	}

	public IDEHandler() {
		initialize();
	}
	
	/**
	 * Registers this handler with the current IDE when one exists, then the perspective,
	 * disk-space and launch listeners. The constructor calls it, and after terminate it looks the
	 * IDE up again.
	 */
	public void initialize() {
		ide = IDEAdapterManager.getCurrentIDE();
		if (ide != null)
			ide.addEventListener(this);
		if (perspectiveListener != null)
			perspectiveListener.activate();
		if (myDiskSpaceMonitorListener != null)
			DiskSpaceMonitor.getInstance().addListener(myDiskSpaceMonitorListener);
		CCSLaunchEvents.instance().addEevntListener(etCCSLaunchListener);
	}
	
	/**
	 * Undoes the IDE, preference, perspective and disk-space registrations; clearing ide makes a
	 * later initialize fetch the current IDE again.
	 */
	public void terminate () {
		if (ide != null)
			ide.removeEventListener(this);
		ide = null;
		if (preferencePropertyChangeListener != null) {
			Activator.getDefault().getPreferenceStore().removePropertyChangeListener(preferencePropertyChangeListener);
		}
		if (perspectiveListener != null)
			perspectiveListener.deactivate();
		if (myDiskSpaceMonitorListener != null)
			DiskSpaceMonitor.getInstance().removeListener(myDiskSpaceMonitorListener);
	}

	@Override
	public void onIDEEvent(int event, String data) {
		switch (event) {
		case 0:		// debugger started
			onDebuggerStarted();
			break;
		case 1:		// debugger terminated
			onDebuggerTerminated();
			break;
		case 6:		// CPU added
			onCpuAdded(data);
			break;
		case 7:		// CPU removed
			onCpuRemoved(data);
			break;
		default: break;
		}
		// Runs after every event, including unknown codes, so changes to cpuHandlers show up in
		// the action's disable reasons.
		updateMenuItem();
	}
	
	/**
	 * Also reached from onCpuAdded and onCpuConnected, so those paths obey the same AutoStart
	 * preference.
	 */
	public void onDebuggerStarted() {		
		boolean autoStart = getRuntimeParameter().isAutoStart();
		if (!autoStart)
			return;				// do nothing
		startupDashboard();
	}
	
	private RuntimeParameter getRuntimeParameter() {
		return Activator.getDefault().getRuntimeParameter();
	}
	
	// For startup before debugger starts
	private boolean preNonDebugStartup() {
		// Warning of target connection
		Dialog _dialog = DSManager.createETWarningDialog();
		// A null dialog means no warning is shown and startup goes on.
		if (_dialog!=null) {
			int _rcode = _dialog.open();
			
			// OK and Proceed both continue. Any other result, including closing the dialog,
			// aborts the startup.
			if (_rcode != Window.OK && _rcode != IDialogConstants.PROCEED_ID)
				return false;
		}
		
		// targetConfig (dsApp) to be open for connection
		if (!launchHiddenDS())
			return false;
		
		// The no-debugger path forces analog mode and records the connection of the configuration
		// that launchHiddenDS kept; dsAppCfg is null only when that method failed, which has
		// already returned false here.
		getRuntimeParameter().setMode(RuntimeParameter.EnumMode.Analog);
		getRuntimeParameter().setNoDebugger(true);
		if (dsAppCfg != null)
			getRuntimeParameter().setNoDebuggerConnection(dsAppCfg.getConnection());

		return true;
	}

	/**
	 * PowerActivity supplies the bare file name; launchHiddenDS joins it with the solution
	 * directory.
	 */
	private String getCCXMLName() {
		String ccxml = PowerActivity.getDefault().getCCXMLName();
		if (ccxml == null)
			assert(false);
		return ccxml;
	}

	/**
	 * Returns bare .ccxml file names, not paths. File.list returns null when the path is not a
	 * readable directory.
	 */
	private String[] getPredefinedConfigs() {
		String path = PowerAnalysisSolution.getPath();
		File dir = new File(path);
		assert(dir.isDirectory());
		
		String[] cfgs = dir.list(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String name) {
				if (name.endsWith(".ccxml")) // filter
					return true;
				else
					return false;
			}			
		});
		
		return cfgs;
	}
	
	/**
	 * Lets detection run inside ProgressMonitorDialog; result starts empty, so a run that throws
	 * still leaves an empty list to read.
	 */
	private class DetectProgress implements IRunnableWithProgress {
		ArrayList<DSManager.DSAppConfig> result = new ArrayList<DSManager.DSAppConfig>();

		String exclude;
		public DetectProgress(String exclude){
			this.exclude = exclude;
		}
		
		@Override
		public void run(IProgressMonitor monitor)
				throws InvocationTargetException, InterruptedException {
			result =  detectCfg(exclude, monitor);
		}
	}
	
	/**
	 * Shows a progress dialog only when an active window with a shell exists, otherwise detects
	 * without a monitor. The dialog runs the work forked and not cancelable; an
	 * InvocationTargetException or InterruptedException yields an empty list.
	 */
	private ArrayList<DSManager.DSAppConfig> detectCfg (String exclude) {
		ArrayList<DSManager.DSAppConfig> result = new ArrayList<DSManager.DSAppConfig>();
		if ( RtaPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow() == null
				|| RtaPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell() == null)
			result = detectCfg(exclude, null);
		else {
			DetectProgress progress = new DetectProgress(exclude);
			try {
				(new ProgressMonitorDialog(RtaPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell())).run(true, false, progress);
				result = progress.result;
			}
			catch (InvocationTargetException | InterruptedException e) { }
		}

		return result;
	}
	
	/**
	 * Launches a hidden session for each predefined configuration, keeps those that are configured
	 * and for which testConnection reports a mode, and ends the session after each test. A null or
	 * empty exclude disables skipping. Progress is counted before the skip check, so the total
	 * always equals cfgs.length. Example: with three files, one of them the path already tried, at
	 * most two sessions are launched.
	 */
	private ArrayList<DSManager.DSAppConfig> detectCfg (String exclude, IProgressMonitor monitor) {
		ArrayList<DSManager.DSAppConfig> result = new ArrayList<DSManager.DSAppConfig>();
		
		String[] cfgs = getPredefinedConfigs();
		String dir = PowerAnalysisSolution.getPath();
		
		if (monitor != null)
			monitor.beginTask("Detecting EnergyTrace pod ...", cfgs.length);
		for (String cfg : cfgs) {
			if (monitor != null) {
				monitor.worked(1);
				monitor.subTask(cfg);
			}

			// The exclude test matches against this full path, which launchHiddenDS builds the
			// same way from the directory and file name.
			cfg = dir + File.separator + cfg;
			if (exclude != null && !exclude.isEmpty() && cfg.contains(exclude))
				continue;
			
			DSManager.DSApp _ds = PowerActivity.getDefault().launchHiddenDS(cfg);
			if (_ds == null || !_ds.isConfigured())
				continue;
			
			Transport.ETMode supportedMode = Transport.testConnection(null);
			if (supportedMode != null) {
				// The config records the session with set before that session is terminated below;
				// launchHiddenDS later relaunches a chosen config from its ccxml.
				DSManager.DSAppConfig _appCfg = new DSManager.DSAppConfig(cfg, null, null, null);
				_appCfg.set(_ds);
				result.add(_appCfg);
			}
			
			// Ending each tested session means the next configuration starts without a hidden
			// session already open.
			PowerActivity.getDefault().terminateHiddenDS();
		}
		
		if (monitor != null)
			monitor.done();
		
		return result;
	}
	
	/**
	 * Set only by launchHiddenDS and null whenever it returns false; preNonDebugStartup reads the
	 * connection from it.
	 */
	private DSManager.DSAppConfig dsAppCfg = null;		// cache for auto-detection
	
	/**
	 * First tries the configured ccxml: success needs a configured session and a mode from
	 * testConnection, and any exception counts as failure. On failure the other predefined configs
	 * are probed and an error dialog lists the detected connections. If the user presses OK with a
	 * selection, that config is relaunched and counts as success when its session is configured;
	 * the connection is not tested again.
	 */
	private boolean launchHiddenDS() {
		boolean _OK = false;
		// 1. create a DS. if it opens ok, return 'true'. Otherwise, 'false'
		String ccxmlPath = "";
		DSManager.DSApp _ds = null;
		dsAppCfg = null;
		
		try {
			String dir = PowerAnalysisSolution.getPath();
			String name = getCCXMLName();
			assert(name != null);
			ccxmlPath = dir + File.separator + name;
			_ds = PowerActivity.getDefault().launchHiddenDS(ccxmlPath);
			dsAppCfg = new DSManager.DSAppConfig(ccxmlPath);
			if (_ds != null)
				dsAppCfg.set(_ds);
			if (_ds == null)
				assert(false);
			else if (!_ds.isConfigured())
				_OK = false;
			else {
				Transport.ETMode supportedMode = Transport.testConnection(null);
				if (supportedMode != null)
					_OK = true;
				else {
					_OK = false;
					terminateHiddenDS();
				}
			}
		} catch (Exception e) { _OK = false; }
		
		boolean doAutoDetect = true;
		String _msg = null, _suggestion = null;
		// Built from the runtime target connection before the outcome is known, but only shown
		// when the first attempt failed.
		String _conn = getRuntimeParameter().getTargetConnection().getLabel();
		_msg = "Error communicating with " + _conn;
		if (!_OK) {
			if (!doAutoDetect) {	// for dialog test
				Dialog _dialog = DSManager.createDSDialog(dsAppCfg, _msg, _suggestion, null);
				_dialog.open();
			}
			else {	// auto-detect
				ArrayList<DSManager.DSAppConfig> _validCfgs = detectCfg(ccxmlPath);
				String[] _validCfgLabels = null;
				// Labels stay null when nothing is detected. Index i of the labels matches index i
				// of _validCfgs, so the selected index maps straight back: with two detected
				// configs, choosing index 1 picks _validCfgs.get(1).
				if (!_validCfgs.isEmpty()) {
					int len = _validCfgs.size();
					_validCfgLabels = new String[len];
					for (int i=0; i < len; i++)
						_validCfgLabels[i] = _validCfgs.get(i).getConnection();
				}
				
				// Error dialog offering the detected connections
				DSManager.DSDialog _dialog = DSManager.createDSDialog(dsAppCfg, _msg, _suggestion, _validCfgLabels);
				int rcode = _dialog.open();
				if (rcode == Window.OK) {
					int selected = _dialog.getSelectedIdx();
					if (selected >= 0) {
						dsAppCfg = _validCfgs.get(selected);
						
						_ds = PowerActivity.getDefault().launchHiddenDS(dsAppCfg.getCcxml());
						assert(_ds != null);
						if (_ds == null)
							_OK = false;
						else if (!_ds.isConfigured())
							_OK = false;
						else
							_OK = true;
					}
				}
			}
		}
		
		// Keeps the rule that a failed launch leaves no cached config, even after the dialog
		// changed it.
		if (!_OK)		// make it 'null' after this point
			dsAppCfg = null;
		
		return _OK;
	}
	
	/**
	 * Returns true only when PowerActivity reports that something was terminated; an exception
	 * gives false.
	 */
	private boolean terminateHiddenDS() {
		boolean actionTaken = false;
		try {
			actionTaken = PowerActivity.getDefault().terminateHiddenDS();
		} catch (Exception e) { }
		return actionTaken;
	}
	
	/**
	 * The hidden-session path runs only when no CPU is tracked and no-debugger mode is not already
	 * set, so a later call in no-debugger mode skips the dialogs. The perspective is switched
	 * before the view is posted.
	 */
	public void startupDashboard () {
		if (isCpuListEmpty() && !getRuntimeParameter().isNoDebugger()) {
			boolean okToLaunch = preNonDebugStartup();
			if (!okToLaunch)
				return;
		}
		if (dashboardAction != null)
			dashboardAction.switchOperationPerspective();
		showDashboard();		
	}
	
	/**
	 * show Dashboard, in ASYNC mode on the UI thread, and register a dispose listener for clean up.
	 */
	public void showDashboard() {
		// The can-open flag stays true from this call until the posted runnable has shown the
		// view, then is reset on the UI thread.
		final IWorkbench wb = RtaPlugin.getDefault().getWorkbench();
		Dashboard.setCanOpen(true);
		wb.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				String viewID = Dashboard.getViewID();
				PowerAnalysisSolution.showView(viewID, wb.getActiveWorkbenchWindow());
				Dashboard.setCanOpen(false);

				// terminates the hidden debug session when the Dashboard is disposed
				Dashboard.getInstance().addDisposeListener(dashboardDisposeListener);
			}
		});	
	}

	/**
	 * Marks the Dashboard as to be closed before closing it; does nothing when there is no
	 * instance.
	 */
	public void teardownDashboard() {
		Dashboard active = null;

		if(Dashboard.getInstance() != null) {
			active = Dashboard.getInstance();
			Dashboard.getInstance().setToBeClosed(true);
			active.close();
		}
		return;
	}	
	
	/**
	 * The map is cleared only after the loop, because removing entries while iterating keySet
	 * would throw ConcurrentModificationException.
	 */
	public void onDebuggerTerminated() {
		for (String cpuName : cpuHandlers.keySet()) {
			IDECPUEventListener _cpuListener = cpuHandlers.get(cpuName);
			_cpuListener.terminate();
		}
		cpuHandlers.clear();
		clearEndpointInfo();
		teardownDashboard();
	}
	
	private void clearEndpointInfo () {
		EndpointInfoStore endpointInfoStore = UIALogSource.getTargetMetadataStore().getEndpointInfoStore();
		if (endpointInfoStore != null) {
			endpointInfoStore.clear();
		}
	}
	
	/**
	 * The index is the map size minus one when the CPU connects. Example: after a second handler
	 * is added, size 2 gives CpuInfo(1). Nothing is added when the store is null.
	 */
	private void addEndpointInfo(IDECPU cpu) {
		EndpointInfoStore endpointInfoStore = UIALogSource.getTargetMetadataStore().getEndpointInfoStore();
		if (endpointInfoStore != null) {
			int numCpus = cpuHandlers.size();			
			CpuInfo cpuInfo = new CpuInfo(numCpus-1);
			cpuInfo.setName(cpu.getCPU());
			cpuInfo.setCpuFamily(cpu.getCPUFamily());
			cpuInfo.setCpuSubFamily(cpu.getCPUSubFamily());
			
			endpointInfoStore.add(cpuInfo);
		}		
	}

	/**
	 * A handler is created only for a supported CPU the IDE can resolve by name, and a duplicate
	 * name is ignored. connectionCheck treats a CPU that is already connected like a connect
	 * event. In no-debugger mode with no open Dashboard, the debugger-start path runs even for an
	 * ignored CPU.
	 */
	public void onCpuAdded(String cpu) {
		if (cpu == null)
			return;
		if (!cpuHandlers.containsKey(cpu)) {
			IDECPU idecpu = ide.getCPUByName(cpu);
			if (idecpu != null && isSupported(idecpu)) {
				IDECPUEventListener _cpuListener = new IDECPUEventListener(idecpu);
				cpuHandlers.put(cpu, _cpuListener);
				_cpuListener.connectionCheck();
			}
		}
		
		if (getRuntimeParameter().isNoDebugger() && !Dashboard.isOpened())
			onDebuggerStarted();
	}
	
	/**
	 * Names without a handler are ignored; the handler stops listening before it is dropped from
	 * the map.
	 */
	public void onCpuRemoved(String cpu) {
		if (cpu == null)
			return;
		if (cpuHandlers.containsKey(cpu)) {
			cpuHandlers.get(cpu).terminate();
			cpuHandlers.remove(cpu);
		}
	}
	
	public boolean isSupported(IDECPU cpu) {
		return PowerActivity.isCpuSupported(cpu);
	}

	public boolean isCapable(IDECPU cpu) {		
		return PowerActivity.isCpuCapable(cpu);
	}

	/**
	 * Counts supported CPUs that can trace: tracked ones use their last connection test, untracked
	 * ones ask PowerActivity. Handlers are looked up by toString(). Example: two supported CPUs,
	 * one tracked whose test failed and one untracked that is capable, give 1.
	 */
	public int numSupportedCores() {
		IDECPU[] _cpus = ide.getCPUList();
		int count = 0;
		for (IDECPU _cpu : _cpus) {
			if (isSupported(_cpu)) {
				IDECPUEventListener _cpuHandler = cpuHandlers.get(_cpu.toString());
				if (_cpuHandler != null) {
					if (_cpuHandler.energyTraceCapable)
						count++;
				}
				else {
					if (isCapable(_cpu))
						count++;
				}
			}
		}
		
		return count;
	}
	
	/**
	 * True as soon as a tracked supported CPU's last test reported the D-state mode; untracked
	 * CPUs never count.
	 */
	public boolean isDigitalModeOnly() {
		IDECPU[] _cpus = ide.getCPUList();
		for (IDECPU _cpu : _cpus) {
			if (isSupported(_cpu)) {
				IDECPUEventListener _cpuHandler = cpuHandlers.get(_cpu.toString());
				if (_cpuHandler != null) {
					if (_cpuHandler.energyTraceCapableMode == Transport.ETMode.ET_PROFILING_DSTATE)
						return true;
				}
			}
		}
		
		return false;
	}

	private boolean isCpuListEmpty() {
		return cpuHandlers.isEmpty();
	}
	
	/**
	 * Each ISA is matched by name or id against three families; the counts serve only the sum, so
	 * one match makes it true.
	 */
	public boolean hasSupportedISAInstalled (){
		Set<ISA> setISA = ISA.getInstances();
		Iterator<ISA> itr = setISA.iterator();
		int n430 = 0;
		int n432 = 0;
		int nCortexM = 0;
		while(itr.hasNext()) {
			ISA isa = itr.next();
			String name = isa.getName();
			String id = isa.getId();
			if (name.equals("MSP430") || id.equals("MSP430"))
				n430++;
			else if (name.equals("MSP432") || id.equals("MSP432"))
				n432++;
			else if (name.equals("Cortex M") || id.equals("Cortex M"))
				nCortexM++;
		}
				
		if ( n430+n432+nCortexM > 0 )
			return true;
		else
			return false;
	}
	
	// connection of the first CPU, or null if there is no CPU
	public String getIDEConnection() {
		IDECPU[] _cpus = ide.getCPUList();
		if (_cpus == null || _cpus.length==0)
			return null;
		if (_cpus != null)
			return _cpus[0].getIDEBoard().getIDEConnection().toString();
		return null;
	}
	
	/**
	 * A prefix match, so any connection text starting with this string counts; with no CPU the
	 * connection is null and the result is false.
	 */
	public boolean isConnectionMSP430FET() {
		String conn = getIDEConnection();
		if (conn != null && conn.startsWith("TI MSP430 USB"))
			return true;
		else
			return false;
	}
	
	public boolean isConnectionXDS110() {
		String conn = getIDEConnection();
		if (conn != null && conn.startsWith("Texas Instruments XDS110 USB Debug Probe"))
			return true;
		else
			return false;
	}
	
	/**
	 * Disable reasons are string keys. The device reason is cleared first and added back only when
	 * at least one CPU is tracked and none reported a supported mode, so with no tracked CPU it
	 * stays cleared.
	 */
	public void updateMenuItem() {
		if (dashboardAction == null) 
			return;
		
		// ISA -- 
		String Flag_NoSupportedISA = "No Supported ISA";
		if (!hasSupportedISAInstalled()) {
			dashboardAction.addDisableReason(Flag_NoSupportedISA);
		} else {
			dashboardAction.removeDisableReason(Flag_NoSupportedISA);	
		}
		
		// -- target
		String Flag_NoSupportedDevice = "No supported device";
		dashboardAction.removeDisableReason(Flag_NoSupportedDevice);
		if (!cpuHandlers.isEmpty()) {
			boolean enabled = false;
			for (IDECPUEventListener cpuHandler : cpuHandlers.values()) {
				if (cpuHandler.energyTraceCapable) {
					enabled = true;
					break;
				}
			}
			
			if (!enabled)
				dashboardAction.addDisableReason(Flag_NoSupportedDevice);
		}
	}
	
	/**
	 * Per-CPU state set by onCpuConnected and reset by onCpuDisconnected; the outer menu and
	 * core-count methods read energyTraceCapable and energyTraceCapableMode.
	 */
	public class IDECPUEventListener implements IDECPU.IIDECPUEventListener {
		IDECPU cpu;
		boolean energyTraceCapable = false;		// connection test reported a supported mode
		boolean connected = false;				// CPU is connected
		Transport.ETMode energyTraceCapableMode = null;
		public IDECPUEventListener(IDECPU cpu) {
			this.cpu = cpu;
			initialize();
		}
		
		public void initialize() {
			if (cpu != null) {
				cpu.addEventListener(this);
			}
		}
		
		/**
		 * Clearing cpu turns a later connectionCheck into a no-op.
		 */
		public void terminate() {
			if (cpu != null) {
				cpu.removeEventListener(this);
				cpu = null;
			}
		}
		@Override
		public void onIDECPUEvent(int event) {
			switch (event) {
			case 5:		// CPU connected
				onCpuConnected();
				break;
			case 6:		// CPU disconnected
				onCpuDisconnected();
				break;
			default:
				boolean dotest = false;
				if (dotest)
					Transport.testConnection(cpu.getCPU());
				break;
			}
			// The menu is refreshed after every CPU event so the capability flags set above take
			// effect.
			updateMenuItem();
		}
		
		/**
		 * connected is set even for an unsupported CPU, but only supported ones are tested.
		 * Without a J-state register the mode is analog whatever was reported; otherwise analog or
		 * D-state select Analog or Digital, and any other mode leaves it unchanged. If the
		 * Dashboard is closed, the default endpoint name is set and the auto-start path runs; if
		 * open, powerOn is posted.
		 */
		public void onCpuConnected() {
			this.connected = true;
			
			if (!isSupported(cpu))
				return;
			//get capable mode
			Transport.ETMode modeCapable = Transport.testConnection(cpu.getCPU());
			
			if(modeCapable == null){
				this.energyTraceCapable = false;
				this.energyTraceCapableMode = null;
				return;
			} else {
				this.energyTraceCapable = true;
				this.energyTraceCapableMode = modeCapable;
				if (!MSPPowerAnalyzer.hasJStateReg())	// no J-state register: analog mode only
					getRuntimeParameter().setMode(RuntimeParameter.EnumMode.Analog);
				else if(modeCapable == Transport.ETMode.ET_PROFILING_ANALOG) {
					getRuntimeParameter().setMode(RuntimeParameter.EnumMode.Analog);
				} else if (modeCapable == Transport.ETMode.ET_PROFILING_DSTATE) {
					getRuntimeParameter().setMode(RuntimeParameter.EnumMode.Digital);
				}
			}
			
			addEndpointInfo(cpu);
			// Initialize endpoint name
			
			
			if (!Dashboard.isOpened()) {
				PowerActivity.getDefault().setDefaultEndpointName(cpu.getCPU());		
				onDebuggerStarted();
			}
			else {
				// asyncExec posts powerOn to the display thread, so it runs after this method
				// returns.
				Activator.getDefault().getWorkbench().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						Dashboard.getInstance().powerOn();
					}
				});
			}

		}
		
		/**
		 * Clearing the capability makes updateMenuItem treat this CPU as unable to trace until it
		 * connects again.
		 */
		public void onCpuDisconnected() {
			this.connected = false;
			this.energyTraceCapable = false;
			this.energyTraceCapableMode = null;
			if (!Dashboard.isOpened()) {
				return;
			}
			Dashboard.getInstance().powerOff();

		}
		
		/**
		 * Runs the connect path for a CPU that already reports a target connection when its
		 * handler is created.
		 */
		public void connectionCheck() {
			if (cpu == null)
				return;
			if (cpu.isTargetConnected())
				onCpuConnected();
		}
		
		public Transport.ETMode getCapableMode() {
			return energyTraceCapableMode;
		}

	}
	
	/**
	 * Last activated perspective id, used to look up a leftover Dashboard.
	 */
	String currentPerspectiveID = null; 
	PerspectiveListener perspectiveListener = new PerspectiveListener();
	public class PerspectiveListener implements IPerspectiveListener {
		
		/**
		 * Only covers windows that exist when it is called.
		 */
		public void activate() {
			for (IWorkbenchWindow workbenchWindow : PlatformUI.getWorkbench().getWorkbenchWindows())
				workbenchWindow.addPerspectiveListener(this);
		}
		
		public void deactivate() {
			for (IWorkbenchWindow workbenchWindow : PlatformUI.getWorkbench().getWorkbenchWindows())
				workbenchWindow.removePerspectiveListener(this);
		}
		
		// closes a leftover Dashboard of the activated perspective
		@Override
		public void perspectiveActivated(IWorkbenchPage page,
				IPerspectiveDescriptor perspective) {
			// At most one leftover Dashboard is expected for a perspective; the first one found is
			// closed.
			if (perspective == null || perspective.getId() == null)
				return;
			currentPerspectiveID = perspective.getId();
			
			ArrayList<Dashboard> zombies = Dashboard.getZombies(currentPerspectiveID);
			if (!zombies.isEmpty()) {
				assert(zombies.size()<=1);
				zombies.get(0).close();
			}
			
			return;
		}

		@Override
		public void perspectiveChanged(IWorkbenchPage page,
				IPerspectiveDescriptor perspective, String changeId) { }
	}

	// for no-debugger mode, before launching a debug session, close Dashboard and hiddenDS
	ETCCSLaunchListener etCCSLaunchListener = new ETCCSLaunchListener();
	/**
	 * canLaunch always returns true. Cleanup runs only while a hidden session exists: no-debugger
	 * mode is cleared, perspective restore is turned off, the Dashboard is closed, and then the
	 * hidden session ends.
	 */
	class ETCCSLaunchListener implements CCSLaunchEvents.ICCSLaunchListener {
		@Override
		public boolean canLaunch(ILaunchConfiguration config) {
			boolean ok = true;
			
			if (PowerActivity.getDefault().getHiddenDsApp() != null) {
				// non-dbg mode off
				getRuntimeParameter().setNoDebugger(false);
				getRuntimeParameter().setNoDebuggerConnection(null);
				
				if (dashboardAction != null)
					dashboardAction.setNoRestorePerspective();
				teardownDashboard();
				terminateHiddenDS();
			}
			
			return ok;
		}

		@Override
		public void aboutToLaunch(ILaunchConfiguration config) {
		}
	}	
	
	// stops the activity on low disk space while the Dashboard is open
	DiskSpaceMonitorListener myDiskSpaceMonitorListener = new DiskSpaceMonitorListener();
	public class DiskSpaceMonitorListener implements DiskSpaceMonitor.IListener {
		@Override
		public void onLowDiskSpace() {
			if (!Dashboard.isOpened())
				return;

			PowerActivity.getDefault().onStop();		
		}
	}
	
}
