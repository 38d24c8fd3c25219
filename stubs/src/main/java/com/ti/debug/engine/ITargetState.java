// Stand-in for the debugger's target state.
package com.ti.debug.engine;

public interface ITargetState {
	enum ExecutionState {
		RUNNING, HALTED
	}

	ExecutionState getExecutionState();
}
