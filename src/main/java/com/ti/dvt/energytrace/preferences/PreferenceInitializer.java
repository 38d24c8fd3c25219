package com.ti.dvt.energytrace.preferences;

import com.ti.dvt.energytrace.Activator;
import com.ti.dvt.energytrace.core.RuntimeParameter;
import com.ti.dvt.energytrace.core.RuntimeParameter.EnumMode;
import com.ti.dvt.energytrace.core.RuntimeParameter.EnumShuntCurrent;
import com.ti.dvt.energytrace.core.RuntimeParameter.EnumTargetConnection;
import com.ti.dvt.energytrace.core.RuntimeParameter.EnumTargetDevice;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Default values of the preference page's keys: a fresh workspace starts with the XDS110
 * connection, an MSP430 device and the RuntimeParameter's default battery.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	@Override
	public void initializeDefaultPreferences() {
		setDefaults(Activator.getDefault().getPreferenceStore());
	}

	/** Sets the default of each key that Activator.Config.applyPreferences reads. */
	public static void setDefaults(IPreferenceStore store) {
		RuntimeParameter.Battery battery = new RuntimeParameter().getBattery();

		store.setDefault(RuntimeParameter.P_Mode, EnumMode.Analog_PC_PERIF.getStrId());
		store.setDefault(RuntimeParameter.P_AutoStart, true);
		store.setDefault(RuntimeParameter.P_CellType, battery.getName());
		store.setDefault(RuntimeParameter.P_CellVoltage, Double.toString(battery.getVoltage()));
		store.setDefault(RuntimeParameter.P_CellCapacity, (int) battery.getCapacity());
		// empty means unset (NaN), as in the RuntimeParameter's default battery
		store.setDefault(RuntimeParameter.P_CellSelfDischarge, "");
		store.setDefault(RuntimeParameter.P_CellPeakCurrentPulse, "");
		store.setDefault(RuntimeParameter.P_CellPeakCurrentContinuous, "");
		store.setDefault(RuntimeParameter.P_CellLifetime, 0);
		store.setDefault(RuntimeParameter.P_TargetConnection, EnumTargetConnection.XDS110.name());
		store.setDefault(RuntimeParameter.P_TargetDevice, EnumTargetDevice.MSP430.name());
		store.setDefault(RuntimeParameter.P_TargetVoltage, 3.3);
		store.setDefault(RuntimeParameter.P_ShuntCurrent, EnumShuntCurrent.Low.name());
		store.setDefault(RuntimeParameter.P_SaveCST, false);
		store.setDefault(RuntimeParameter.P_SaveCSV, false);
	}
}
