// Stand-in for the debugger's board list.
package com.ti.debug.engine;

public interface IDspBoards {
	int getCount();

	IDspBoard getItem(int index);
}
