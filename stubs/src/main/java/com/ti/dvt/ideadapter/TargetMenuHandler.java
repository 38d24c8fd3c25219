// Stand-in for the debugger's debug-session commands: the "Target" menu of the stand-in bundle.
package com.ti.dvt.ideadapter;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

/** Runs the session command named by the last part of the command id (start, load, run, halt, terminate). */
public class TargetMenuHandler extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) {
		IDE ide = IDE.getDefault();
		String id = event.getCommand().getId();
		switch (id.substring(id.lastIndexOf('.') + 1)) {
		case "start" -> ide.startSession();
		case "load" -> ide.loadProgram();
		case "run" -> ide.run();
		case "halt" -> ide.halt();
		case "terminate" -> ide.terminate();
		default -> throw new IllegalArgumentException(id);
		}
		return null;
	}
}
