// Stand-in for the debugger's board (a connection to one debug probe).
package com.ti.debug.engine;

public interface IDspBoard {
	String getName();

	IDspTasks getDspTasks();
}
