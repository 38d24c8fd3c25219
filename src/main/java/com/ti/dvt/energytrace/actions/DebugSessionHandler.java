/*
 * Follows debugger and CPU events from the IDE adapter, keeps per-CPU program and project details,
 * and forwards program-load, run and halt changes to the current PowerActivity. The single handler
 * is built on demand. Setting a non-null activity runs initialize, which replaces the IDE listener
 * and creates CPU listeners for the supported CPUs on the first board. Setting null detaches every
 * listener. IDE events then add or drop CPU listeners by name, while each CPU listener caches its
 * program file, project and location until a load or disconnect clears them. The query methods
 * fall back to any registered CPU when no name is given.
 */
package com.ti.dvt.energytrace.actions;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.dvt.energytrace.Activator;
import com.ti.dvt.energytrace.af.PowerActivity;
import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDEBoard;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.ideadapter.IDESymbolFile;

import java.util.HashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;

public class DebugSessionHandler {

	/**
	 * onHalted and onRunning compare against this state so that repeated events are dropped.
	 */
	static enum CPUState {
		Unknown, Error, Disconnected, Connected, Reset, Loaded, Running, FreeRunning, Halted
	}
	
	private static DebugSessionHandler debugDebugSessionHandler = null;
	/**
	 * Built on the first call; every later call returns the same object.
	 */
	public static DebugSessionHandler getInstance() {
		if (debugDebugSessionHandler == null)
			debugDebugSessionHandler = new DebugSessionHandler();
		return debugDebugSessionHandler;
	}
	
	public static abstract class BaseListener {
		boolean registered = false;
		public boolean isRegistered() {
			return registered;
		}
		public void setRegistered(boolean state) {
			registered = state;
		}
		public abstract void initialize();
		public abstract void terminate();
	}
	
	/**
	 * Written by IDEListener.initialize and read by onCpuAdded to look up CPUs by name; it stays
	 * null when no current IDE is found.
	 */
	IDE ide = null;
	public class IDEListener extends BaseListener implements IDE.IIDEEventListener {

		@Override
		public void initialize() {
			ide = IDEAdapterManager.getCurrentIDE();
			if (ide != null)
				ide.addEventListener(this);
		}

		@Override
		public void terminate() {
			if (ide != null)
				ide.removeEventListener(this);
			ide = null;
		}
		@Override
		public void onIDEEvent(int event, String data) {
			// Event codes without a case are ignored.
			switch (event) {
			case 0:
				onDebuggerStarted();
				break;
			case 1:
				onDebuggerTerminated();
				break;					
			case 5:
				onCpuChange( data);
				break;
			case 6:
				onCpuAdded( data);
				break;
			case 7:
				onCpuRemoved( data);
				break;
			}
		}
		
	}
	
	void initialize() {
		// Terminating the previous listener first keeps repeated initialize calls from leaving two
		// IDE listeners attached.
		if (ideHandler != null) {
			ideHandler.terminate();
			ideHandler = null;
		}
		ideHandler = new IDEListener();
		ideHandler.initialize();

		if (ide == null)
			return;
			
		IDEBoard[] boards = ide.getBoardList();
		if (boards == null || boards.length<1)
			return;
	
		// Only the first board is scanned for CPUs.
		IDEBoard firstBoard= boards[0];
		IDECPU[] cpus = firstBoard.getCPUList();
		if (cpus == null)
			return;
		int supported = 0;
		for (IDECPU cpu: cpus)
			if (PowerActivity.isCpuSupported(cpu)) {
				supported++;
				assert (supported==1);
				String cpuFullName = cpu.toString();
				// onCpuAdded creates the listener, and onCpuChange also makes this CPU current and
				// tells the activity; the assert expects at most one supported CPU.
				onCpuAdded(cpuFullName);
				onCpuChange(cpuFullName);
			}
	}
	
	public class IDECPUEventListener extends BaseListener implements IDECPU.IIDECPUEventListener  {
		IDECPU cpu;
		boolean connected = false;
		boolean loaded = false;
		boolean loading = false;
		CPUState state = CPUState.Unknown;
		String programFile = null;
		String projectLoc = null;
		IProject project = null;

		
		public IDECPUEventListener(IDECPU cpu) {
			this.cpu = cpu;
			// Attaches to the CPU as soon as it is built.
			initialize();
		}
		@Override
		public void initialize() {
			if (cpu != null) 
				cpu.addEventListener(this);
		}

		@Override
		public void terminate() {
			if (cpu != null)  {
				cpu.removeEventListener(this);
				cpu = null;
			}
		}

		@Override
		public void onIDECPUEvent(int event) {
			Activator.getLogger().fine("CPU Event: " +event);
	    // When running without a debugger, every CPU event is logged and then ignored.
	    if (Activator.getDefault().getRuntimeParameter().isNoDebugger())
	    	return;
			switch (event) {
			case 0:
			case 8:
				onProgramLoaded();
				break;
			// Codes with no case of their own land here and mark a load in progress; the codes
			// listed at the end are dropped without effect.
			default:
				onProgramLoading();
				break;
			case 1:
			case 11:
				// Clears the cached program file and location; the loading flag is left as it was.
				programFile = null;
				projectLoc = null;
				break;
			case 5:
				onConnected();
				break;
			case 6:
				onDisconnected();
				break;
			case 9:
				onRestart();
				break;
			case 14:
				onFatel();
				break;
			case 7:
				onReset();
				break;
			case 3:
				onRunning();
				break;
			case 2:
				onHalted();
				break;
				
			case 4:
			case 12:
			case 13:
			case 15:
			case 16:
				break;
			}
		}

		public void onProgramLoading() {
			// While this is true, onHalted and onRunning return early, until onProgramLoaded
			// clears it.
			loading = true;
			programFile = null;
			projectLoc = null;
		}
		public void onProgramLoaded() {
			loading = false;
			programFile = null;
			project = null;
			projectLoc = null;
			if (cpu == null)
				return;
			// Refills the caches; loaded is true only when the first symbol file has a name. The
			// activity is then told about the program, possibly null, and reset.
			getProgramFile();
			getProjectLoc();
			loaded = programFile != null;
			if (activity != null) {
		  	activity.onProgramLoaded(programFile);
		  	activity.onReset();
			}
		}
		public String getProgramFile() {
			if (programFile != null)
				return programFile;
		  String newProgramName = null;
			// Only the first symbol file is used; a missing name leaves the cache null, so the
			// next call asks the CPU again.
			IDESymbolFile[] symFiles = cpu.getSymbolFileList();
			if (symFiles != null && symFiles.length>0) {
		    newProgramName = symFiles[0].getFileName();
		    if (newProgramName != null)
				  	programFile = newProgramName;
		    	}
			return programFile;
		}
		
		public String getProjectLoc() {
			if (projectLoc != null)
				return projectLoc;
			getProject();
			if (project != null)
				projectLoc = this.project.getLocation().toOSString();
			return projectLoc;
		}
		public IProject getProject()
		{
			if (project != null)
				return project;
		  String programFile = getProgramFile();
		  if (programFile == null)
		  	return null;
		  Path path = new Path(programFile);
		  // Looks up the project that owns the build artifact at that path; a null result is not
		  // cached, so later calls retry.
		  project = ProjectCoreUtils.findBuildArtifactOwner(path);
			return project;
		}

		public void onHalted() {
			if (loading)
				return;
			// Halt is forwarded once per transition; a second halt in a row is dropped.
			if (state == CPUState.Halted)
				return;
			state = CPUState.Halted;
		  if (activity != null) 
		  	activity.onStop();
		}
		
		public void onRunning() {
			if (loading)
				return;
			if (state == CPUState.Running)
				return;
			state = CPUState.Running;
			// The state becomes FreeRunning or Running from the target state, and the config's
			// free-running flag is set only when an activity exists.
			int targetRunningState = cpu.getTargetRunningState();
			// 2 means the target is free running
			if (targetRunningState == 2) 
				state = CPUState.FreeRunning;
		  if (activity != null) {
		  	Activator.getDefault().getConfig().setFreeRunning(state == CPUState.FreeRunning);
		  	activity.onRun();
		  }
		}
		public void onConnected() {
			connected = true;
			state = CPUState.Connected;
		}
		public void onDisconnected() {
			connected = false;
			state = CPUState.Disconnected;
			programFile = null;
			projectLoc = null;
		}
		public void onReset() {
			
		}
		public void onRestart() {
			
		}
		public void onFatel() {
			state = CPUState.Error;
		}
	}
	
	IDEListener ideHandler = null;
	/**
	 * Keyed by the CPU name exactly as passed in events, or by cpu.toString() during initialize.
	 */
	HashMap<String, IDECPUEventListener> cpuHandlers = new HashMap<String, IDECPUEventListener>();
	public void onDebuggerStarted() {
		// Starting the debugger discards every CPU listener, just as termination does; new ones
		// come from later CPU events.
		onDebuggerTerminated();
	}
	public void onDebuggerTerminated() {
		for (String cpuName: cpuHandlers.keySet()) {
			cpuHandlers.get(cpuName).terminate();
		}
		cpuHandlers.clear();
	}
	String currentCPU;
	PowerActivity activity;
	
	public void onCpuChange(String cpu) {
		// The current CPU is recorded and the activity is told even when the name is null; a null
		// name adds no listener.
		currentCPU = cpu;
		if (activity != null)
			activity.onCpuChange(cpu);
		if (cpu == null)
			return;
		onCpuAdded(cpu);
	}
	public void onCpuAdded(String cpu) {
		if (cpu == null)
			return;
		// A name already present is ignored, so each CPU name has one listener.
		if (cpuHandlers.containsKey(cpu))
			return;
		IDECPU idecpu = ide.getCPUByName(cpu);
		if (idecpu != null)
			cpuHandlers.put(cpu, new IDECPUEventListener(idecpu));
	}
	public void onCpuRemoved(String cpu) {
		if (cpu == null)
			return;
		if (cpuHandlers.containsKey(cpu)) {
			cpuHandlers.get(cpu).terminate();
			cpuHandlers.remove(cpu);
		}
	}

	IDECPUEventListener getCpuHandler(String cpu) {
		// With no name, the first key in HashMap iteration order is used; that order is
		// unspecified when several CPUs are registered.
		if (cpu == null && cpuHandlers.keySet().iterator().hasNext())
			cpu = cpuHandlers.keySet().iterator().next();
		if (cpu == null)
			return null;
		return cpuHandlers.get(cpu);
	}
	public String getLoadedProgram(String cpu) {
		IDECPUEventListener hcpu = getCpuHandler(cpu);
		if (hcpu != null)
			return hcpu.getProgramFile();
		return null;
	}
	public String getProjectPath(String cpu) {
		IDECPUEventListener hcpu = getCpuHandler(cpu);
		if (hcpu != null) 
			return hcpu.getProjectLoc();
		return null;
	}
	public IProject getProject(String cpu) {
		IDECPUEventListener hcpu = getCpuHandler(cpu);
		if (hcpu != null) 
			return hcpu.getProject();
		return null;
	}

	public void setActivity(PowerActivity activity) {
		this.activity  = activity;
		// A null activity detaches the IDE listener and all CPU listeners; otherwise initialize
		// rebuilds them.
		if (activity == null) {
			if (ideHandler != null)
				ideHandler.terminate();
			ideHandler = null;
			for (String cpuName: cpuHandlers.keySet()) {
				cpuHandlers.get(cpuName).terminate();
			}
			cpuHandlers.clear();
			return;
		}
		initialize();
	}
	public PowerActivity getActivity() {
		return activity;
	}
}
