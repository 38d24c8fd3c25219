// Stand-in for the DVT IDE adapter's CPU of a debug session.
package com.ti.dvt.ideadapter;

import com.ti.debug.engine.Debugger;
import com.ti.debug.engine.ITargetState;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A CPU of the stand-in debug session. Event codes: 0 program loaded, 2 halted, 3 running,
 * 5 connected.
 */
public class IDECPU {

	public interface IIDECPUEventListener {
		void onIDECPUEvent(int event);
	}

	private final IDEBoard board;
	private final Debugger.Task task;
	private final CopyOnWriteArrayList<IIDECPUEventListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean connected;
	private volatile IDESymbolFile[] symbolFiles = new IDESymbolFile[0];

	IDECPU(IDEBoard board, Debugger.Task task) {
		this.board = board;
		this.task = task;
	}

	public String getCPU() {
		return task.getName();
	}

	public String getCPUFamily() {
		return task.getFamily();
	}

	public String getCPUSubFamily() {
		return task.getSubFamily();
	}

	public IDEBoard getIDEBoard() {
		return board;
	}

	public boolean isTargetConnected() {
		return connected;
	}

	public IDESymbolFile[] getSymbolFileList() {
		return symbolFiles;
	}

	/** 0 halted, 1 running. */
	public int getTargetRunningState() {
		return task.getExecutionState() == ITargetState.ExecutionState.RUNNING ? 1 : 0;
	}

	public void addEventListener(IIDECPUEventListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeEventListener(IIDECPUEventListener listener) {
		listeners.remove(listener);
	}

	/** The full name, "board/cpu", also used as the CPU's name in IDE events. */
	@Override
	public String toString() {
		return task.getFullPathName();
	}

	Debugger.Task getTask() {
		return task;
	}

	void setConnected(boolean connected) {
		this.connected = connected;
	}

	void setSymbolFile(String file) {
		symbolFiles = new IDESymbolFile[] { new IDESymbolFile(file) };
	}

	void fire(int event) {
		for (IIDECPUEventListener listener : listeners)
			listener.onIDECPUEvent(event);
	}
}
