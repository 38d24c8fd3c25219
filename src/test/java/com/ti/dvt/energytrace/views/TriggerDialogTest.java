package com.ti.dvt.energytrace.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class TriggerDialogTest {

	/**
	 * Job 7: the favourites' remove does nothing while none is selected; a favourite with an empty
	 * start side clears the start condition and sets the stop one. (The favourites' combo and remove
	 * button are made here: their icons need the plug-in's bundle.)
	 */
	@Test
	public void favoritesRemoveAndSelect() {
		Shell shell = new Shell(Display.getDefault());
		try {
			TriggerDialog dialog = new TriggerDialog(shell, null);
			dialog.setDvtExpStart("Energy >= 5");
			dialog.create();
			dialog.favorites = new HashMap<String, String[]>();
			dialog.favorites.put("stop only", new String[] { "", "Voltage >= 1500 | Halt" });
			dialog.comboFav = new Combo(shell, SWT.READ_ONLY);
			dialog.comboFav.add("stop only");
			Button remove = new Button(shell, SWT.PUSH);
			remove.setData("sid", "remove");
			remove.addSelectionListener(dialog.addRemoveListener);
			remove.notifyListeners(SWT.Selection, new Event());
			assertEquals(1, dialog.comboFav.getItemCount());

			dialog.comboFav.setData("sid", "select");
			dialog.comboFav.addSelectionListener(dialog.addRemoveListener);
			dialog.comboFav.select(0);
			dialog.comboFav.notifyListeners(SWT.Selection, new Event());
			assertEquals("", dialog.expStart.getText());
			assertEquals("Voltage >= 1500 mV", dialog.expStop.getText());
			dialog.okPressed();
			assertNull(dialog.getDvtExpStart());
			assertEquals("Voltage >= 1500 | Halt", dialog.getDvtExpStop());
		} finally {
			shell.dispose();
		}
	}
}
