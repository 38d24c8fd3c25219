// Stand-in for the debugger's task (one CPU of a board).
package com.ti.debug.engine;

import com.ti.debug.engine.datastream.IStreamFactory;

public interface IDspTask {
	String getName();

	/** Board and CPU name, "board/cpu". */
	String getFullPathName();

	IDspUser createDspUser();

	ITargetState getTargetState();

	IRegisterServer getRegisterServer();

	/** The probe's data streams. */
	IStreamFactory getStreamFactory();
}
