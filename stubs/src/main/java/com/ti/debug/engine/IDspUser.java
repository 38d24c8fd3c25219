// Stand-in for the debugger's user handle on a task (execution control).
package com.ti.debug.engine;

public interface IDspUser {
	void halt();
}
