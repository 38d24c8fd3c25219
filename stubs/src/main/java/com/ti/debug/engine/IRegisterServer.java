// Stand-in for the debugger's register service of a task.
package com.ti.debug.engine;

public interface IRegisterServer {
	/** @return the register, or null when the device has none of that name */
	IRegister findRegisterByName(String name);
}
