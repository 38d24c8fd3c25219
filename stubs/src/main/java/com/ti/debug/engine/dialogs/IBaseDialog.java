// Stand-in for a message dialog raised by the debugger.
package com.ti.debug.engine.dialogs;

public interface IBaseDialog {
	enum Icon {
		INFORMATION, WARNING, ERROR
	}

	String getTitle();

	String getMessage();

	Icon getIcon();
}
