// Stand-in for the debugger's list of tasks (CPUs) on a board.
package com.ti.debug.engine;

public interface IDspTasks {
	int getCount();

	IDspTask getItem(int index);
}
