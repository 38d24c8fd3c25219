// Stand-in for the debugger's application (debug server) interface.
package com.ti.debug.engine;

import com.ti.debug.engine.dialogs.IBaseDialog;
import com.ti.debug.engine.events.ObjectEvent;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.ISimpleEventListener;

import java.util.List;

/** The debug server: configured from a target configuration (.ccxml), it holds the boards. */
public interface IApplication {

	/** Reported to the configure listener when configuration ends; null warnings mean success. */
	class InitializationException extends Exception {
		private static final long serialVersionUID = 1L;
		private final List<String> warnings;

		public InitializationException(List<String> warnings) {
			super(warnings == null || warnings.isEmpty() ? null : warnings.get(0));
			this.warnings = warnings;
		}

		public List<String> getWarnings() {
			return warnings;
		}
	}

	boolean isConfigured();

	/** Opens the target configuration and tells the listener when done (successful or not). */
	void configure(String ccxml, IObjectEventListener<InitializationException> listener);

	/** Closes the configuration and tells the listener when done. */
	void deConfigure(ISimpleEventListener listener);

	IDspBoards getDspBoards();

	/** Raised for each message dialog the debugger shows. */
	ObjectEvent<IBaseDialog> onMessageDialog();
}
