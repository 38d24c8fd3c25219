/*
 * Models one 64-bit sampled device state register as named groups of bit fields, and derives the
 * power mode and program counter from it according to a silicon revision chosen at init. init maps
 * a version number to a SiliconRev, rebuilds the power-mode, clock, PC and peripheral groups with
 * fixed masks for that revision and, for PG4_0 only, builds lookup tables for interrupt numbers
 * and RF states. setValue stores a raw sample and decode splits it into every group and field;
 * encode goes the other way, letting each group and field inject its value into a register built
 * from zero. getPowerMode, getPC, isLocked and isLPMp5 read the decoded field values, so they
 * follow the last setValue or decode call. The groups, the cached group references and the map
 * tables are shared instance state that init clears before refilling.
 */
package com.ti.dvt.energytrace.core;

import com.ti.dvt.energytrace.dp.MSPPowerAnalyzer;
import com.ti.dvt.energytrace.uia.Transport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

/**
 * The constructor calls init, and init can be called again later, so the same object can be
 * switched to another silicon revision.
 */
public class DeviceStateRegister  {

	// PowerMode-related data
	public static String PM = PowerMode.Label;
	/**
	 * These names come from PowerMode so they always match the labels the enum reports: PM is
	 * "PM", PM_AM is "AM" and PM_LPM is "LPM".
	 */
	public static String PM_AM = PowerMode.AM.getName();
	public static String PM_LPM = PowerMode.LPM_Label;
	
	/**
	 * Keys under which init stores the power-mode fields. getPM_v1 and getPM_v2 look fields up by
	 * these exact strings, so a key here must match the one passed to addField.
	 */
	private static String F_LPMXP5 = "LPMXP5";
	private static String F_CPUOFF = "CPUOFF";
	private static String F_OSCOFF = "OSCOFF";
	private static String F_SCG0 = "SCG0";
	private static String F_SCG1 = "SCG1";
	private static String F_LPM4P5 = "LPM4P5";
	/**
	 * For PG3_0, init registers VALID at bit 32 and LPMX at bit 33 of the PM group.
	 */
	public static String F_LPMX = "LPMX";
	public static String F_VALID = "VALID";

	// Clock group
	private static String CLK = "CLK";
	/**
	 * Field keys for the clock group. Of these, the MCLK, SMCLK and ACLK flags feed the PG2_0
	 * power-mode decision.
	 */
	private static String F_DMAACC = "DMA";
	private static String F_MCLKACT = "MCLK";
	private static String F_SMCLKACT = "SMCLK";
	private static String F_ACLKACT = "ACLK";
	private static String F_MODOSCACT = "MODOSC";
	private static String F_VLOACT = "VLO";

	// Peripheral group
	private static String F_FRAM = "FRAM";

	// Program counter
	private static String PC = "PC";
	private static String PERIF = "PERIF";
	/**
	 * For PG2_0 the PGACT keys are registered in the PM group, not in the peripheral group.
	 */
	private static String F_PGACT0 = "PGACT0";
	private static String F_PGACT1 = "PGACT1";
	private static String F_PGACT2 = "PGACT2";
	
	// LEA
	public static String F_LEA = "LEA";
	public static String F_LEA_L = "LEA_L";
	public static String F_LEA_H = "LEA_H";
	// Virtual Fields
	public static String F_LEA_HIGH = "LEA_High";
	public static String F_LEA_LOW = "LEA_Low";
	public static String F_LEA_MEDIUM = "LEA_Medium";
	public static String F_LEA_OFF = "LEA_Off";

	// USS
	public static String F_USS = "USS";
	public static String F_USS_L = "USS_L";
	public static String F_USS_H = "USS_H";

	// Cortex M
	public static String F_ARM_POWERMODE = "ARMPM";
	/**
	 * isMainCore accepts any of ARMPM, PWRSTATE0 or CPU as the main core's power-mode field, and
	 * getPM_v4 tries them in that order.
	 */
	public static String F_POWERSTATE_MAIN = "PWRSTATE0";
	public static String F_POWERSTATE_CPU = "CPU";
	/**
	 * PG5_0 creates this as a single two-bit field at bits 0 and 1.
	 */
	public static String F_POWERSTATE = "PWRSTATE";

	// XDESC related
	public static String XDESC_HMLO = "HMLO";	
	public static String XDESC_ONOFF = "ONOFF";

	/**
	 * XDESC_HWI, XDESC_LPRF_PM and XDESC_V_DOMAIN are the keys initXdescMapTable uses in
	 * xdescMapTables. Any other table name passed to the xdesc lookup methods finds no table.
	 */
	public static String XDESC_CORTEXM_PM = "CORTEXM_PM";
	public static String XDESC_LEGO_PM = "LEGO_PM";
	public static String XDESC_LPRF_PM = "LPRF_PM";
	public static String XDESC_V_DOMAIN = "V_DOMAIN";
	public static String XDESC_P_DOMAIN = "P_DOMAIN";

	public static String XDESC_HWI = "HWI";
	
	public static String XDESC_INVISIBLE = "INVISIBLE";	


	// Group names
	
	// Power Mode
	public static String G_PM = PM;
	// Clocks
	public static String G_CLK = CLK;
	// Peripherals
	public static String G_PERIF = PERIF;
	// PC
	public static String G_PC = PC;

	/**
	 * Stored on every Field and Group. A Field defaults to Custom, and the PG4_0 power-mode group
	 * is set to CortexMPowerStates.
	 */
	public enum FieldValueType {
		Custom,			// to be described
		OnOff,
		Value,			// show value in hex
		OffLoMedHi,
		HiLo,
		CortexMPowerStates
	}

	/**
	 * mapRev maps versions 1 to 5 onto these constants in declaration order.
	 */
	public enum SiliconRev {
		PG1_0,
		PG2_0,
		PG3_0,
		PG4_0,
		PG5_0,
	}
	
	/**
	 * null means a generic register, which gets only an empty power-mode group.
	 */
	SiliconRev siliconRev = null;
	public SiliconRev getSiliconRev() {
		return siliconRev;
	}
	/**
	 * Two null revisions count as equal. A non-null rev against a null siliconRev returns false,
	 * and otherwise identity decides.
	 */
	public boolean isSiliconRev(SiliconRev rev) {
		if (siliconRev == null && rev == null)
			return true;
		if (siliconRev == null)
			return false;
		if (siliconRev == rev)
			return true;
		return false;
	}
	
	/**
	 * Zero or a negative version gives null, the generic case. A version above 5 trips the assert
	 * when assertions are enabled and otherwise also yields null, so it behaves as generic.
	 */
	SiliconRev mapRev(int version) {
		if (version <= 0)
			return null;
		else if (version == 1)
			return SiliconRev.PG1_0;
		else if (version == 2)
			return SiliconRev.PG2_0;
		else if (version == 3)
			return SiliconRev.PG3_0;
		else if (version == 4)
			return SiliconRev.PG4_0;
		else if (version == 5)
			return SiliconRev.PG5_0;
		
		assert(false);
		return null;
	}
	
	/**
	 * Dispatches to the decoder for the current revision. A generic register always reports
	 * Unknown.
	 */
	public PowerMode getPowerMode() {
		PowerMode pm = PowerMode.Unknown;
		if (siliconRev == null)
			return pm;

		if (siliconRev == SiliconRev.PG2_0)
			 pm = getPM_v2();
		else if (siliconRev == SiliconRev.PG1_0)
			 pm = getPM_v1();
		else if (siliconRev == SiliconRev.PG3_0)
			 pm = getPM_v3();
		else if (siliconRev == SiliconRev.PG4_0)
			 pm = getPM_v4();
		else if (siliconRev == SiliconRev.PG5_0)
			 pm = getPM_v5();
		else {
			assert(false);
		}
		return pm;
	}
	/**
	 * Unknown has a null name, so for a generic register this returns null rather than a string.
	 */
	public String getPMName() {
		PowerMode pm = getPowerMode();
		assert(pm != null);
		return pm.getName();
	}
	
	/**
	 * Reads the two-bit LPMXP5 field from bits 62 and 63, so lpmxp5 is 0 to 3. Value 1 is the
	 * locked state, 3 is an LPMx.5 state, 2 is a low-power mode picked from clock and power-gate
	 * flags, and 0 is active.
	 */
	private PowerMode getPM_v2() {
		assert(siliconRev == SiliconRev.PG2_0);

		PowerMode pm = PowerMode.Unknown;
		int lpmxp5 = 	(int)grPM.getField(F_LPMXP5).getValue();
		boolean pg0   = grPM.getField(F_PGACT0).getValue() == 1;
		boolean mclk  = grCLK.getField(F_MCLKACT).getValue() == 1;
		boolean smclk = grCLK.getField(F_SMCLKACT).getValue() == 1;
		boolean aclk  = grCLK.getField(F_ACLKACT).getValue() == 1;
		boolean mod0  = grPerif.getField(F_FRAM).getValue() == 1;

		boolean lpm4p5  = grPM.getField(F_LPM4P5).getValue() == 1;
		// In case 0, active requires PGACT0, MCLK and ACLK to be set, and NoData needs both PGACT0
		// and MCLK clear. Any other mix leaves the result Unknown.
		switch (lpmxp5) {
		case 0:
			if (pg0 && mclk && aclk) {
				pm = PowerMode.AM;
			} else if (!pg0 && !mclk) {
				// not sure about this mode
				pm = PowerMode.NoData;
			}
			break;
		case 1:
			pm = PowerMode.Locked;
			break;
		case 2:
			pg0   = grPM.getField(F_PGACT0).getValue() == 1;
			mclk  = grCLK.getField(F_MCLKACT).getValue() == 1;
			smclk = grCLK.getField(F_SMCLKACT).getValue() == 1;
			aclk  = grCLK.getField(F_ACLKACT).getValue() == 1;
			mod0  = grPerif.getField(F_FRAM).getValue() == 1;
			// The first matching pattern wins. For example, PGACT0=1, MCLK=0, SMCLK=1, ACLK=1,
			// FRAM=0 fails the LPM0 test on FRAM and matches LPM1.
			if (pg0 && !mclk && aclk && mod0) {
				pm = PowerMode.LPM0;
			} else if (pg0 && !mclk && smclk && aclk && !mod0) {
				pm = PowerMode.LPM1;
			} else if (pg0 && !mclk && !smclk && aclk && !mod0) {
				pm = PowerMode.LPM2;
			} else if (!pg0 && !mclk && !smclk && aclk) {
				pm = PowerMode.LPM3;
			} else if (!pg0 && !mclk && !smclk && !aclk) {
				pm = PowerMode.LPM4;
			} else {
				assert(false);
			}
			break;
		// Both LPMx.5 states share lpmxp5 == 3, and the LPM4P5 bit (bit 7) separates LPM4.5 from
		// LPM3.5.
		case 3:
			if (lpm4p5) {
				pm = PowerMode.LPM45;
			} else {
				pm = PowerMode.LPM35;
			}
			break;
		default:
			assert(false);
			break;
		}

		if (pm == PowerMode.Unknown) {
			pm = PowerMode.Unknown;		// Unrecognized Mode
		}
		return pm;
	}

	/**
	 * Uses the CPUOFF, OSCOFF, SCG0 and SCG1 status bits. With CPUOFF clear the mode is AM. With
	 * CPUOFF set, the three other bits choose LPM0 to LPM4; for example OSCOFF=0, SCG0=1, SCG1=0
	 * gives LPM1. A combination not listed, such as OSCOFF set with SCG0 clear, stays Unknown.
	 */
	private PowerMode getPM_v1() {
		assert(siliconRev == SiliconRev.PG1_0);

		PowerMode pm = PowerMode.Unknown;
		int lpmxp5 =    (int)grPM.getField(F_LPMXP5).getValue();
		boolean cpuoff = grPM.getField(F_CPUOFF).getValue() == 1;
		boolean oscoff = grPM.getField(F_OSCOFF).getValue() == 1;
		boolean scg0   = grPM.getField(F_SCG0).getValue() == 1;
		boolean scg1   = grPM.getField(F_SCG1).getValue() == 1;
		
		switch (lpmxp5) {
		case 0:
			if (!cpuoff) {
				pm = PowerMode.AM;
			} else {
				if (!oscoff && !scg0 && !scg1) {
					pm = PowerMode.LPM0;
				} else if (!oscoff &&  scg0 && !scg1) {
					pm = PowerMode.LPM1;
				} else if (!oscoff && !scg0 &&  scg1) {
					pm = PowerMode.LPM2;
				} else if (!oscoff &&  scg0 &&  scg1) {
					pm = PowerMode.LPM3;
				} else if ( oscoff &&  scg0 &&  scg1) {
					pm = PowerMode.LPM4;
				}
			}
			break;
		case 1:
			pm = PowerMode.Locked;
			break;
		// Unlike PG2_0, here lpmxp5 2 alone means LPM3.5 and 3 means LPM4.5.
		case 2:
			pm = PowerMode.LPM35;
			break;
		case 3:
			pm = PowerMode.LPM45;
			break;
		default:
			break;
		}
		return pm;
	}

	/**
	 * A field whose mask is zero is treated as absent, so VALID defaults to true and LPMX to
	 * false. With the bits init assigns, a value with bits 32 and 33 set gives LPMx, bit 32 alone
	 * gives AM, and bit 32 clear gives NoData.
	 */
	private PowerMode getPM_v3() {
		PowerMode pm = PowerMode.NoData;
		boolean valid = true;
		if (grPM.getField(F_VALID).getMask().getMask() != 0)
			valid = grPM.getField(F_VALID).getValue() == 1;
		boolean lpmx = false;
		if (grPM.getField(F_LPMX).getMask().getMask() != 0)
			lpmx = grPM.getField(F_LPMX).getValue() == 1;
		
		if (!valid)
			pm = PowerMode.NoData;
		else if (lpmx)
			pm = PowerMode.LPMx;
		else
			pm = PowerMode.AM;
		return pm;
	}

	/**
	 * Matches by exact, case-sensitive name against the three main-core power-state keys.
	 */
	public boolean isMainCore(Field field) {
		// power mode field of the main core
		if (	field.name.compareTo(DeviceStateRegister.F_ARM_POWERMODE) == 0
			||	field.name.compareTo(DeviceStateRegister.F_POWERSTATE_MAIN) == 0
			||	field.name.compareTo(DeviceStateRegister.F_POWERSTATE_CPU) == 0)
			 	return true;
		return false;
	}
	/**
	 * The PG4_0 power-mode fields are created after init, so this returns NoData until one of the
	 * three candidate fields exists. Values 1 and 3 both map to DeepSleep, and any value above 3
	 * gives NoData.
	 */
	private PowerMode getPM_v4() {
		PowerMode pm = PowerMode.NoData;
		
		Field field = grPM.getField(F_ARM_POWERMODE);
		if (field == null)
			field = grPM.getField(F_POWERSTATE_MAIN);
		if (field == null)
			field = grPM.getField(F_POWERSTATE_CPU);
		if (field == null)
			return pm;

		int val = (int)field.getValue();
		switch (val) {
		case 0:
			pm = PowerMode.CortexMActive;
			break;
		case 1:
			pm = PowerMode.CortexMDeepSleep;
			break;
		case 2:
			pm = PowerMode.CortexMSleep;
			break;
		case 3:
			pm = PowerMode.CortexMDeepSleep;
			break;
		default:
			break;
		}
		return pm;
	}
	/**
	 * PWRSTATE values 0 to 3 map in order to Active, Sleep, Stop and Standby.
	 */
	private PowerMode getPM_v5() {
		PowerMode pm = PowerMode.NoData;
		
		int powerState = (int)grPM.getField(F_POWERSTATE).getValue();
		switch (powerState) {
		case 0:
			pm = PowerMode.CortexMActive;
			break;
		case 1:
			pm = PowerMode.CortexMSleep;
			break;
		case 2:
			pm = PowerMode.CortexMStop;
			break;
		case 3:
			pm = PowerMode.CortexMStandby;
			break;
		default:
			pm = PowerMode.NoData;
			break;
		}
		return pm;
	}
	
	/**
	 * name is the display string that getPMName returns and fromName matches against. The
	 * declaration order matters because isLowPowerMode tests an ordinal range.
	 */
	public enum PowerMode {

		AM("AM", null),
		LPM0("LPM0", null),
		LPM1("LPM1", null),
		LPM2("LPM2", null),
		LPM3("LPM3", null),
		LPM4("LPM4", null),
		LPM35("LPM3.5", null),
		LPM45("LPM4.5", null),
		/**
		 * Unknown has a null name, so fromName can never return it.
		 */
		Unknown(null, null),
		Locked("<Protected>", null),
		NoData("<Undetermined>", null),
		LPMx("LPMx", null),
		CortexMActive("Active", null),
		CortexMSleep("Sleep", null),
		CortexMDeepSleep("DeepSleep", null),
		CortexMStop("Stop", null),
		CortexMStandby("Standby", null),
		;
		static public String Label = "PM";
		static public String LPM_Label = "LPM";
		String name = null;
		String description = null;
		PowerMode(String name, String description) {
			this.name = name;
			this.description = description;
		}
		public String getName() { return name; }
		public String getDescription() { return description; }
		/**
		 * Only AM and CortexMActive count as active. Locked, NoData and Unknown are neither active
		 * nor low-power.
		 */
		public boolean isActiveMode() {
			if (this == AM || this == CortexMActive)
				return true;
			return false; 	
		}
		/**
		 * The ordinal range LPM0 to LPM45 covers LPM0 to LPM4 plus LPM3.5 and LPM4.5. Inserting a
		 * constant inside that range would change this result.
		 */
		public boolean isLowPowerMode() {
			if (this.ordinal() >= LPM0.ordinal() && this.ordinal() <= LPM45.ordinal())
				return true;
			if (this == LPMx)
				return true;
			if (this == CortexMSleep || this == CortexMDeepSleep)
				return true;
			if (this == CortexMStop || this == CortexMStandby)
				return true;
			return false; 	
		}

		/**
		 * Matches the display name case-insensitively, so "lpm3.5" returns LPM35. It returns null
		 * when nothing matches, and asserts a non-null argument.
		 */
		public static PowerMode fromName(String name) {
			assert(name != null);
			for (PowerMode item : values()) {
				if (name.equalsIgnoreCase(item.name)) {
					return item;
				}
			}
			return null;
		}
		/**
		 * The string form of isActiveMode. Both "AM" and "Active" match, in any case, and null or
		 * empty gives false.
		 */
		public static boolean isActiveMode(String name) {
			boolean result = false;
			if (name == null || name.isEmpty())
				return result; 	

			result = name.equalsIgnoreCase(AM.name);
			if (result)
				return result;
			result = name.equalsIgnoreCase(CortexMActive.name);
			return result; 	
		}
		/**
		 * True only for the Locked display name "<Protected>", compared case-insensitively.
		 */
		public static boolean isLocked(String name) {
			boolean result = false;
			if (name == null || name.isEmpty())
				return result; 	

			result = name.equalsIgnoreCase(Locked.name);
			return result; 	
		}
	}

	/**
	 * The raw 64-bit sample. decode spreads it into the fields, and encode rebuilds it from them.
	 */
	long value = 0;
	/**
	 * Because this is a TreeMap, decode, encode, getField and getGroups all visit groups in name
	 * order.
	 */
	TreeMap<String, Group> groups = new TreeMap<String, Group>();		// Ordered by name
	/**
	 * Shortcuts to groups created by init. fPC actually holds the PC Group, which has no fields
	 * and carries the PC in its own mask.
	 */
	Group grPM = null;
	Group grCLK = null;
	Field fPC = null;
	/**
	 * Set only for PG1_0 and PG2_0, the only revisions for which isLocked and isLPMp5 read it.
	 */
	Field fLPMxP5 = null;
	Group grPerif = null;

	
	// jstate related
	private MSPPowerAnalyzer.DSReg jstateReg = null;
	/**
	 * The DSReg is only stored and returned here.
	 */
	public MSPPowerAnalyzer.DSReg getJstateReg() {
		return jstateReg;
	}
	public void setJstateReg(MSPPowerAnalyzer.DSReg jstateReg) {
		this.jstateReg = jstateReg;
	}
	
	// field group (with max width of 64 bits)
	public class Group extends Field {
		Field parent;
		/**
		 * fields is the lookup by name. orderedFields is a display-order cache that
		 * getOrderedFields rebuilds when its size differs from fields.
		 */
		TreeMap<String, Field> fields = new TreeMap<String, Field>();		// Ordered by name
		ArrayList<Field> orderedFields = new ArrayList<Field>();			// ordered by field StartBit
		
		public Group(String name, String longName, long mask, boolean sync) {
			super(name, longName, mask, sync);
		}
		public Group(String name, String longName, long mask, String description,
				FieldValueType type, boolean sync) {
			super(name, longName, mask, description, type, sync);
		}
		
		/**
		 * Also zeroes the group mask, because addField built that mask from its fields' bits.
		 */
		public void clear() {
			mask.setMask(0);
			fields.clear();
			orderedFields.clear();
		}

		/**
		 * Subtracts the removed field's bits from the group mask. It leaves orderedFields
		 * untouched, and the size check in getOrderedFields triggers the rebuild.
		 */
		public void removeField(String name) {
			Field field = fields.get(name);
			if (field == null)
				return;
			mask.removeMaskBits(field.mask.getMask());
			fields.remove(name);
		}
		/**
		 * Removing any field with the same name first keeps the group mask equal to the union of
		 * its current fields. Clearing orderedFields forces the display order to be rebuilt.
		 */
		private void addField(Field field) {
			removeField(field.name);
			orderedFields.clear();
			fields.put(field.name, field);
			mask.addMaskBits(field.mask.getMask());
		}
		/**
		 * The new field inherits this group's value type and sync flag. A null name adds nothing
		 * and returns null.
		 */
		public Field addField(String name, String longName, String description, int startBit, int width) {
			if (name == null)
				return null;
			BitMask bmask = new BitMask(startBit, width);
			Field newField = new Field(name, longName, bmask.getMask(), description, type, ifclk_sync);
			addField(newField);
			return newField;
		}
		/**
		 * This variant also inherits the group's sync flag, but keeps the Field default type
		 * Custom.
		 */
		public Field addField(long mask, String name, String longName) {
			if (name == null)
				return null;
			Field newField = new Field(name, longName, mask, ifclk_sync);
			addField(newField);
			return newField;
		}
		public Field addField(long mask, String name, String longName, String description, FieldValueType type) {
			if (name == null)
				return null;
			Field newField = new Field(name, longName, mask, description, type, ifclk_sync);
			addField(newField);
			return newField;
		}
		
		/**
		 * The explicit null check matters because TreeMap.get(null) throws with natural ordering.
		 */
		public Field getField(String name) {
			if (name == null)
				return null;
			return fields.get(name);
		}
		/**
		 * Needs an exact mask match. Among equal masks, the first field in name order wins.
		 */
		public Field getFieldByMask(long mask) {
			for (Field field : fields.values()) {
				if (field.mask.mask == mask) {
					return field;
				}
			}
			return null;
		}
		/**
		 * Returns the first field, in name order, that shares any bit with the given mask.
		 */
		public Field getFieldByPartialMask(long mask) {
			for (Field field : fields.values()) {
				if ((field.mask.mask & mask) != 0) {
					return field;
				}
			}
			return null;
		}
		/**
		 * The group extracts its own value first, then each field extracts from the same raw
		 * value.
		 */
		public void decode(long value) {
			extract(value);
			for (Field field : fields.values()) {
				field.extract(value);
			}
		}
		/**
		 * The group injects first, so where a field overlaps the group mask the field's value is
		 * the one that ends up in the result.
		 */
		public long encode(long value) {
			long newRegValue = value;
			newRegValue = this.inject(newRegValue);
			for (Field field : fields.values()) {
				newRegValue = field.inject(newRegValue);
			}
			return newRegValue;
		}
		public Collection<Field> getFields() {
			return fields.values();
		}
		public ArrayList<Field> getOrderedFields() {
			// The order is rebuilt when the field count differs from the last build; addField empties it.
			if (orderedFields.size() != fields.size()) {
				updateOrderedFields();
				}
			return orderedFields;
		}
		/**
		 * Scans the group's bits from highest to lowest. Single-bit fields are added in that
		 * order, and multi-bit fields are appended afterwards, each once, in the order first met.
		 * For example, a group with field A at bit 3 and field B at bits 0-1 gives [A, B].
		 */
		public void updateOrderedFields() {
			long grMask = getMask().getMask();
			int sIdx = getMask().getStartBitIndex();
			int eIdx = getMask().getEndBitIndex();
			long bitMask = (1L << eIdx);
			orderedFields.clear();
			ArrayList<Field> multiBitFields = new ArrayList<Field>();
			for (;eIdx >= sIdx; bitMask >>=1, eIdx--) {
				// Starting at bit 63, 1L<<63 is negative, so the arithmetic shift yields two set
				// bits. Resetting at bit 62 restores a single-bit mask.
				if (eIdx == 62) bitMask = (1L << eIdx);
				if ((grMask & bitMask) == 0) continue;
				Field field = getFieldByMask(bitMask);
				if (field != null) {
					// found active bit 
					orderedFields.add(field);
				} else {
					// check multi-bits field
					field = getFieldByPartialMask(bitMask);
					if (field != null) {
						// Each bit of a multi-bit field would match again, so the indexOf check
						// keeps it to one entry.
						if (multiBitFields.indexOf(field) < 0) {
							multiBitFields.add(field);
						}
					}
				}
			}
			// add multi-bit fields in the end
			for (Field field : multiBitFields) {
				orderedFields.add(field);
			}
		}
	}
	
	// individual field of a group
	public class Field {
		String name;
		String longName;
		BitMask mask;
		String description = null;
		FieldValueType type = FieldValueType.Custom;
		/**
		 * Stored only. Groups hand their own flag on to the fields they create.
		 */
		boolean ifclk_sync = true;
		/**
		 * Set by extract during decode or directly by setValue, and read by inject during encode.
		 */
		long value = 0;
		
		// Extended description as a ';'-separated list; setDescriptionEx() splits it
		// into descriptionExFields.
		String descriptionEx	= null;
		ArrayList<String> descriptionExFields = new ArrayList<String>();
		
		public Field(String name, String longName, long mask, boolean sync) {
			this.name = name;
			this.longName = longName;
			this.mask = new BitMask(mask);
			ifclk_sync = sync;
		}
		public Field(String name, String longName, long mask, String description,
				FieldValueType type, boolean sync) {
			this.name = name;
			this.longName = longName;
			this.mask = new BitMask(mask);
			this.description = description;
			this.type = type;
			ifclk_sync = sync;
		}

		public String getName() { return name; }
		public String getLongName() { return longName; }
		public BitMask getMask() { return mask; }
		/**
		 * Replaces only this field's mask. The owning group's mask still holds the old bits.
		 */
		public void updateMask(int start, int size) { 
			mask = new BitMask(start, size); 
		}

		public String getDescription() { return description; }
		public void setDescription(String description) { this.description = description; }

		public String getDescriptionEx() { return descriptionEx; }
		/**
		 * descriptionEx must not be null. String.split drops trailing empty items, so "a;b;;"
		 * yields [a, b].
		 */
		public void setDescriptionEx(String descriptionEx) { 
			this.descriptionEx = descriptionEx;
			descriptionExFields.clear();
			String items[] = descriptionEx.split(";");
			for (String item : items) {
				descriptionExFields.add(item);
			}
		}
		/**
		 * Checks for an exact, case-sensitive match against one of the split items.
		 */
		public boolean hasDescriptionEx(String field) {
			if (descriptionEx != null) {
				if (descriptionExFields.indexOf(field) >= 0)
					return true;
			}
			return false; 
		}

		public FieldValueType getType() { return type; }
		public void setType(FieldValueType type) { this.type = type; }

		public long getValue() { return value; }
		public void setValue(long value) { this.value = value; }
		/**
		 * The int is widened with sign extension, so -1 is stored with all 64 bits set.
		 */
		public void setValue(int value) { 
			this.value = value; 
			this.value &= 0xffffffffffffffffl;
			}

		/**
		 * BitMask does the extraction, and the result is cached in value for getValue and inject.
		 */
		public long extract(long registerValue) {
			value = mask.extract(registerValue);
			return value;
		}
		public long inject(long registerValue) {
			return mask.apply(value, registerValue);
		}
	}

	// Currently used sample register
	public long getValue() { return value; }
	/**
	 * Decodes at once, so every field value matches the new sample before any power-mode or PC
	 * query.
	 */
	public void setValue(long value) {
		this.value = value;
		decode();
	}
	public void decode() {
		for (Group group : groups.values()) {
			group.decode(value);
		}
	}
	/**
	 * Starts from zero, not from the current value, and lets each group in name order inject its
	 * bits.
	 */
	public void encode() {
		long newRegValue = 0;
		for (Group group : groups.values()) {
			newRegValue = group.encode(newRegValue);
		}
		value = newRegValue;
	}
	
	
	/**
	 * A negative index gives false rather than shifting by a negative amount.
	 */
	private boolean getBit(int idx) {
		if (idx < 0)
			return false;
		if ((value & (1l<<idx)) != 0)
			return true;
		return false;
	}
	/**
	 * Decodes the PC from the cached fPC group according to the revision. A generic register
	 * returns 0.
	 */
	public long getPC() {
		if (siliconRev == null)
			return 0;

		switch (siliconRev) {
		case PG3_0:
		case PG5_0:
			// shift left by one when the field width is odd
    		if (fPC.getMask().getWidth() % 2 != 0 ) 
				return (fPC.getValue() << 1);
			else 
				return fPC.getValue();
		case PG4_0:
			// PG4_0 places an error flag in the bit just above the PC field. When that flag is
			// set, the PC is reported as 0.
			long pc = fPC.getValue();
			boolean pcError = getBit(fPC.mask.endBitIndex + 1);
			if (pcError)
				return 0;
	    	int pc32 = 0;
    		// Repacks a 22-bit field into a 32-bit address: bits 20-21 move to 28-29, bit 19 moves
    		// to 24, and bits 0-18 move to 1-19. For example, pc 0x100001 becomes 0x10000002. The
    		// 21-bit case does the same, one bit lower.
    		if (fPC.mask.width == 22) {
    			pc32  = (int) (pc32 | ((pc & 0x300000) << 8));
    			pc32  = (int) (pc32 | ((pc & 0x080000) << 5));
    			pc32  = (int) (pc32 | ((pc & 0x07ffff) << 1));
    		} else if (fPC.mask.width == 21) {
    			pc32  = (int) (pc32 | ((pc & 0x180000) << 9));
    			pc32  = (int) (pc32 | ((pc & 0x040000) << 6));
    			pc32  = (int) (pc32 | ((pc & 0x03ffff) << 1));
    		} else {
    			pc32 = (int) pc;
    		}
    		// Masking with 0xFFFFFFFF turns the int back into a non-negative long.
    		return pc32 & 0xFFFFFFFFl;
		case PG1_0:
		case PG2_0:
		default:
			// PG1_0 and PG2_0 use a 19-bit field at bits 33-51, and the value is doubled to give
			// an even address.
			return (fPC.getValue() << 1);
		}

	}
	/**
	 * Only PG1_0 and PG2_0 have a locked state, marked by LPMXP5 == 1, which matches the Locked
	 * case in their decoders.
	 */
	public boolean isLocked() {
		if (siliconRev == null)
			return false;
		boolean result = false;
		switch (siliconRev) {
		case PG1_0:
		case PG2_0:
			result = (fLPMxP5.getValue() == 1);		// special locked state
			break;
		default:
			break;
		}
		return result;
	}
	/**
	 * PG1_0 tests bit 1, so values 2 and 3 both count, while PG2_0 requires exactly 3. This agrees
	 * with how getPM_v1 and getPM_v2 map those values to LPM3.5 and LPM4.5.
	 */
	public boolean isLPMp5() {
		if (siliconRev == null)
			return false;
		boolean result = false;
		switch (siliconRev) {
		case PG1_0:
			result = (fLPMxP5.getValue() & 2) != 0;			// special LPMx.5 state
			break;
		case PG2_0:
			result = (fLPMxP5.getValue() == 3);				// special LPMx.5 state
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * A group that does not exist counts as empty.
	 */
	public boolean isGroupEmpty(String group) {
		Group grp = getGroup(group);
		if (grp == null)
			return true;
		return grp.getFields().isEmpty();
	}

	/**
	 * Group names are checked before field names, so "PM" returns the group itself. Fields are
	 * then searched group by group in name order, and the first match wins if a name is repeated.
	 */
	public Field getField(String name) {
		if (name == null)
			return null;
		Field field = groups.get(name);		// get top group first
		if (field != null)
			return field;
		
		// go through all group entries and check if name matches
		for (Group group : groups.values()) {
			field = group.getField(name);
			if (field != null) {
				return field;
			}
		}
		return null;
	}
	
	
	/**
	 * A second group with the same name replaces the first in the map, but the cached grPM, grCLK,
	 * fPC and grPerif references are not updated.
	 */
	Group addGroup(long mask, String name, String longName, boolean sync) {
		if (name == null) 
			return null;		// must have a valid name
		Group newGroup = new Group(name, longName, mask, sync);
		groups.put(name, newGroup);
		return newGroup;
	}

	Group addGroup(long mask, String name, String longName, String description
			,FieldValueType type, boolean sync) {
		if (name == null) 
			return null;		// must have a valid name
		Group newGroup = new Group(name, longName, mask, description, type, sync);
		groups.put(name, newGroup);
		return newGroup;
	}
	
	public Group getGroup(String name) {
		return groups.get(name);
	}
	
	
	public void clearGroup(String name) {
		Group gr = this.getGroup(name);
		if (gr == null)
			return;
		gr.clear();
	}
	/**
	 * The call is silently ignored when the group does not exist.
	 */
	public void addToGroup(String group, String field, String longName, String description,
			int startBit, int width) {
		Group gr = this.getGroup(group);
		if (gr == null)
			return;
		gr.addField(field, longName, description, startBit, width);
	}
	
	
	/**
	 * Follows Collection.toArray: the given array is used if it is large enough, otherwise a new
	 * one is allocated. Either way, groups come in name order.
	 */
	public Group[] getGroups(Group[] list) {
		return groups.values().toArray(list);
	}
	
	public DeviceStateRegister(int version) {
		init(version);
	}
	
	// initialize pre-defined fields
	public void init(int version) {
		
		// The revision must be set first, because every branch below and the PC and power-mode
		// decoders depend on it.
		siliconRev = mapRev(version);

		// clear/reset various parameters self-controlled
		groups.clear();
		grPM = null;
		grCLK = null;
		fPC = null;
		fLPMxP5 = null;
		grPerif = null;
		// Clearing the tables keeps a register re-initialised away from PG4_0 from keeping stale
		// lookup tables.
		xdescMapTables.clear();
		hwiTable = null;
		rfCorePMTable = null;
		rfVDomainTable = null;
		
		// This branch returns early, so Transport.setJStateVer is not called for a generic
		// register.
		if (siliconRev == null) {			// Generic
			grPM = addGroup(0, DeviceStateRegister.G_PM, "Power Mode", true);
			return;
		}
		else if (siliconRev == SiliconRev.PG2_0) {
			grPM = addGroup(0, DeviceStateRegister.G_PM, "Power Mode", true);
			assert (grPM != null);
			// The group starts with mask 0, and each addField ORs in its field's bits. LPMXP5
			// covers bits 62-63, and in PG2_0 SCG1 sits at bit 32, whereas in PG1_0 it sits at bit
			// 58.
			grPM.addField(0xC000000000000000l, F_LPMXP5, "");
			grPM.addField(0x2000000000000000l, F_CPUOFF, "");
			grPM.addField(0x1000000000000000l, F_OSCOFF, "");
			grPM.addField(0x0800000000000000l, F_SCG0, "");
			grPM.addField(0x0000000100000000l, F_SCG1, "");
			grPM.addField(0x0000000000000080l, F_LPM4P5, "");
			grPM.addField(0x0200000000000000l, F_PGACT0, "");		// TBD: add name from register description
			grPM.addField(0x0000000000000200l, F_PGACT1, "");		// TBD: add name from register description
			grPM.addField(0x0000000000000400l, F_PGACT2, "");		// TBD: add name from register description
			fLPMxP5 = getField(F_LPMXP5);
		}
		else if (siliconRev == SiliconRev.PG1_0) {
			grPM = addGroup(0, DeviceStateRegister.G_PM, "Power Mode", true);
			assert (grPM != null);
			grPM.addField(0xC000000000000000l, F_LPMXP5, "");
			grPM.addField(0x2000000000000000l, F_CPUOFF, "");
			grPM.addField(0x1000000000000000l, F_OSCOFF, "");
			grPM.addField(0x0800000000000000l, F_SCG0, "");
			grPM.addField(0x0400000000000000l, F_SCG1, "");
			fLPMxP5 = getField(F_LPMXP5);
		}
		else if (siliconRev == SiliconRev.PG3_0) {
			grPM = addGroup(0, DeviceStateRegister.G_PM, "Power Mode", true);
			assert (grPM != null);
			grPM.addField(0x0000000100000000l, F_VALID, "");
			grPM.addField(0x0000000200000000l, F_LPMX, "");
		}
		else if (siliconRev == SiliconRev.PG4_0) {
			grPM = addGroup(0, DeviceStateRegister.G_PM, "Power Mode", true);
			// PG4_0 gets no fields here. Until other code adds them, getPM_v4 reports NoData.
			grPM.setType(FieldValueType.CortexMPowerStates);
			assert (grPM != null);
			// fields are added later
		}
		else if (siliconRev == SiliconRev.PG5_0) {
			grPM = addGroup(0, DeviceStateRegister.G_PM, "Power Mode", true);
			assert (grPM != null);
			// The mask covers bits 0 and 1, so PWRSTATE holds 0 to 3.
			grPM.addField(0x0000000000000003l, F_POWERSTATE, "");

		}
		else {
			assert(false);
		}
		

		// The clock and peripheral groups are created with sync false, while the PM and PC groups
		// use true.
		if (siliconRev == SiliconRev.PG1_0 || siliconRev == SiliconRev.PG2_0) {
			// clock group
			grCLK = addGroup(0, DeviceStateRegister.G_CLK, "System Clocks", false);
			assert (grCLK != null);
			grCLK.addField(0x0100000000000000l, F_MCLKACT, "");			// TBD: add name from register description
			grCLK.addField(0x0080000000000000l, F_SMCLKACT, "");		// TBD: add name from register description
			grCLK.addField(0x0040000000000000l, F_ACLKACT, "");			// TBD: add name from register description
			grCLK.addField(0x0020000000000000l, F_MODOSCACT, "");		// TBD: add name from register description
			grCLK.addField(0x0010000000000000l, F_VLOACT, "");			// TBD: add name from register description
			
			// PC occupies bits 33-51. Being a group, it receives its value from its own extract
			// during decode.
			fPC = addGroup(0x000FFFFE00000000l, DeviceStateRegister.G_PC, "PC", true);
			assert (fPC != null);

			// peripheral group
			grPerif = addGroup(0, DeviceStateRegister.G_PERIF, "Peripherals", false);
		}
		else if (siliconRev == SiliconRev.PG3_0) {
			// PG3_0 and PG4_0 take the PC from the low 32 bits, while PG5_0 takes it from the high
			// 32 bits.
			fPC = addGroup(0x00000000FFFFFFFFl, DeviceStateRegister.G_PC, "PC", true);
			assert (fPC != null);
		}
		else if (siliconRev == SiliconRev.PG4_0) {
			fPC = addGroup(0x00000000FFFFFFFFl, DeviceStateRegister.G_PC, "PC", true);
			assert (fPC != null);
			grPerif = addGroup(0, DeviceStateRegister.G_PERIF, "Peripherals", false);
			// Cortex-M peripheral mask populated later
		}
		else if (siliconRev == SiliconRev.PG5_0) {
			fPC = addGroup(0xFFFFFFFF00000000l, DeviceStateRegister.G_PC, "PC", true);
			assert (fPC != null);
		}

		// Only PG4_0 has interrupt and RF lookup tables.
		if (siliconRev == SiliconRev.PG4_0) {
			initXdescMapTable(siliconRev);
		}

		// Passes the raw version number, not the mapped revision.
		Transport.setJStateVer(version);
		return;
	}

	/**
	 * Returns null when there is no table, when the key is out of range, or when the slot was
	 * never filled. Keys 0 to 15 are empty.
	 */
	public String mapHWIName(int hwi) {
		if (hwiTable != null) {
			return hwiTable.getName(hwi);
		}
		return null;
	}
	/**
	 * The list holds all 50 slots, with null entries for keys that were never set.
	 */
	public ArrayList<FieldMapElement> getHWIList() {
		if (hwiTable == null) return null;
		return hwiTable.getElementArray();
	}

	/**
	 * Only states 0, 1, 2, 6, 10 and 14 have names; the other keys up to 15 return null.
	 */
	public String mapRFCorePM(int value) {
		if (rfCorePMTable != null) {
			return rfCorePMTable.getName(value);
		}
		return null;
	}
	public ArrayList<FieldMapElement> getRFCorePMList() {
		if (rfCorePMTable == null) return null;
		return rfCorePMTable.getElementArray();
	}

	/**
	 * All four keys, 0 to 3, have entries.
	 */
	public String mapRFVDomain(int value) {
		if (rfVDomainTable != null) {
			return rfVDomainTable.getName(value);
		}
		return null;
	}
	public ArrayList<FieldMapElement> getRFVDomainList() {
		if (rfVDomainTable == null) return null;
		return rfVDomainTable.getElementArray();
	}

	
	public String mapXdescElementName(String tableName, int key) {
		FieldMapTable table = getXdescMapTable(tableName);
		if (table != null) {
			return table.getName(key);
		}
		return null;
	}
	/**
	 * Unknown table names and empty slots both report false.
	 */
	public boolean isXdescElementActive(String tableName, int key) {
		FieldMapTable table = getXdescMapTable(tableName);
		if (table != null) {
			return table.isActive(key);
		}
		return false;
	}
	public void setXdescElementActive(String tableName, int key, boolean flag) {
		FieldMapTable table = getXdescMapTable(tableName);
		if (table != null) {
			table.setActive(key, flag);
		}
	}
	/**
	 * A null table name resets every table instead of one.
	 */
	public void resetXdescElementActive(String tableName) {
		if (tableName == null) {
			// reset all
			for (FieldMapTable table : xdescMapTables.values()) {
				table.resetActive();
			}
		} else {
			FieldMapTable table = getXdescMapTable(tableName);
			if (table != null) {
				table.resetActive();
			}
		}
	}

	/**
	 * key is the slot index in its table. active starts false and is changed through setActive or
	 * resetActive.
	 */
	public class FieldMapElement {
		public int key;
		public int vector;
		public String name;
		public String description;
		public boolean active;
		
		public FieldMapElement(int key, int vector, String name, String description) {
			this.key = key;
			this.vector = vector;
			this.name = name;
			this.description = description;
			this.active = false;
		}
	}
	public class FieldMapTable {
		public FieldMapElement elements[];
		/**
		 * The same defaultElement object fills every slot. A non-null default would therefore
		 * share one active flag across all unset keys; the tables built here pass null.
		 */
		public FieldMapTable(int counts, FieldMapElement defaultElement) {
			elements = new FieldMapElement[counts];
			for (int i=0; i<counts; i++) {
				elements[i] = defaultElement;
			}
		}
		/**
		 * Out-of-range keys are ignored, and a later element with the same key replaces the
		 * earlier one.
		 */
		public void setElement(FieldMapElement element) {
			if (elements == null) return;
			if (element.key >= 0 && element.key < elements.length) {
				elements[element.key] = element;
			}
		}
		public FieldMapElement getElement(int key) {
			FieldMapElement result = null;
			if (elements == null) return result;
			if (key >=0 && key < elements.length) {
				result = elements[key];
			}
			return result;
		}
		/**
		 * Copies references into a new list, so changing the list does not change the table, but
		 * changing an element does.
		 */
		public ArrayList<FieldMapElement> getElementArray() {
			ArrayList<FieldMapElement> list = new ArrayList<FieldMapElement>();
			for (FieldMapElement element : elements) {
				list.add(element);
			}
			return list;
		}
		public String getName(int key) {
			String result = null;
			FieldMapElement elm = getElement(key);
			if (elm != null) {
				result = elm.name;
			}
			return result;
		}
		public String getDescription(int key) {
			String result = null;
			FieldMapElement elm = getElement(key);
			if (elm != null) {
				result = elm.description;
			}
			return result;
		}
		public boolean isActive(int key) {
			boolean result = false;
			FieldMapElement elm = getElement(key);
			if (elm != null) {
				result = elm.active;
			}
			return result;
		}
		public void setActive(int key, boolean flag) {
			FieldMapElement elm = getElement(key);
			if (elm != null) {
				elm.active = flag;
			}
		}
		public void resetActive() {
			for (FieldMapElement elm : elements) {
				if (elm != null) {
					elm.active = false;
				}
			}
		}
	}


	/**
	 * These initializers run before the constructor body even though they appear after init, so
	 * init can clear them safely.
	 */
	TreeMap<String, FieldMapTable>  xdescMapTables = new TreeMap<String, FieldMapTable>();
	FieldMapTable hwiTable = null;
	FieldMapTable rfCorePMTable = null;
	FieldMapTable rfVDomainTable = null;
	
	public FieldMapTable getXdescMapTable(String name) {
		return xdescMapTables.get(name);
	}
	/**
	 * The same table objects are also kept in hwiTable, rfCorePMTable and rfVDomainTable for the
	 * dedicated lookup methods.
	 */
	public void initXdescMapTable(SiliconRev rev) {
		if (rev != SiliconRev.PG4_0) return;

		xdescMapTables.put(XDESC_HWI, initHwiTable(rev));
		xdescMapTables.put(XDESC_LPRF_PM, initRFCorePMTable(rev));
		xdescMapTables.put(XDESC_V_DOMAIN, initRFVDomainTable(rev));
	}
	
	/**
	 * Fifty slots, of which keys 16 to 49 are filled. Each vector is the key times four, so 16
	 * gives 0x40 and 49 gives 0xC4.
	 */
	FieldMapTable initHwiTable(SiliconRev rev) {
		hwiTable = null;
		if (rev != SiliconRev.PG4_0) return hwiTable;

		hwiTable = new FieldMapTable(50, null);
		hwiTable.setElement(new FieldMapElement(16, 0x40, "GPIO_EDGE", "GPIO edge detect"));
		hwiTable.setElement(new FieldMapElement(17, 0x44, "I2C", "I2C"));
		hwiTable.setElement(new FieldMapElement(18, 0x48, "RF_1", "RF Core and packet engine 1"));
		hwiTable.setElement(new FieldMapElement(19, 0x4C, "AON_SPI_Slave", "AON SPI slave"));
		hwiTable.setElement(new FieldMapElement(20, 0x50, "AON_RTC", "AON RTC"));
		hwiTable.setElement(new FieldMapElement(21, 0x54, "UART0", "UART0"));
		hwiTable.setElement(new FieldMapElement(22, 0x58, "UART1", "UART1"));
		hwiTable.setElement(new FieldMapElement(23, 0x5C, "SSI0", "SSI0"));
		hwiTable.setElement(new FieldMapElement(24, 0x60, "SSI1", "SSI1"));
		hwiTable.setElement(new FieldMapElement(25, 0x64, "RF_2", "RF Core and packet engine 2"));
		hwiTable.setElement(new FieldMapElement(26, 0x68, "RF_Core", "RF Core hardware"));
		hwiTable.setElement(new FieldMapElement(27, 0x6C, "RF_command", "RF command acknowledge"));
		hwiTable.setElement(new FieldMapElement(28, 0x70, "I2S", "I2S"));
		hwiTable.setElement(new FieldMapElement(29, 0x74, "_Unassigned_", "Unassigned"));
		hwiTable.setElement(new FieldMapElement(30, 0x78, "WDT", "Watchdog timer"));
		hwiTable.setElement(new FieldMapElement(31, 0x7C, "GPTimer_0A", "GPTimer 0A"));
		hwiTable.setElement(new FieldMapElement(32, 0x80, "GPTimer_0B", "GPTimer 0B"));
		hwiTable.setElement(new FieldMapElement(33, 0x84, "GPTimer_1A", "GPTimer 1A"));
		hwiTable.setElement(new FieldMapElement(34, 0x88, "GPTimer_1B", "GPTimer 1B"));
		hwiTable.setElement(new FieldMapElement(35, 0x8C, "GPTimer_2A", "GPTimer 2A"));
		hwiTable.setElement(new FieldMapElement(36, 0x90, "GPTimer_2B", "GPTimer 2B"));
		hwiTable.setElement(new FieldMapElement(37, 0x94, "GPTimer_3A", "GPTimer 3A"));
		hwiTable.setElement(new FieldMapElement(38, 0x98, "GPTimer_3B", "GPTimer 3B"));
		hwiTable.setElement(new FieldMapElement(39, 0x9C, "Crypto", "Crypto"));
		hwiTable.setElement(new FieldMapElement(40, 0xA0, "uDMA_SW", "uDMA software defined"));
		hwiTable.setElement(new FieldMapElement(41, 0xA4, "uDMA_ERR", "uDMA error"));
		hwiTable.setElement(new FieldMapElement(42, 0xA8, "Flash", "Flash"));
		hwiTable.setElement(new FieldMapElement(43, 0xAC, "SW_EVNT_0", "Software event 0"));
		hwiTable.setElement(new FieldMapElement(44, 0xB0, "AUX_EVNT", "AUX combined event"));
		hwiTable.setElement(new FieldMapElement(45, 0xB4, "AON_PROG", "AON programmable event"));
		hwiTable.setElement(new FieldMapElement(46, 0xB8, "DYN_PROG", "Dynamic programmable event"));
		hwiTable.setElement(new FieldMapElement(47, 0xBC, "AUX_COMP_A", "AUX comparator A"));
		hwiTable.setElement(new FieldMapElement(48, 0xC0, "AUX_ADC", "AUX ADC new sample available or ADC DMA done, ADC underflow and overflow"));
		hwiTable.setElement(new FieldMapElement(49, 0xC4, "RND", "True random number generator"));
		
		return hwiTable;
	}

	/**
	 * Sixteen slots, so keys 0 to 15 are in range, but only six of them are named.
	 */
	FieldMapTable initRFCorePMTable(SiliconRev rev) {
		rfCorePMTable = null;
		if (rev != SiliconRev.PG4_0) return rfCorePMTable;

		rfCorePMTable = new FieldMapTable(16, null);
		rfCorePMTable.setElement(new FieldMapElement(0, 0, "Off", "Off"));
		rfCorePMTable.setElement(new FieldMapElement(1, 1, "Idle", "Idle"));
		rfCorePMTable.setElement(new FieldMapElement(2, 2, "SynthAct", "SynthAct"));
		rfCorePMTable.setElement(new FieldMapElement(6, 6, "RxWait", "RxWait"));
		rfCorePMTable.setElement(new FieldMapElement(10, 10, "Tx", "Tx"));
		rfCorePMTable.setElement(new FieldMapElement(14, 14, "Rx", "Rx"));
		
		return rfCorePMTable;
	}

	/**
	 * Four slots, with key and vector equal for each.
	 */
	FieldMapTable initRFVDomainTable(SiliconRev rev) {
		rfVDomainTable = null;
		if (rev != SiliconRev.PG4_0) return rfVDomainTable;

		rfVDomainTable = new FieldMapTable(4, null);
		rfVDomainTable.setElement(new FieldMapElement(0, 0, "Off", "Off"));
		rfVDomainTable.setElement(new FieldMapElement(1, 1, "Standby", "Standby"));
		rfVDomainTable.setElement(new FieldMapElement(2, 2, "unknown", "unknown"));
		rfVDomainTable.setElement(new FieldMapElement(3, 3, "Active", "Active"));
		
		return rfVDomainTable;
	}

}
