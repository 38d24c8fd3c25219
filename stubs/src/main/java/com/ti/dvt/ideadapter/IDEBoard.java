// Stand-in for the DVT IDE adapter's board: the debug probe connection with its one CPU.
package com.ti.dvt.ideadapter;

import com.ti.debug.engine.Debugger;

public class IDEBoard {
	private final Debugger.Board board;
	private final IDECPU cpu;

	IDEBoard(Debugger.Board board) {
		this.board = board;
		this.cpu = new IDECPU(this, board.getTask());
	}

	/** The connection (debug probe) name. */
	public String getIDEConnection() {
		return board.getConnection();
	}

	public IDECPU[] getCPUList() {
		return new IDECPU[] { cpu };
	}

	IDECPU getCPU() {
		return cpu;
	}
}
