// Stand-in for the C/C++ debugger's disassembly view (view id org.eclipse.cdt.dsf.debug.ui.disassembly.view).
package org.eclipse.cdt.dsf.debug.internal.ui.disassembly;

import java.math.BigInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

/** Shows the address it was last asked to go to. */
public class DisassemblyView extends ViewPart {
	private Label label;

	@Override
	public void createPartControl(Composite parent) {
		label = new Label(parent, SWT.NONE);
		label.setText("No address");
	}

	@Override
	public void setFocus() {
		label.setFocus();
	}

	public void gotoAddress(BigInteger address) {
		label.setText("Address: 0x" + address.toString(16).toUpperCase());
		label.getParent().layout();
	}
}
