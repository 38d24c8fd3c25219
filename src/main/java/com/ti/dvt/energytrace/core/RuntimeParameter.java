/*
 * Holds runtime settings for energy measurement in a single Properties map of string values, with
 * typed getters and setters that convert enums, booleans and numbers to and from text. Enum
 * accessors store the constant name, except the mode, which is stored as its display string and
 * decoded with fromStringId. Setters for target voltage, connection and device also raise
 * targetParamChanged; nothing in this class clears it. The nested Battery class turns capacity,
 * voltage, self-discharge rate and lifetime into microjoule figures for battery-life and
 * energy-budget estimates.
 */
package com.ti.dvt.energytrace.core;

import java.util.Properties;

/**
 * RuntimeParameter is used to store various runtime parameters used for ET+,
 * battery, etc.
 * 
 **/
public class RuntimeParameter {
	// Property keys
	public static final String P_AutoStart = "AutoStart";
	public static final String P_Mode = "Mode";
	public static final String P_CellType = "CellType";
	public static final String P_CellCapacity = "CellCapacity";
	public static final String P_CellVoltage = "CellVoltage";
	public static final String P_CellPeakCurrentContinuous = "CellPeakCurrentContinuous";
	public static final String P_CellPeakCurrentPulse = "CellPeakCurrentPulse";
	public static final String P_CellSelfDischarge = "CellSelfDischarge";
	public static final String P_CellLifetime = "CellLifetime";
	public static final String P_TargetConnection = "TargetConnection";
	public static final String P_TargetDevice = "TargetDevice";
	public static final String P_TargetVoltage = "TargetVoltage";
	public static final String P_FreeRunning = "FreeRunning";
	public static final String P_NoDebugger = "NoDebugger";
	public static final String P_NoDebuggerConnection = "NoDebuggerConnection";
	public static final String P_CaptureLen = "CaptureLen";
	public static final String P_FilterName = "FilterName";
	public static final String P_AverageLength = "AverageLength";
	public static final String P_DontShowETonlyMessage = "DontShowETonlyMessage";
	public static final String P_ShuntCurrent = "ShuntCurrent";
	public static final String P_SaveCST = "SaveCST";
	public static final String P_SaveCSV = "SaveCSV";

	/* EnumMode Definition */
	public enum EnumMode {

		Analog(0, "EnergyTrace"),
		Analog_PC(1, "EnergyTrace+"),
		Analog_PC_PERIF(2, "EnergyTrace++"),
		Digital(3, "DigitalTrace");

		final int id;
		final String strId;

		private EnumMode(int id, String strId) {
			this.id = id;
			this.strId = strId;
		}

		public String getStrId() {
			return strId;
		}

		public String getTradeMarkName() {
			return strId + TradeMark;
		}

		/**
		 * Matches the display string such as "EnergyTrace+", not the constant name, so it is
		 * case-sensitive and returns null for anything unknown.
		 */
		public static EnumMode fromStringId(String id) {
			for (EnumMode mode : values()) {
				if (mode.strId.equals(id)) {
					return mode;
				}
			}
			return null;
		}

		/**
		 * Ranking follows declaration order, Analog < Analog_PC < Analog_PC_PERIF < Digital, so
		 * max(Analog, Digital) gives Digital. A null argument counts as absent and the other one
		 * is returned, which is null if both are null.
		 */
		public static EnumMode max(EnumMode m1, EnumMode m2) {
			if (m1 == null || m2 == null) {
				return (m1 != null) ? m1 : m2;
			}
			return (m1.compareTo(m2) > 0) ? m1 : m2;
		}

		public static EnumMode min(EnumMode m1, EnumMode m2) {
			if (m1 == null || m2 == null) {
				return (m1 != null) ? m1 : m2;
			}
			return (m1.compareTo(m2) < 0) ? m1 : m2;
		}
	}

	/* Shunt Current Definition */
	public enum EnumShuntCurrent {
		Low("Low", "Low current, narrower range higher accuracy"),
		High("High", "High current, wider range lower accuracy");

		/**
		 * The name of the shunt current setting
		 */
		String label;

		/**
		 * The description of the shunt current setting
		 */
		String description;

		private EnumShuntCurrent(String label, String description) {
			this.label = label;
			this.description = description;
		}

		public String getLabel() {
			return label;
		}

		public String getDescription() {
			return description;
		}
	}

	/* TargetConnection Definition */
	public enum EnumTargetConnection {

		USB1("FET USB1", "TI MSP430 USB1"), USB2("FET USB2", "TI MSP430 USB2"), USB3("FET USB3", "TI MSP430 USB3"), XDS110(
				"XDS110", "Texas Instruments XDS110 USB Debug Probe_0");

		/** The name of the target connection **/
		String label;

		/** Debugger ID of the connection */
		String debuggerID;

		private EnumTargetConnection(String label, String debuggerID) {
			this.label = label;
			this.debuggerID = debuggerID;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * Debugger ID of the connection
		 */
		public String getDebuggerID() {
			return debuggerID;
		}

		/**
		 * The match ignores case, so a lower-case "xds110 ..." id still resolves. Null or empty
		 * input returns null without scanning.
		 */
		public static EnumTargetConnection fromDebuggerId(String id) {
			if (id == null || id.isEmpty()) {
				return null;
			}
			for (EnumTargetConnection conn : values()) {
				if (conn.debuggerID.compareToIgnoreCase(id) == 0) {
					return conn;
				}
			}
			return null;
		}
	}

	/* TargetDevice Definition */
	public enum EnumTargetDevice {

		MSP430("MSP430", "MSP430"), MSP432("MSP432", "Cortex_M4_0"), RF432("RF432", "Cortex_M0_0");

		/** The name of the target device **/
		String label;

		/** Debugger ID of the device */
		String debuggerID;

		private EnumTargetDevice(String label, String debuggerID) {
			this.label = label;
			this.debuggerID = debuggerID;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * Debugger ID of the device
		 */
		public String getDebuggerID() {
			return debuggerID;
		}
	}

	/**
	 * Capacity and voltage default to 0, while the optional limits, the discharge rate and the
	 * lifetime start as NaN, which the calculations read as "not set".
	 */
	public static class Battery {
		String name;
		double capacity;
		double voltage;
		double peakCurrentContinuous = Double.NaN;
		double peakCurrentPulse = Double.NaN;
		double dischargeRate = Double.NaN; // In % per month
		double lifetime = Double.NaN; // In days

		public Battery() {
		}

		public Battery(String name) {
			this.name = name;
		}

		public Battery(String name, double capacity, double voltage) {
			this.name = name;
			setCapacity(capacity, voltage);
		}

		/**
		 * Cal life(days)
		 */
		public double calLife(double energyMicroJ, double timeSec) {
			// Self-discharge over the same span is added to the measured energy, so the estimate
			// covers both the load and the cell's own leakage.
			double capMicroJ = getCapacityInMicroJoule();
			double discharged = calDischarged(timeSec);
			energyMicroJ += discharged;

			// Capacity divided by average power gives seconds, and dividing by 86400 gives days.
			// Example: 2.376e9 uJ of capacity and 1000 uJ used in 1 s gives 2.376e6 s, about 27.5
			// days. A timeSec of 0 makes the average power infinite and the result 0.
			return (capMicroJ / (energyMicroJ / timeSec)) / (60 * 60 * 24); // in 'days'
		}

		/**
		 * Calculate how much energy is self-discharged during timeSec
		 */
		public double calDischarged(double timeSec) {
			// An unset rate means no self-discharge, so calLife uses only the measured energy.
			if (Double.isNaN(dischargeRate)) {
				return 0;
			}
			// Transform dischargeRate to [energy per second]
			double capMicroJ = capacity * voltage //
					* (60 * 60) * 1000; // in microjoules

			// in microjoules per sec
			double uJ = capMicroJ * dischargeRate / 100;
			// Turns a per-month loss into a per-second rate. Example: 2.376e9 uJ at 1% per month
			// is 2.376e7 uJ per month, about 9.04 uJ/s.
			uJ /= 2.629152E06; // seconds per month

			// Calculate energy discharged in [timeSec]
			uJ *= timeSec;
			return uJ;
		}

		/**
		 * Energy allowance per second in microJoule
		 */
		public double calEnergyAllowancePerSecond() {
			// The non-short-circuit | evaluates both tests, but the result is the same: an unset,
			// zero or negative lifetime gives NaN rather than a division by zero or a negative
			// budget.
			if (Double.isNaN(lifetime) | lifetime <= 0) {
				return Double.NaN;
			}

			double capMicroJ = getCapacityInMicroJoule();
			// Spreads the whole capacity evenly over the lifetime. Example: 2.376e9 uJ over 365
			// days is about 6.51e6 uJ per day, or about 75.3 uJ/s.
			double result = capMicroJ / lifetime; // divided by # of days
			result /= 24; // # of hours
			result /= 3600; // # of sec
			return result;
		}

		/**
		 * Energy allowance in microJoule
		 */
		public double calEnergyAllowance(double timespanSec) {
			double result = calEnergyAllowancePerSecond();
			// NaN is passed through so callers can tell "no lifetime set" apart from a zero
			// allowance.
			if (Double.isNaN(result)) {
				return result;
			}
			result *= timespanSec;
			return result;
		}

		public double getCapacityInMicroJoule() {
			// For the default battery this is 220 * 3 * 3600 * 1000 = 2.376e9 uJ.
			return capacity * voltage * (60 * 60) * 1000; // in microjoules
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setCapacity(double capacity, double voltage) {
			this.capacity = capacity;
			this.voltage = voltage;
		}

		public double getCapacity() {
			return capacity;
		}

		public void setCapacity(double capacity) {
			this.capacity = capacity;
		}

		public double getVoltage() {
			return voltage;
		}

		public void setVoltage(double voltage) {
			this.voltage = voltage;
		}

		public double getPeakCurrentContinuous() {
			return peakCurrentContinuous;
		}

		public void setPeakCurrentContinuous(double peakCurrentContinuous) {
			this.peakCurrentContinuous = peakCurrentContinuous;
		}

		public double getPeakCurrentPulse() {
			return peakCurrentPulse;
		}

		public void setPeakCurrentPulse(double peakCurrentPulse) {
			this.peakCurrentPulse = peakCurrentPulse;
		}

		public double getDischargeRate() {
			return dischargeRate;
		}

		public void setDischargeRate(double dischargeRate) {
			// Negative rates are clamped to 0, while NaN is kept so that the rate can be returned
			// to the unset state.
			if (!Double.isNaN(dischargeRate) && dischargeRate < 0) {
				dischargeRate = 0;
			}
			this.dischargeRate = dischargeRate;
		}

		public double getLifetime() {
			return lifetime;
		}

		public void setLifetime(double lifetime) {
			this.lifetime = lifetime;
		}

		/** Check whether current exceeds peak current limit */
		public boolean exceedCurrentLimitContinuous(double value) {
			// If either the sample or the limit is NaN, the check never reports a breach. A value
			// equal to the limit does not count, because the test is strictly greater.
			if (Double.isNaN(value) || Double.isNaN(peakCurrentContinuous)) {
				return false;
			}

			// Compare with the limit
			if (value > peakCurrentContinuous) {
				return true;
			} else {
				return false;
			}
		}

		/** Check whether current exceeds peak current limit */
		public boolean exceedCurrentLimitPulse(double value) {
			if (Double.isNaN(value) || Double.isNaN(peakCurrentPulse)) {
				return false;
			}

			// Compare with the limit
			if (value > peakCurrentPulse) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Capacity 220 and voltage 3, in the same units calDischarged and getCapacityInMicroJoule
	 * expect.
	 */
	Battery defaultBattery = new Battery("CR2032", 220, 3);
	Battery battery = null;

	public Battery getBattery() {
		// The default instance is returned by reference and is not copied, so setters called on
		// the result change defaultBattery itself.
		if (battery == null) {
			battery = defaultBattery;
		}
		return battery;
	}

	/**
	 * Set to true by the target voltage, connection and device setters, including the rewrite
	 * inside getTargetConnection.
	 */
	public boolean targetParamChanged = false;

	public Double getTargetVoltage() {
		return getRuntimePropertyDoubleValue(RuntimeParameter.P_TargetVoltage);
	}

	public void setTargetVoltage(double value) {
		this.setRuntimeProperty(RuntimeParameter.P_TargetVoltage, value);
		targetParamChanged = true;
	}

	public EnumTargetConnection getTargetConnection() {
		String pConn = this.getRuntimeProperty(RuntimeParameter.P_TargetConnection);
		if (pConn == null) {
			return null;
		}
		// A stored "XDS_ET" value is rewritten in the properties as XDS110 before lookup. As a
		// side effect, this getter raises targetParamChanged.
		if (pConn.equalsIgnoreCase("XDS_ET")) {
			this.setTargetConnection(EnumTargetConnection.XDS110);
			pConn = this.getRuntimeProperty(RuntimeParameter.P_TargetConnection);
			assert pConn.equalsIgnoreCase("XDS110");
		}
		try {
			// valueOf expects the exact constant name, such as "USB1", not the label "FET USB1".
			// An unknown name trips the assertion when assertions are enabled and otherwise yields
			// null.
			return EnumTargetConnection.valueOf(pConn);
		} catch (IllegalArgumentException e) {
			assert false;
			return null;
		}
	}

	public void setTargetConnection(EnumTargetConnection connection) {
		// The enum's name() is stored, not its label or debugger id, so getTargetConnection can
		// read it back with valueOf.
		this.setTargetConnection(connection.name());
	}

	public void setTargetConnection(String name) {
		this.setRuntimeProperty(RuntimeParameter.P_TargetConnection, name);
		targetParamChanged = true;
	}

	public boolean isTargetConnection(EnumTargetConnection type) {
		EnumTargetConnection connection = getTargetConnection();
		if (connection != null && connection.equals(type)) {
			return true;
		}
		return false;
	}

	public EnumTargetDevice getTargetDevice() {
		String pDevice = this.getRuntimeProperty(RuntimeParameter.P_TargetDevice);
		if (pDevice == null) {
			return null;
		}
		try {
			return EnumTargetDevice.valueOf(pDevice);
		} catch (IllegalArgumentException e) {
			assert false;
			return null;
		}
	}

	public void setTargetDevice(EnumTargetDevice device) {
		this.setTargetDevice(device.name());
	}

	public void setTargetDevice(String name) {
		this.setRuntimeProperty(RuntimeParameter.P_TargetDevice, name);
		targetParamChanged = true;
	}

	public boolean isTargetDevice(EnumTargetDevice type) {
		EnumTargetDevice device = getTargetDevice();
		if (device != null && device.equals(type)) {
			return true;
		}
		return false;
	}

	public EnumShuntCurrent getShuntCurrent() {
		String pShuntCurrent = this.getRuntimeProperty(RuntimeParameter.P_ShuntCurrent);
		// A missing or empty value defaults to Low. An unrecognised value yields null, which
		// isShuntCurrentLow treats as not low.
		if (pShuntCurrent == null || pShuntCurrent.isEmpty()) {
			return EnumShuntCurrent.Low;
		}
		try {
			return EnumShuntCurrent.valueOf(pShuntCurrent);
		} catch (IllegalArgumentException e) {
			assert false;
			return null;
		}
	}

	public void setShuntCurrent(EnumShuntCurrent current) {
		this.setRuntimeProperty(RuntimeParameter.P_ShuntCurrent, current.name());
	}

	public boolean isShuntCurrentLow() {
		EnumShuntCurrent current = getShuntCurrent();
		if (current != null && current == EnumShuntCurrent.Low) {
			return true;
		}
		return false;
	}

	public boolean isSaveCSTCMD() {
        // Only the exact lower-case text "true" counts, as for every flag read through
        // isRuntimeProperty.
        return isRuntimeProperty(RuntimeParameter.P_SaveCST);
   }

	public boolean isSaveCSV() {
        return isRuntimeProperty(RuntimeParameter.P_SaveCSV);
    }

	public static String TradeMark = "\u2122";
	public static String SimpleLink_Trademark = "SimpleLink" + TradeMark;

	/**
	 * Every setting lives here as a string. getRuntimeProperties hands out this same map, so
	 * outside changes are seen by all getters.
	 */
	Properties runtimeProperties = new Properties();

	public Properties getRuntimeProperties() {
		return runtimeProperties;
	}

	public String getRuntimeProperty(String key) {
		return runtimeProperties.getProperty(key);
	}

	public void setRuntimeProperty(String key, String value) {
		// Properties cannot hold null values, so a null value removes the key instead.
		if (value == null) {
			this.removeRuntimeProperty(key);
			return;
		}
		runtimeProperties.setProperty(key, value);
	}

	public boolean isRuntimeProperty(String key) {
		// Any value other than exactly "true", including "TRUE", "yes" or an empty string, reads
		// as false.
		String value = (String) runtimeProperties.get(key);
		if (value == null || value.isEmpty()) {
			return false;
		}
		return value.equals(Boolean.TRUE.toString());
	}

	public void setRuntimeProperty(String key, boolean flag) {
		runtimeProperties.setProperty(key, Boolean.toString(flag));
	}

	public Integer getRuntimePropertyIntValue(String key) {
		// A missing, empty or non-numeric value all give null, so callers cannot tell "unset"
		// apart from "invalid".
		String value = (String) runtimeProperties.get(key);

		try {
			if (value == null || value.isEmpty()) {
				return null;
			}

			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void setRuntimeProperty(String key, double value) {
		// Double.toString output parses back unchanged through getRuntimePropertyDoubleValue.
		runtimeProperties.setProperty(key, Double.toString(value));
	}

	public Double getRuntimePropertyDoubleValue(String key) {
		String value = (String) runtimeProperties.get(key);

		try {
			if (value == null || value.isEmpty()) {
				return null;
			}

			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void setRuntimeProperty(String key, int value) {
		runtimeProperties.setProperty(key, Integer.toString(value));
	}

	public void removeRuntimeProperty(String key) {
		runtimeProperties.remove(key);
	}

	public void clearRuntimeProperties() {
		runtimeProperties.clear();
	}

	public boolean isModeAnalog() {
		EnumMode mode = getMode();
		if (mode == EnumMode.Analog) {
			return true;
		}
		return false;
	}

	public boolean isModeDigitalOnly() {
		EnumMode mode = getMode();
		if (mode == EnumMode.Digital) {
			return true;
		}
		return false;
	}

	public boolean isModeAnalogAndDigital() {
		EnumMode mode = getMode();
		if (mode == EnumMode.Analog_PC_PERIF) {
			return true;
		}
		return false;
	}

	public EnumMode getMode() {
		// A mode must be set before this is called. A missing or unrecognised string makes
		// fromStringId return null, so all three isMode checks then return false.
		String strMode = runtimeProperties.getProperty(P_Mode);
		assert (strMode != null);
		return EnumMode.fromStringId(strMode);
	}

	public void setMode(EnumMode mode) {
		// Stored as the display string, such as "EnergyTrace++", unlike the target enums, which
		// store constant names.
		this.setRuntimeProperty(RuntimeParameter.P_Mode, mode.getStrId());
	}

	public boolean isFreeRunning() {
		return isRuntimeProperty(P_FreeRunning);
	}

	public void setFreeRunning(boolean flag) {
		this.setRuntimeProperty(RuntimeParameter.P_FreeRunning, flag);
	}

	public boolean isNoDebugger() {
		return isRuntimeProperty(P_NoDebugger);
	}

	public void setNoDebugger(boolean flag) {
		this.setRuntimeProperty(RuntimeParameter.P_NoDebugger, flag);
	}

	public void setNoDebuggerConnection(String id) {
		// The id is checked against the known connections, and the enum's own debuggerID is
		// stored, so letter case is normalised. An unknown, null or empty id clears the setting.
		EnumTargetConnection conn = EnumTargetConnection.fromDebuggerId(id);
		if (conn == null) {
			this.removeRuntimeProperty(P_NoDebuggerConnection);
			return;
		}

		this.setRuntimeProperty(P_NoDebuggerConnection, conn.debuggerID);
	}

	public EnumTargetConnection getNoDebuggerConnection() {
		String id = this.getRuntimeProperty(RuntimeParameter.P_NoDebuggerConnection);
		if (id == null || id.isEmpty()) {
			return null;
		}

		return EnumTargetConnection.fromDebuggerId(id);
	}

	public boolean isAutoStart() {
		return isRuntimeProperty(P_AutoStart);
	}

	/**
	 * Returns -1 when the length is unset or not an integer, which keeps that case apart from 0.
	 */
	public int getCaptureLength() {
		Integer cap = getRuntimePropertyIntValue(RuntimeParameter.P_CaptureLen);
		return (cap == null) ? -1 : cap;
	}

	public void setCaptureLength(int len) {
		this.setRuntimeProperty(RuntimeParameter.P_CaptureLen, len);
	}

	public boolean isInfiniteCapture() {
		int len = getCaptureLength();
		// A capture length of 0 means unbounded capture. The -1 "unset" value does not count as
		// infinite.
		if (len == 0) {
			return true;
		}
		return false;
	}

	public String getFilterName() {
		return getRuntimeProperty(RuntimeParameter.P_FilterName);
	}

	public void setFilterName(String name) {
		this.setRuntimeProperty(RuntimeParameter.P_FilterName, name);
	}

}
