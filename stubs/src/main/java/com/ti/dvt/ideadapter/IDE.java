// Stand-in for the DVT IDE adapter: the stand-in debugger's debug session (one board, one CPU),
// driven from the "Target" menu.
package com.ti.dvt.ideadapter;

import com.ti.ccstudio.debug.CCSLaunchEvents;
import com.ti.debug.engine.Debugger;
import com.ti.debug.engine.ITargetState.ExecutionState;
import com.ti.dvt.util.install.Install;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * IDE event codes: 0 debugger started, 1 debugger terminated, 6 CPU added (data: the CPU's full
 * name). Settings: energytrace.stub.ccxml (target configuration of the session, default the XDS110
 * one in the DVT folder), energytrace.stub.program (symbol file "Load program" loads, default
 * stubs/data/program.sym).
 */
public class IDE {

	public interface IIDEEventListener {
		void onIDEEvent(int event, String data);
	}

	public static final String CCXML_PROPERTY = "energytrace.stub.ccxml";
	public static final String PROGRAM_PROPERTY = "energytrace.stub.program";

	private static final IDE INSTANCE = new IDE();

	private final CopyOnWriteArrayList<IIDEEventListener> listeners = new CopyOnWriteArrayList<>();
	private volatile IDEBoard board;

	static IDE getDefault() {
		return INSTANCE;
	}

	public void addEventListener(IIDEEventListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeEventListener(IIDEEventListener listener) {
		listeners.remove(listener);
	}

	public IDEBoard[] getBoardList() {
		IDEBoard b = board;
		return b == null ? new IDEBoard[0] : new IDEBoard[] { b };
	}

	public IDECPU[] getCPUList() {
		IDEBoard b = board;
		return b == null ? new IDECPU[0] : b.getCPUList();
	}

	/** The CPU of that full name ("board/cpu") or short name, or null. */
	public IDECPU getCPUByName(String name) {
		for (IDECPU cpu : getCPUList())
			if (cpu.toString().equals(name) || cpu.getCPU().equals(name))
				return cpu;
		return null;
	}

	private void fire(int event, String data) {
		for (IIDEEventListener listener : listeners)
			listener.onIDEEvent(event, data);
	}

	private IDECPU cpu() {
		IDEBoard b = board;
		return b == null ? null : b.getCPU();
	}

	/** Launches the session on the target configuration and connects the CPU (UI thread). */
	public void startSession() {
		if (board != null)
			return;
		CCSLaunchEvents launchEvents = CCSLaunchEvents.instance();
		if (!launchEvents.canLaunch(null))
			return;
		launchEvents.aboutToLaunch(null);

		Debugger app = Debugger.getDefault();
		if (app.isConfigured())
			app.deConfigure(null);
		String ccxml = System.getProperty(CCXML_PROPERTY, Install.getDVTDirectory(IDE.class)
				+ "AnalysisLibrary/DataProviders/EnergyTrace/EnergyTrace_XDS110.ccxml");
		String[] error = { null };
		app.configure(ccxml, e -> error[0] = e.getMessage());
		if (!app.isConfigured()) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Debug session", error[0]);
			return;
		}
		board = new IDEBoard(app.getBoard());
		Debugger.haltListener = () -> PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			if (cpu() != null)
				cpu().fire(2);
		});

		IDECPU cpu = cpu();
		fire(6, cpu.toString());
		cpu.getTask().setExecutionState(ExecutionState.HALTED);
		cpu.setConnected(true);
		cpu.fire(5);
		fire(0, null);
	}

	/** Loads the program's symbol file on the CPU. */
	public void loadProgram() {
		IDECPU cpu = cpu();
		if (cpu == null)
			return;
		cpu.getTask().setExecutionState(ExecutionState.HALTED);
		cpu.setSymbolFile(new File(System.getProperty(PROGRAM_PROPERTY, "stubs/data/program.sym")).getAbsolutePath());
		cpu.fire(0);
	}

	public void run() {
		IDECPU cpu = cpu();
		if (cpu == null || cpu.getTask().getExecutionState() == ExecutionState.RUNNING)
			return;
		cpu.getTask().setExecutionState(ExecutionState.RUNNING);
		cpu.fire(3);
	}

	public void halt() {
		IDECPU cpu = cpu();
		if (cpu == null || cpu.getTask().getExecutionState() == ExecutionState.HALTED)
			return;
		cpu.getTask().setExecutionState(ExecutionState.HALTED);
		cpu.fire(2);
	}

	/** Ends the session and closes the target configuration. */
	public void terminate() {
		if (board == null)
			return;
		fire(1, null);
		Debugger.haltListener = null;
		board = null;
		Debugger.getDefault().deConfigure(null);
	}
}
