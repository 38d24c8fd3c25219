/*
 * Builds a grid of field editors over the plug-in's preference store, one editor per
 * RuntimeParameter key. Each combo editor gets label/value pairs made from an enum, and the value
 * half is what gets stored. The stored form has to match what PreferenceInitializer writes as
 * defaults. That is the string id for the mode and the enum constant's name for connection, device
 * and shunt.
 */
package com.ti.dvt.energytrace.preferences;

import com.ti.dvt.energytrace.Activator;
import com.ti.dvt.energytrace.core.RuntimeParameter;
import com.ti.dvt.energytrace.core.RuntimeParameter.EnumMode;
import com.ti.dvt.energytrace.core.RuntimeParameter.EnumShuntCurrent;
import com.ti.dvt.energytrace.core.RuntimeParameter.EnumTargetConnection;
import com.ti.dvt.energytrace.core.RuntimeParameter.EnumTargetDevice;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page "com.ti.dvt.energytrace.preferences.page": one field per key that
 * Activator.Config.applyPreferences reads. A change reaches the RuntimeParameter through the
 * store's property change listener in Activator.Config.
 */
public class EnergyTracePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public EnergyTracePreferencePage() {
		super(GRID);
		// Field editors load from and save to this store, so it must be set before
		// createFieldEditors runs.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription(Activator.ProductNameTM + " settings");
	}

	/**
	 * Nothing to prepare here, because the store is already set in the constructor.
	 */
	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		// ComboFieldEditor shows the first element of each pair and stores the second, so the mode
		// key holds getStrId(), not the trademark label.
		EnumMode[] modes = EnumMode.values();
		String[][] modeChoices = new String[modes.length][];
		for (int i = 0; i < modes.length; i++)
			modeChoices[i] = new String[] { modes[i].getTradeMarkName(), modes[i].getStrId() };
		addField(new ComboFieldEditor(RuntimeParameter.P_Mode, "Mode", modeChoices, getFieldEditorParent()));
		addField(new BooleanFieldEditor(RuntimeParameter.P_AutoStart, "Enable", getFieldEditorParent()));

		// The only choice offered is the fresh RuntimeParameter's default battery, used as both
		// label and stored value, so no other cell type can be picked here.
		String battery = new RuntimeParameter().getBattery().getName();
		addField(new ComboFieldEditor(RuntimeParameter.P_CellType, "Battery type",
				new String[][] { { battery, battery } }, getFieldEditorParent()));
		// A string editor rather than a numeric one accepts any text; the preference test shows
		// that a non-number such as "abc" turns into a NaN voltage.
		addField(new StringFieldEditor(RuntimeParameter.P_CellVoltage, "Battery voltage (V)", getFieldEditorParent()));
		// IntegerFieldEditor rejects empty or non-integer input, which is why the initializer
		// stores capacity cast to int.
		addField(new IntegerFieldEditor(RuntimeParameter.P_CellCapacity, "Battery capacity (mAh)", getFieldEditorParent()));
		// Plain string editors allow an empty value, which the initializer uses as the unset
		// default for these three fields.
		addField(new StringFieldEditor(RuntimeParameter.P_CellSelfDischarge, "Self discharge (% per month)", getFieldEditorParent()));
		addField(new StringFieldEditor(RuntimeParameter.P_CellPeakCurrentPulse, "Peak pulse current (mA)", getFieldEditorParent()));
		addField(new StringFieldEditor(RuntimeParameter.P_CellPeakCurrentContinuous, "Peak continuous current (mA)", getFieldEditorParent()));
		addField(new IntegerFieldEditor(RuntimeParameter.P_CellLifetime, "Battery lifetime (days)", getFieldEditorParent()));

		EnumTargetConnection[] conns = EnumTargetConnection.values();
		String[][] connChoices = new String[conns.length][];
		for (int i = 0; i < conns.length; i++)
			connChoices[i] = new String[] { conns[i].getLabel(), conns[i].name() };
		addField(new ComboFieldEditor(RuntimeParameter.P_TargetConnection, "Target connection", connChoices, getFieldEditorParent()));

		EnumTargetDevice[] devices = EnumTargetDevice.values();
		String[][] deviceChoices = new String[devices.length][];
		for (int i = 0; i < devices.length; i++)
			deviceChoices[i] = new String[] { devices[i].getLabel(), devices[i].name() };
		addField(new ComboFieldEditor(RuntimeParameter.P_TargetDevice, "Target device", deviceChoices, getFieldEditorParent()));
		addField(new StringFieldEditor(RuntimeParameter.P_TargetVoltage, "Target voltage (V)", getFieldEditorParent()));

		EnumShuntCurrent[] shunts = EnumShuntCurrent.values();
		String[][] shuntChoices = new String[shunts.length][];
		for (int i = 0; i < shunts.length; i++)
			shuntChoices[i] = new String[] { shunts[i].getDescription(), shunts[i].name() };
		addField(new ComboFieldEditor(RuntimeParameter.P_ShuntCurrent, "Shunt current", shuntChoices, getFieldEditorParent()));

		addField(new BooleanFieldEditor(RuntimeParameter.P_SaveCST, "Save function profile (.cstcmd) with a session", getFieldEditorParent()));
		addField(new BooleanFieldEditor(RuntimeParameter.P_SaveCSV, "Save raw data (.csv) with a session", getFieldEditorParent()));
	}
}
