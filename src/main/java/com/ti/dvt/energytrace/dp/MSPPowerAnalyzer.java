/*
 * Decodes blocks of binary EnergyTrace samples into per-sample records of time, current, voltage,
 * power, energy and decoded device state, and sends them on a master output and an energy output.
 * Payloads arrive through processInput, or are replayed from the local LogBuffer by reprocess.
 * Tracer.process appends live bytes to that buffer and cuts them into fixed-size HILRecords. Each
 * record is rebased to the first sample, decoded through the shared dsr into power mode, PC and
 * function, run through the reference buffer, averaging filter and TriggerProcessor, and then
 * delayed by one sample in MASTER_LOG_Delay so that duration and energy usage come from the next
 * sample. The delayed record then feeds the PowerProfiler statistics tree and the outputs. The
 * single logMaster object backs recMaster.data, so writing its fields is what the outputs and the
 * trigger expressions read; the constructor must build dsr before it builds the record and the
 * model.
 */
package com.ti.dvt.energytrace.dp;

import com.ti.debug.engine.IRegister;
import com.ti.debug.engine.IRegisterBitfield;
import com.ti.debug.engine.IRegisterBitfieldEnum;
import com.ti.dvt.datamodel.core.BooleanFlag;
import com.ti.dvt.datamodel.core.ChannelDescriptor;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.DataProcessor;
import com.ti.dvt.datamodel.core.DataProcessor.Output;
import com.ti.dvt.datamodel.core.Decoder;
import com.ti.dvt.datamodel.core.FloatingPoint;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.IDataProcessor;
import com.ti.dvt.datamodel.core.Label;
import com.ti.dvt.datamodel.core.OnOffFlag;
import com.ti.dvt.datamodel.core.UInteger;
import com.ti.dvt.datamodel.core.ULong;
import com.ti.dvt.datamodel.expressionParser.ExpressionParser;
import com.ti.dvt.datamodel.expressionParser.ParseException;
import com.ti.dvt.energytrace.Activator;
import com.ti.dvt.energytrace.core.BitMask;
import com.ti.dvt.energytrace.core.DeviceStateRegister;
import com.ti.dvt.energytrace.core.DeviceStateRegister.Field;
import com.ti.dvt.energytrace.core.DeviceStateRegister.FieldMapElement;
import com.ti.dvt.energytrace.core.DeviceStateRegister.Group;
import com.ti.dvt.energytrace.core.DeviceStateRegister.PowerMode;
import com.ti.dvt.energytrace.core.DeviceStateRegister.SiliconRev;
import com.ti.dvt.energytrace.core.FilterUtil;
import com.ti.dvt.energytrace.core.FilterUtil.SimpleMovingAverage;
import com.ti.dvt.energytrace.core.FilterUtil.TimedSample;
import com.ti.dvt.energytrace.core.Measurement;
import com.ti.dvt.energytrace.core.Measurement.Mode;
import com.ti.dvt.energytrace.core.Node;
import com.ti.dvt.energytrace.core.RuntimeParameter;
import com.ti.dvt.energytrace.core.StatModel;
import com.ti.dvt.energytrace.core.StatModel.FuncNode;
import com.ti.dvt.energytrace.core.StatModel.PeripheralNode;
import com.ti.dvt.energytrace.core.StatModel.StateNode;
import com.ti.dvt.energytrace.uia.Transport;
import com.ti.dvt.uia.core.UIAEngine;
import com.ti.dvt.uia.datamanagement.UIABuffer;
import com.ti.dvt.uia.datamanagement.UIABuffer.ReadPort;
import com.ti.dvt.uia.dp.EventData;
import com.ti.dvt.uia.dp.SymbolTable;
import com.ti.dvt.uia.utils.RecordBuilder;
import com.ti.dvt.uia.utils.RecordBuilder.Record;
import com.ti.uia.host.decoder.DefaultLookupManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

/**
 * Extends Decoder and uses the inherited outputs list and the superclass's model field, which this
 * class's own StatModel model hides; getDataModel reaches the inherited one through super.model.
 */
public class MSPPowerAnalyzer extends Decoder {

	/**
	 * At what state should the stop trigger generate.
	 *
	 */
	public enum AtStop
	{
		/**
		 * Stop moves a Started trigger to Stopped. Suspend moves it to Suspended and pauses the
		 * target stopwatch. Halt has no case of its own in TriggerProcessor.process, so it takes
		 * the default branch and behaves like Stop.
		 */
		Stop,
		Suspend,
		Halt
	}
	

	/**
	 * Bit flags plus a stack of messages for the user; each flag pushes its message only once
	 * until reset clears both.
	 */
	public static class ErrorFlags 
	{
		void reset()
		{
			flags = 0;
			errors.clear();
		}
		
		/**
		 * The bit argument is a mask, so a value that combines several flags tests whether any of
		 * them is set.
		 */
		boolean isFlagged(int bit)
		{
			if ((flags & bit) != 0)
				return true;
			return false;
		}
		
		void setFlag(int bit)
		{
			flags |= bit;
		}
		
		/**
		 * Guarded by hasTime, so repeated time errors within one session push a single message.
		 */
		void setTime()
		{
			if (hasTime())
				return;
			
			setFlag(Time);
			errors.push(errorTime);
		}
		boolean hasTime() {
			return isFlagged(Time);
		}

		/**
		 * Bit value of the time-error flag inside flags.
		 */
		static int Time = 1;
		
		int flags = 0;		
		Stack<String> errors = new Stack<String>();
		private static String errorTime = "[Error] Session reset: Possible caused by hidden breakpoint";
		
		/**
		 * Calls reset so that a new instance starts with no flags and an empty stack.
		 */
		public ErrorFlags()
		{
			reset();
		}
	}
	
	/**
	 * Returns the Stack held by errorFlags itself, so callers see later pushes and see it emptied
	 * by resetLocal.
	 */
	public Stack<String> getErrors()
	{
		return errorFlags.errors;
	}
	
	public ErrorFlags getErrorFlags()
	{
		return errorFlags;
	}
	
	/**
	 * Cleared in resetLocal; set by checkOverflow when a raw timestamp goes back to zero.
	 */
	ErrorFlags errorFlags = new ErrorFlags();
	
	/**
	 * Enumeration of Trigger state
	 *
	 */
	public enum Trigger
	{
		/**
		 * Idle waits for the start condition, Started waits for the stop condition, Stopped stays
		 * until reset, and Suspended waits for the start condition again; the state drives which
		 * records are dropped or sent in Tracer.process.
		 */
		Idle,
		Started,
		Stopped,
		Suspended
	}
	

	/**
	 * Used as the name of the local buffer and as the base of the file name that saveLocalBufferTo
	 * returns.
	 */
	public static String logName = "ETData";
	/**
	 * When true, MASTER_LOG_Delay derives EnergyUsage from the difference of two Energy readings;
	 * when false, from Power times Duration.
	 */
	static boolean bUseEnergyFromDLL = true;

	
	DataProcessor.Output outputMaster;
	DataProcessor.Output outputEnergy;

	/**
	 * Running sum of EnergyUsage. It is only added to when a record has no energy of its own, and
	 * it is cleared by resetLocal.
	 */
	double totalEnergy = 0;
	/**
	 * Raw timestamp of the first accepted sample; zero doubles as "not yet taken", so it is set
	 * from the first record whose raw timestamp is nonzero.
	 */
	long zeroRefTimestamp = 0;
	/**
	 * Raw energy counter of the first sample, subtracted from later readings so that Energy starts
	 * near zero.
	 */
	long zeroRefTotalEnergy = 0;
	/**
	 * Grows by 0x100000000 each time checkOverflow sees the energy counter go down from its upper
	 * half; cleared by resetLocal.
	 */
	long overflowEnergy = 0;
	StatModel model;
	Node nodeSystem;
	Node nodeCPU;
	Node nodePERIF;
	Node nodeCLK;
	Node nodeAM;
	Node nodeLPM;
	Node nodeAuxCores;
	/**
	 * Ticks per second of the raw timestamp; setTimestampFreq keeps it in step with
	 * timestampScaleNS.
	 */
	long timestampFreq = 1000000;
	/**
	 * Nanoseconds per tick, by integer division: 1000000 Hz gives 1000, so tick 5 becomes 5000 ns.
	 */
	long timestampScaleNS = 1000000000/timestampFreq;
	/**
	 * Kept in nanoseconds by setSamplePeriod.
	 */
	long samplePeriod = 0;  //sample period in nsec


	
	UIA_IN_LOG uiaInLog = new UIA_IN_LOG();
	/**
	 * Finds the column that holds the raw UIA event in the incoming channel format and pulls the
	 * payload bytes out of it.
	 */
	public class UIA_IN_LOG
	{
		/**
		 * Stays -1 if the input format has no "rawData" field; the lookup failure is swallowed,
		 * and both getters then return null.
		 */
		int idxRawData = -1;
		
		public void configure(IChannelDescriptor fmt) throws DataModel.ConfigurationException
		{
			try
			{
				idxRawData = fmt.findField("rawData");
			} catch (NoSuchFieldException ex)
			{
			}
		}
		
		
		byte[] getPayload(IDataField[] data)
		{
			if (idxRawData < 0)
				return null;
			
			// Follows EventData to its event record and then to the record's payload bytes, which
			// hold one or more packed HILRecords.
			return ((EventData)data[idxRawData]).getEvtRec().getRecord().payload;
		}
		
		EventData getRawData(IDataField[] data)
		{
			if (idxRawData < 0)
				return null;
			
			return (EventData)data[idxRawData];
		}
	}
	
	/**
	 * Trimmed copy of MASTER_LOG that is sent on outputEnergy. recEnergy is built from this object
	 * in setupDataObjs, and Tracer calls fill and then sends recEnergy.data, so the record's data
	 * entries and these field objects must stay the same objects.
	 */
	public class Energy_LOG implements Cloneable
	{
		public ULong Time = new ULong();
		public FloatingPoint Power = new FloatingPoint();
		public FloatingPoint Reference = new FloatingPoint();
		public FloatingPoint Energy = new FloatingPoint();
		public FloatingPoint EnergyRef = new FloatingPoint();
		public FloatingPoint EnergyAllowance = new FloatingPoint();
		public FloatingPoint PowerV = new FloatingPoint();
		public FloatingPoint Power_lo = new FloatingPoint();
		public FloatingPoint Power_hi = new FloatingPoint();
		public FloatingPoint Current_lo = new FloatingPoint();
		public FloatingPoint Current_hi = new FloatingPoint();
		public UInteger Current = new UInteger();
		public UInteger Voltage = new UInteger();
		public ULong DSR = new ULong();
		
		/**
		 * Marks every field as uninitialized, so unset values are sent as empty rather than as
		 * stale numbers.
		 */
		public void reset()
		{
			Time.setUninitialized();
			Power.setUninitialized();
			Reference.setUninitialized();
			Energy.setUninitialized();
			EnergyRef.setUninitialized();
			EnergyAllowance.setUninitialized();
			PowerV.setUninitialized();
			Power_lo.setUninitialized();
			Power_hi.setUninitialized();
			Current_lo.setUninitialized();
			Current_hi.setUninitialized();
			Current.setUninitialized();
			Voltage.setUninitialized();
			DSR.setUninitialized();
		}
		
		public void copy(Energy_LOG src)
		{
			Time.copy(src.Time);
			Power.copy(src.Power);
			Reference.copy(src.Reference);
			Energy.copy(src.Energy);
			EnergyRef.copy(src.EnergyRef);
			EnergyAllowance.copy(src.EnergyAllowance);
			PowerV.copy(src.PowerV);
			Current.copy(src.Current);
			Voltage.copy(src.Voltage);
			DSR.copy(src.DSR);
		}
		
		/**
		 * Returns a new object, so the copy does not share field objects with this one.
		 */
		public Energy_LOG clone()
		{
			Energy_LOG newObj = new Energy_LOG();
			newObj.copy(this);
			return newObj;
		}
		
		/**
		 * Resets first, so the fields that are not copied from the master log (the _lo and _hi
		 * values) go out uninitialized on every row.
		 */
		public void fill(MASTER_LOG masterLog)
		{
			reset();
			Time.copy(masterLog.Time);
			Power.copy(masterLog.Power);
			Reference.copy(masterLog.Reference);
			Energy.copy(masterLog.Energy);
			EnergyRef.copy(masterLog.EnergyRef);
			EnergyAllowance.copy(masterLog.EnergyAllowance);
			PowerV.copy(masterLog.PowerV);
			Current.copy(masterLog.Current);
			Voltage.copy(masterLog.Voltage);
			DSR.copy(masterLog.DSR);
		}
	}
	
	/**
	 * The one reusable master record. Its field objects are the entries of recMaster.data, so
	 * assigning them changes what outputMaster sends and what the trigger expressions evaluate.
	 */
	MASTER_LOG logMaster = new MASTER_LOG();
	Record recMaster;
	Energy_LOG logEnergy = new Energy_LOG();
	Record recEnergy;
	/**
	 * One decoded sample, with generic Mod and Clk slots that setupDataObjs renames (and may
	 * retype) to the device's state-register fields.
	 */
	public class MASTER_LOG implements Cloneable
	{
		public ULong Time = new ULong();
		public UInteger Current = new UInteger();
		public UInteger Voltage = new UInteger();
		public ULong DSR = new ULong();
		public Label PM = new Label();
		public ULong PC = new ULong();
		public ULong Duration = new ULong();
		public FloatingPoint Power = new FloatingPoint();
		public FloatingPoint Reference = new FloatingPoint();

		public FloatingPoint EnergyUsage = new FloatingPoint();
		public FloatingPoint Energy = new FloatingPoint();
		public FloatingPoint EnergyRef = new FloatingPoint();
		public FloatingPoint EnergyAllowance = new FloatingPoint();
		public FloatingPoint PowerV = new FloatingPoint();
		
		
		public Label Function = new Label();
		
		/**
		 * Twenty-six peripheral slots. Index i in mods is ModNN, and setupDataObjs assigns RF432
		 * core power modes first and then peripherals in order; a slot may be replaced by a
		 * UInteger for multi-bit fields, which is why they are typed IDataField.
		 */
		public IDataField Mod00 = new OnOffFlag();
		public IDataField Mod01 = new OnOffFlag();
		public IDataField Mod02 = new OnOffFlag();
		public IDataField Mod03 = new OnOffFlag();
		public IDataField Mod04 = new OnOffFlag();
		public IDataField Mod05 = new OnOffFlag();
		public IDataField Mod06 = new OnOffFlag();
		public IDataField Mod07 = new OnOffFlag();
		public IDataField Mod08 = new OnOffFlag();
		public IDataField Mod09 = new OnOffFlag();
		public IDataField Mod10 = new OnOffFlag();
		public IDataField Mod11 = new OnOffFlag();
		public IDataField Mod12 = new OnOffFlag();
		public IDataField Mod13 = new OnOffFlag();
		public IDataField Mod14 = new OnOffFlag();
		public IDataField Mod15 = new OnOffFlag();
		public IDataField Mod16 = new OnOffFlag();
		public IDataField Mod17 = new OnOffFlag();
		public IDataField Mod18 = new OnOffFlag();
		public IDataField Mod19 = new OnOffFlag();
		public IDataField Mod20 = new OnOffFlag();
		public IDataField Mod21 = new OnOffFlag();
		public IDataField Mod22 = new OnOffFlag();
		public IDataField Mod23 = new OnOffFlag();
		public IDataField Mod24 = new OnOffFlag();
		public IDataField Mod25 = new OnOffFlag();
		/**
		 * Renamed to the LEA column; fillPerif stores LEA_L plus twice LEA_H here.
		 */
		public UInteger LEA_SC = new UInteger();

		
		/**
		 * Five clock slots, filled in the order of the clock group's fields.
		 */
		public OnOffFlag Clk00 = new OnOffFlag();
		public OnOffFlag Clk01 = new OnOffFlag();
		public OnOffFlag Clk02 = new OnOffFlag();
		public OnOffFlag Clk03 = new OnOffFlag();
		public OnOffFlag Clk04 = new OnOffFlag();
		
		
		/**
		 * Point into mods at the slots that setupDataObjs matches to the USS fields; they stay
		 * null when the device has none, which disables the forcing in fillPerif.
		 */
		private OnOffFlag _USS_L = null;
		private OnOffFlag _USS_H = null;
		
		/**
		 * Must stay index-aligned with the Mod and Clk fields; replaceModField updates the field
		 * and the list entry together.
		 */
		private ArrayList<IDataField> mods = new ArrayList<IDataField>(); 
		private ArrayList<OnOffFlag> clks = new ArrayList<OnOffFlag>();   //clks are single bit SPECIFIC type
		
		public MASTER_LOG()
		{
			createPerifArray();
		}
		public void reset()
		{
			Time.setUninitialized();
			Current.setUninitialized();
			Voltage.setUninitialized();
			DSR.setUninitialized();
			PM.setText(null);
			PC.setUninitialized();
			Power.setUninitialized();
			Reference.setUninitialized();
			EnergyUsage.setUninitialized();
			Energy.setUninitialized();
			EnergyRef.setUninitialized();
			Duration.setUninitialized();
			Function.setText(null);
			EnergyAllowance.setUninitialized();
			PowerV.setUninitialized();
			resetPerif();
			LEA_SC.setUninitialized();
		}
		
		/**
		 * Masked DSR value of the last fully filled row; zero means nothing has been filled since
		 * resetDSRskipping.
		 */
		long lastDSRval = 0;
		
		
		/**
		 * Wall-clock time in ms of the last full fill; used to resend an unchanged DSR at most
		 * every 500 ms.
		 */
		long lastSent = 0;
		/**
		 * Replaced in updateJStateReg by the negation of the PC group's mask, so a change in the
		 * PC bits alone does not count as a new device state.
		 */
		long dsrMask = 0xFFF00001FFFFFFFFl;
		void resetDSRskipping()
		{
			lastDSRval = 0;
			lastSent = 0;
		}
		
		/**
		 * Current in nA times voltage in mV, divided by 1e9, gives mW: 1,000,000 nA at 3000 mV
		 * gives 3e9 / 1e9 = 3 mW.
		 */
		public void calculatePower()
		{
			Power.assign(Current.longValue() * Voltage.longValue());
			Power.assign(Power.doubleValue()/1e9);
		}
		
		
		/**
		 * mW times a duration in ns gives picojoules, the same unit that the energy-difference
		 * path yields (µJ times 1e6).
		 */
		public void calculateEnergy()
		{
			EnergyUsage.assign(Power.doubleValue() * Duration.longValue());
		}
		
		/**
		 * Copies only the scalar fields; the Mod and Clk slots are left as they are, so the
		 * delayed and trigger snapshot records carry no peripheral state.
		 */
		public void copy(MASTER_LOG src)
		{
			Time.copy(src.Time);
			Current.copy(src.Current);
			Voltage.copy(src.Voltage);
			DSR.copy(src.DSR);
			
			PM.copy(src.PM);
			PC.copy(src.PC);
			
			Power.copy(src.Power);
			Reference.copy(src.Reference);	
			EnergyUsage.copy(src.EnergyUsage);

			Energy.copy(src.Energy);
			EnergyRef.copy(src.EnergyRef);
			Duration.copy(src.Duration);
			Function.copy(src.Function);	

			EnergyAllowance.copy(src.EnergyAllowance);
			PowerV.copy(src.PowerV);
			LEA_SC.copy(src.LEA_SC);
		}
		
		
		/**
		 * Builds a new instance, whose constructor fills its own mods and clks lists, and then
		 * copies the scalar fields.
		 */
		public MASTER_LOG clone()
		{
			MASTER_LOG newObj = new MASTER_LOG();
			newObj.copy(this);
			return newObj;
		}
		
		/**
		 * The order of insertion sets the index, so mods.get(7) is Mod07 and clks.get(2) is Clk02.
		 */
		private void createPerifArray()
		{
			mods.add(Mod00);
			mods.add(Mod01);
			mods.add(Mod02);
			mods.add(Mod03);
			mods.add(Mod04);
			mods.add(Mod05);
			mods.add(Mod06);
			mods.add(Mod07);
			mods.add(Mod08);
			mods.add(Mod09);
			mods.add(Mod10);
			mods.add(Mod11);
			mods.add(Mod12);
			mods.add(Mod13);
			mods.add(Mod14);
			mods.add(Mod15);
			mods.add(Mod16);
			mods.add(Mod17);
			mods.add(Mod18);
			mods.add(Mod19);
			mods.add(Mod20);
			mods.add(Mod21);
			mods.add(Mod22);
			mods.add(Mod23);
			mods.add(Mod24);
			mods.add(Mod25);
			
			clks.add(Clk00);
			clks.add(Clk01);
			clks.add(Clk02);
			clks.add(Clk03);
			clks.add(Clk04);
		}
		
		/**
		 * Parses the digits after "Mod", so "Mod07" maps to index 7. Names that do not start with
		 * "Mod" are ignored, and a non-numeric suffix makes Integer.parseInt throw
		 * NumberFormatException.
		 */
		void replaceModField(String name, IDataField fieldObj)
		{
			if (!name.startsWith("Mod"))
				return;
			
			replaceModField(Integer.parseInt(name.substring(3)), fieldObj);
		}
		
		/**
		 * Indices outside 0..25 set valid to false and leave both the field and the list
		 * untouched.
		 */
		void replaceModField(int idx, IDataField fieldObj)
		{
			boolean valid = true;
			
			switch (idx)
			{
				case 0:
					Mod00 = fieldObj;	
					break;
				case 1:
					Mod01 = fieldObj;
					break;
				case 2:
					Mod02 = fieldObj;
					break;
				case 3:
					Mod03 = fieldObj;
					break;
				case 4:
					Mod04 = fieldObj;
					break;
				case 5:
					Mod05 = fieldObj;
					break;
				case 6:
					Mod06 = fieldObj;
					break;
				case 7:
					Mod07 = fieldObj;
					break;
				case 8:
					Mod08 = fieldObj;
					break;
				case 9:
					Mod09 = fieldObj;
					break;
				case 10:
					Mod10 = fieldObj;
					break;
				case 11:
					Mod11 = fieldObj;
					break;
				case 12:
					Mod12 = fieldObj;
					break;
				case 13:
					Mod13 = fieldObj;
					break;
				case 14:
					Mod14 = fieldObj;
					break;
				case 15:
					Mod15 = fieldObj;
					break;
				case 16:
					Mod16 = fieldObj;
					break;
				case 17:
					Mod17 = fieldObj;
					break;
				case 18:
					Mod18 = fieldObj;
					break;
				case 19:
					Mod19 = fieldObj;
					break;
				case 20:
					Mod20 = fieldObj;
					break;
				case 21:
					Mod21 = fieldObj;
					break;					
				case 22:
					Mod22 = fieldObj;
					break;
				case 23:
					Mod23 = fieldObj;
					break;
				case 24:
					Mod24 = fieldObj;
					break;
				case 25:
					Mod25 = fieldObj;
					break;

				default:
					valid = false;
					break;
			}
			
			if (valid)
				mods.set(idx, fieldObj);
		}
		
		/**
		 * Checks the type of each slot because setupDataObjs can swap an OnOffFlag slot for a
		 * UInteger; a Label has no uninitialized state, so its text is set to null instead.
		 */
		public void resetPerif()
		{
			for (IDataField mod: mods)
			{
				if (mod instanceof BooleanFlag)
				{
					((BooleanFlag)mod).setUninitialized();
				}
				else if (mod instanceof UInteger)
				{
					((UInteger)mod).setUninitialized();
				}
				else if (mod instanceof Label)
				{
					((Label)mod).setText(null);
				}
			}


			for (OnOffFlag clk: clks)
			{
				clk.setUninitialized();
			}
		}
		
		
		/**
		 * Used for "<protected>" rows: every flag slot and clock is set to the given value, and
		 * numeric and text slots are cleared.
		 */
		public void resetPerifTo(boolean flag)
		{
			for (IDataField mod: mods)
			{
				if (mod instanceof BooleanFlag)
				{
					((BooleanFlag)mod).setFlag(flag);
				}
				else if (mod instanceof UInteger)
				{
					((UInteger)mod).setUninitialized();
				}
				else if (mod instanceof Label)
				{
					((Label)mod).setText(null);
				}
			}


			for (OnOffFlag clk: clks)
			{
				clk.setFlag(flag);
			}
		}
	
		/**
		 * Copies the decoded DSR fields into the slots in the order setupDataObjs used: RF432 core
		 * power modes, then peripherals, then clocks. With optimize set, a masked DSR equal to the
		 * last one and filled under 500 ms ago is blanked instead. That blanks the row's DSR,
		 * which stops outputMaster from sending it (unless engineeringLevel > 0) and makes
		 * isSkipping true.
		 */
		public void fillPerif(boolean optimize)
		{
			// Refers to the analyzer's dsr; without a decoded register there is nothing to fill.
			if (dsr == null)
				return;
			
			if (!DSR.isValidNumber()) return;
			
			long dsrVal = DSR.longValue();
			// Masks with dsrMask so that PC-only changes compare equal to the last value.
			dsrVal = dsrVal & MASTER_LOG.this.dsrMask;
			
			if ((dsrVal == lastDSRval) && optimize)
			{
				//unchanged DSR is only resent after 0.5 second
				long _time = System.currentTimeMillis();
				if (_time - lastSent < 500)
				{
					DSR.setUninitialized();
					return;
				}
			}
			
			int modIdx = 0;
			
			//pmcores
			ArrayList<FieldInfo> pmCoreInfos = getDSRFieldInfos(DeviceStateRegister.G_PM);
			// Same condition as in setupDataObjs, so the core slots line up with the columns that
			// were renamed for them.
			if ((pmCoreInfos.size() > 1) && isDSR_RF432())
			{
				for (FieldInfo pmCoreInfo : pmCoreInfos)
				{
					IDataField   mod    = mods.get(modIdx);					
					if (mod instanceof OnOffFlag)
					{
						((OnOffFlag)mod).setFlag(pmCoreInfo.field.getValue() > 0);
					}					
					else if(mod instanceof UInteger)
					{
						long val = pmCoreInfo.field.getValue();
						
						
						// Cortex-M power-mode fields are remapped before storing: 1 becomes 3, 2
						// becomes 1, and any other value is kept.
						if (pmCoreInfo.field.hasDescriptionEx(DeviceStateRegister.XDESC_CORTEXM_PM))
						{
							if (val == 1)
								val = 3;
							else if (val == 2)
								val = 1;
						}
						
						((UInteger)mod).setInteger((int)val);
					}
					else if(mod instanceof Label)
					{
						//NOTE:: not handled, not even sure if there is such a case
						System.out.println("Runtime error: unhandled case in fillPerif()");
					}
					modIdx++;			
				}
			}
			
			
			
			//peripherals
			Group gPerif = MSPPowerAnalyzer.this.dsr.getGroup(DeviceStateRegister.G_PERIF);
			if (gPerif != null)
			{
				ArrayList<DeviceStateRegister.Field> fields = gPerif.getOrderedFields();
				for (Field field : fields)
				{	
					// Guards against more peripheral fields than the 26 slots; the extra fields
					// are not shown.
					if (modIdx >= mods.size())
					{
						assert(false);
						break;
					}
					
					IDataField   mod    = mods.get(modIdx);					
					
					if (mod instanceof OnOffFlag)
					{
						((OnOffFlag)mod).setFlag(field.getValue() > 0);
					}					
					else if(mod instanceof UInteger)
					{
						long val = field.getValue();
						((UInteger)mod).setInteger((int)val);
					}
					else if(mod instanceof Label)
					{
						// Label slots show the mapped interrupt name for HWI fields and the
						// decimal value otherwise.
						int val = (int)field.getValue();	
						if (field.hasDescriptionEx(DeviceStateRegister.XDESC_HWI))
						{
							String hwi =  MSPPowerAnalyzer.this.dsr.mapHWIName(val);
							((Label)mod).setText(hwi);
						}
						else
						{
							((Label)mod).setText(Integer.toString(val));
						}
					}
					modIdx++;			
				}
				
				
				//special case for LEA_SC, combined LEA_L and LEA_H
				Field leaL = gPerif.getField(DeviceStateRegister.F_LEA_L);
				Field leaH = gPerif.getField(DeviceStateRegister.F_LEA_H);
				if ((leaL != null) && (leaH != null))
				{
					// Combines the two bits into a level from 0 to 3: LEA_L=1 and LEA_H=0 gives 1,
					// LEA_L=0 and LEA_H=1 gives 2, and both set gives 3.
					long leaVal = leaL.getValue() + (leaH.getValue() << 1); 
					LEA_SC.setInteger((int)leaVal);
				}


				//special case for USS_L and USS_H
				//force USS_L when USS_H is active
				if ((_USS_L != null) && (_USS_H != null) && (_USS_H.getFlag()))
				{
					_USS_L.setFlag(true);
				}
			}
			
			//clocks
			gPerif = MSPPowerAnalyzer.this.dsr.getGroup(DeviceStateRegister.G_CLK);
			if (gPerif != null)
			{
				ArrayList<DeviceStateRegister.Field> fields = gPerif.getOrderedFields();
				// Indexes clks directly, so it relies on the clock group having no more than the
				// five Clk slots.
				int clkIdx=0;
				for (Field field : fields)
				{	
					clks.get(clkIdx).setFlag(field.getValue() > 0);
					clkIdx++;
				}
			}
			
			// Recorded only after a full fill, so a skipped row does not move the 500 ms window.
			lastDSRval = dsrVal;
			lastSent = System.currentTimeMillis();
		}
		
		
		
		/**
		 * True when the latest row's DSR was blanked by skipping after at least one full fill;
		 * processDiscontinuity uses it to resend the final state at End of Data.
		 */
		boolean isSkipping()
		{
			if (!DSR.isValidNumber())
			{
				if (lastDSRval != 0)
					return true;
			}
			
			return false;
		}
		
		/**
		 * Restores the masked value that was last filled, not the raw register value.
		 */
		void refillDSR()
		{
			DSR.setLong(lastDSRval);
		}
	}
	
	/**
	 * Bounded list with capacity size. Once filled, push evicts and returns the head; before that,
	 * push returns null.
	 */
	class FIFO<T>
	{
		ArrayList<T> list = new ArrayList<T>();
		int size = 2;
		
		public FIFO(int size)
		{
			this.size = size;
		}
		
		public T getHead()
		{
			if (list.size() == 0)
				return null;
			
			return list.get(0);
		}
		
		public T removeHead()
		{
			if (list.size() == 0)
				return null;
			
			return list.remove(0);
		}
		
		public T getTail()
		{
			if (list.size() == 0)
				return null;
			
			// Reads index size-1, the capacity, so a tail exists only once the FIFO is filled;
			// callers test isFilled first.
			return list.get(size - 1);
		}
		
		public T getElement(int idx)
		{
			// Bounds by capacity, not by the current count.
			if ((idx >= 0) && (idx < size))
				return list.get(idx);
			
			return null;
		}
		
		public T push(T elm)
		{
			T head = null;
			if (isFilled())
				head = list.remove(0);
			
			list.add(elm);
			return head;
		}
		
		public boolean isFilled()
		{
			if (list.size() >= size)
				return true;
			return false;
		}
		
		public void reset()
		{
			list.clear();
		}
	}
	
	/**
	 * Capacity 2: one slot for the record being finished and one for the sample that supplies its
	 * end time and energy.
	 */
	MASTER_LOG_Delay logMasterDelay = new MASTER_LOG_Delay(2);
	class MASTER_LOG_Delay extends FIFO<MASTER_LOG>
	{
		public MASTER_LOG_Delay(int size)
		{
			super(size);
		}
		
		/**
		 * Delays the record so its duration and energy usage can be derived from the next one.
		 * @param elm record, replaced by the delayed record when valid
		 * @return true when a delayed record is available
		 */
		public boolean process(MASTER_LOG elm)
		{
			if (!isFilled())
			{
				MASTER_LOG newElm = elm.clone();
				push(newElm);
			}
			else
			{
				MASTER_LOG recycleElm = removeHead();
				recycleElm.copy(elm);
				push(recycleElm);
			}
			
			if (!isFilled())
				return false;
			
			MASTER_LOG head = getHead();
			long t1 = head.Time.longValue();
			long t2 = getTail().Time.longValue();
			head.Duration.setLong(t2 - t1);
			
			if (bUseEnergyFromDLL)
			{
				double e1 = head.Energy.doubleValue();
				double e2 = getTail().Energy.doubleValue();
				head.EnergyUsage.assign((e2 - e1) * 1e6);
				head.EnergyUsage.intValue();
			}
			else
			{
				head.calculateEnergy();
			}
			
			elm.copy(head);
			return true;
		}
	}
	

	/**
	 * Enumeration of extended header type (id, record size in bytes).
	 */
	public enum ETHeaderType
	{
		/**
		 * Each record size matches the fields packed after the 8-byte header: SVIE is 8 header, 8
		 * state, 4 current, 2 voltage and 4 energy bytes (26), and IVE drops the state (18);
		 * HILRecord.extract decodes only these two types.
		 */
		I(1,10),
		V(2,12),
		IV(3,14),
		S(4,16),
		SI(5,18),
		SV(6,20),
		SVIE(7,26),
		IVE(8,18),
		SVI(9,22);
		
		int id = -1;
		int recSize = -1;
		
		ETHeaderType(int id, int recSize)
		{
			this.id = id;
			this.recSize = recSize;
		}
		
		
		public int getId()
		{
			return id;
		}
		
		/**
		 * Enum constants are single shared instances, so setId and setRecSize change the value for
		 * every user of that type.
		 */
		public void setId(int id)
		{
			this.id = id;
		}
				
		
		public int getRecSize()
		{
			return recSize;
		}

		public void setRecSize(int recSize)
		{
			this.recSize = recSize;
		}


		/**
		 * Linear search over the nine constants; returns null for an unknown id.
		 */
		static ETHeaderType fromID(int id)
		{
			for(ETHeaderType type: ETHeaderType.values())
			{
				if (type.id == id)
					return type;
			}
			
			return null;
		}
	}
	
	/**
	 * Record layout used for live data and for sizing the circular history buffer; file-loaded
	 * models choose the size through Tracer.getRecordSize instead.
	 */
	ETHeaderType headerType = ETHeaderType.SVIE;
	
	
	/**
	 * Get the extended header type
	 * @return extended header type
	 */
	public ETHeaderType getHeaderType()
	{
		return headerType;
	}
	
	/**
	 * Set the extended header type
	 * @param type extended header type
	 */
	public void setHeaderType(ETHeaderType type)
	{
		headerType = type;
	}
	
	/**
	 * Binary record of EnergyTrace, identified by its header type.
	 * Units: voltage mV, current nA, timestamp nsec, energy 0.1 uJ.
	 */
	public class HILRecord
	{
		int type = ETHeaderType.SVIE.getId();
		long timestamp = 0;       //given in timerUnit
		long devState  =0;       
		int  current   = 0;       //given in nA
		int  voltage   = 0;       //given in mV
		long energy    = 0;       //optional
		
		void reset()
		{
			timestamp = 0;
			devState  = 0;       
			current   = 0;       
			voltage   = 0;       
			energy    = 0;
		}
		
		
		
		/**
		 * check if record has valid Device State.. it is not guaranteed for pure current/voltage
		 * @return valid device state
		 */
		boolean hasDevState()
		{
			if (dsr.isSiliconRev(SiliconRev.PG3_0))
			{
				return true;
			}
			else if (dsr.isSiliconRev(SiliconRev.PG4_0))
			{
				//FPGA returns 0x00000000 and 0xffffffff typically
				if ((devState == 0) || (devState == 0xffffffffffffffffl))
					return false;
				
				return true;
			}
			else
			{
				if (devState != 0)
				{
					return true;
				}					
			}
			return false;			
		}
		
		/**
		 * check if record has energy
		 * @return has energy
		 */
		boolean hasEnergy()
		{
			// Returns true for every record, so Energy is always taken from the record's counter.
			return true;
		}
		
		/**
		 * The record header is used to identify the record type and its length
		 * @param rec record
		 * @param offset offset in record
		 * @return record header
		 */
		ETHeaderType getHeaderType(byte[] rec, int offset)
		{
			// The id is the low byte of the first eight little-endian bytes; it is also stored in
			// type.
			long header = extractLong(rec, offset);
			type = (int)(header & 0xff);
			return ETHeaderType.fromID(type);
		}
		
		long convertEnergy(long ticks)
		{
			return ticks;
		}
		
		/**
		 * The counter is in units of 0.1 µJ, so 25 becomes 2.5 µJ.
		 */
		double toEnergyMicroJ(double val)
		{
			return val/10.;
		}
		
		double getEnergyMicroJ()
		{
			return toEnergyMicroJ(energy);
		}
		
		/**
		 * Returns the byte length of the record type, or 0 for an unknown id so that callers can
		 * detect it.
		 */
		int extract(byte[] rec, int offset)
		{
			long header = extractLong(rec, offset);
			ETHeaderType type = ETHeaderType.fromID((int)(header & 0xff));
			if (type == null)
			{
				assert(false);
				return 0;
			}
			
			switch (type)
			{				
				case SVIE:
					// Byte 0 is the type and bytes 1 to 7 are the timestamp. The shift is
					// arithmetic, so the 56-bit mask removes sign bits; with a scale of 1000, tick
					// 42 becomes 42000 ns.
					timestamp  = header >> 8;
					timestamp  = timestamp & 0xffffffffffffffl;    //only 7 bytes
					if (timestampScaleNS > 0)
						timestamp = timestamp * timestampScaleNS;
					devState   = extractLong(rec, offset + 8);
					current    = extractInt(rec, offset + 16, 4);   //current is 4 bytes, internal storage is int
					// An all-ones reading (-1 as int) is read as "no value" and stored as 0;
					// voltage does the same with 0xffff.
					if (current == 0xffffffff) current = 0;
					voltage    = extractInt(rec, offset + 20, 2);   //voltage is 2 bytes
					if (voltage == 0xffff) voltage = 0;
					// extractInt returns a signed int. Widening to long and masking makes it
					// unsigned again, so -2 becomes 4294967294, and all ones is then treated as no
					// value.
					energy     = extractInt(rec, offset + 22, 4);  //energy is 4 bytes, unsigned
					energy     = energy & 0xffffffffl;
					if (energy == 0xffffffffl) 
						energy = 0;
					energy     = convertEnergy(energy);
					break;
					
				case IVE:
					timestamp  = header >> 8;
					timestamp  = timestamp & 0xffffffffffffffl;    //only 7 bytes
					if (timestampScaleNS > 0)
						timestamp = timestamp * timestampScaleNS;
					current    = extractInt(rec, offset + 8, 4);   //current is 4 bytes, internal storage is int
					if (current == 0xffffffff) current = 0;
					voltage    = extractInt(rec, offset + 12, 2);   //voltage is 2 bytes
					if (voltage == 0xffff) voltage = 0;
					energy     = extractInt(rec, offset + 14, 4);  //energy is 4 bytes, unsigned
					energy     = energy & 0xffffffffl;
					if (energy == 0xffffffffl) 
						energy = 0;
					energy     = convertEnergy(energy);
					break;
					
				case I:                 //1=10
				case V:                 //2=12
				case IV:                //3=14
				case S:                 //4=16
				case SI:                //5=18 
				case SV:                //6=20
					// Types that are not decoded leave the fields from the previous record in
					// place but still return their size, so the caller's loop stays aligned.
					assert(false);
					break;

				case SVI:
				default:
					assert(false);
					break;					
			}
			
			return type.recSize;
		}
		
		/**
		 * Little-endian over eight bytes with no bounds check, so offset+8 must not exceed
		 * rec.length; bytes 01 02 followed by zeros give 0x0201 = 513.
		 */
		long extractLong(byte[] rec, int offset)
		{
			long _result = 0;
			long _lbyte = 0;
			
			int _shift = 0;
			for (int j=0; j < 8; j++, _shift += 8)
			{
				_lbyte  = rec[offset + j] & 0xff;				 
				_result |= _lbyte << _shift; 
			}
			return _result;
		}

		/**
		 * Little-endian over numBytes bytes. With 4 bytes the top byte lands in the sign bit, so
		 * callers mask when they need an unsigned value; bytes e8 03 give 1000.
		 */
		int extractInt(byte[] rec, int offset, int numBytes)
		{
			int _result = 0;
			int _ibyte = 0;
			
			int _shift = 0;
			for (int j=0; j < numBytes; j++, _shift += 8)
			{
				_ibyte  = rec[offset + j] & 0xff;				 
				_result |= _ibyte << _shift; 
			}
			return _result;
		}
	}
	
	/**
	 * The period is in µs; Tracer compares it against record time in ns by multiplying by 1000.
	 */
	public void setCapturePeriod(long usec)
	{
		tracer.setCapturePeriod(usec);
	}
	
	/**
	 * Get the timestamp of the most recent processed record
	 * @return timestamp of the most recent processed record
	 */
	public long getLastRecordTime()
	{
		// After MASTER_LOG_Delay this is the time of the delayed record, not of the newest sample.
		return logMaster.Time.longValue();
	}
	
	/**
	 * Register that is used for JState
	 *
	 */
	public static class DSReg
	{
		IRegister reg;
		String name;
		int address;
		String alias;
		String desc;
		int bitLen;
		int page;
		ArrayList<BitField> bitFields = new ArrayList<BitField>();
		
		/**
		 * Bitfield in a register
		 *
		 */
		class BitField
		{
			int index;
			String name;
			String desc;
			String alias;
			int startBit;
			int endBit;
			int len;
			ArrayList<Enum> enums = new ArrayList<Enum>();
			
			/**
			 * Bitfield Enumeration
			 *
			 */
			class Enum
			{
				int index;
				String name;
				String desc;
				int val;
				IRegisterBitfieldEnum bfEnum;
				
				public Enum(IRegisterBitfieldEnum bfEnum, int index)
				{
					this.index = index;
					this.bfEnum = bfEnum;
					name = bfEnum.getName();
					desc = bfEnum.getDescription();
					val = bfEnum.getValue();
				}
			}
			
			IRegisterBitfield bf;
			
			/**
			 * Construct a Bitfield
			 * @param bf Register Bitfield
			 */
			public BitField(IRegisterBitfield bf)
			{
				this.bf = bf;
				this.name = bf.getName();
				this.desc = bf.getDescription();
				this.startBit = bf.getStartBit();
				this.endBit = bf.getEndBit();
				this.len = bf.getLength();
				this.index = bf.getIndexInParent();
				this.alias = bf.getAlias();
				
				// Normalizes so that startBit <= endBit, whichever order the register description
				// gives.
				if (this.startBit > this.endBit)
				{
					int swap = this.startBit;
					this.startBit = this.endBit;
					this.endBit = swap;
				}
				
				int index = 0;
				// Enum index follows the iteration order of getEnums.
				for (IRegisterBitfieldEnum _enum : bf.getEnums())
				{
					Enum benum = new Enum(_enum, index);
					enums.add(benum);
					index++;
				}
			}
		}
		
		/**
		 * Construct a Register
		 * @param reg Register
		 */
		public DSReg(IRegister reg)
		{
			this.reg = reg;
			this.name = reg.getName();
			this.address =reg.getAddress();
			this.alias = reg.getAlias();
			this.desc = reg.getDescription();
			this.bitLen = reg.getBitLength();
			this.page = reg.getPage();
			
			List<IRegisterBitfield> bfs = reg.getBitfields();
			for (IRegisterBitfield _bf : bfs)
			{
				BitField bf = new BitField(_bf);
				bitFields.add(bf);
			}
			
		}
	}

	/**
	 * Returns -1 when the transport has no DSP task, otherwise the first version from 1 to 5 whose
	 * "JSTATE"+n register exists, or 0 when none is found; the unsuffixed name (version 0) is
	 * never probed.
	 */
	public static int getJStateVersion()
	{
		int version = 0;
		
		IRegister reg = null;

		if (!Transport.hasDspTask())
			return -1;

		for (int v=1; v <= 5; v++)
		{
			String regName = getJStateRegFileName(v); 
			
			if (regName != null)
				reg = Transport.getJStateRegister(regName);
			
			if (reg != null)
			{
				version = v;
				break;
			}
			
		}
		return version;
	}
	
	public static String regJStateNameBase = "JSTATE";
	/**
	 * Returns null for negative versions, the base name for 0, and the base plus the number
	 * otherwise, so 2 gives "JSTATE2".
	 */
	private static String getJStateRegFileName(int version)
	{
		if (version < 0)
			return null;
		
		String regName = regJStateNameBase;
		if (version > 0)
			regName = regJStateNameBase + version;
		
		return regName;
	}
	
	/**
	 * Check if the current selected device is capable of being EnergyTrace Mode.
	 * @return is EnergyTrace Mode capable
	 */
	public static boolean isEnergyTraceModeCapable()
	{
		if (!hasJStateReg())
			return false;
		
		return Transport.isCapAnalogAndDState();
	}
	
	public static boolean hasJStateReg()
	{
		int version = getJStateVersion();
		if (version > 0)
			return true;

		return false;
	}
	
	private boolean hasLEA = false;   
	/**
	 * Check if the selected device has LEA.
	 * @return if the device has LEA
	 */
	public boolean hasLEA()
	{
		return hasLEA;
	}
	
	private boolean hasUSS = false;
	/**
	 * Check if the selected device has USS.
	 * @return if the device has USS
	 */
	public boolean hasUSS()
	{
		return hasUSS;
	}
	
	/**
	 * Rebuilds dsr from the target's register description. It clears and refills the peripheral
	 * group from the bitfields, sets masks for the PC, LPMX, VALID, ARM power-mode and power-state
	 * fields, adds PWRSTATE fields, splits a single LEA field into LEA_L and LEA_H, and finally
	 * derives logMaster.dsrMask. The constructor calls it before setupDataObjs and setupModel
	 * because both read these groups.
	 */
	private void updateJStateReg()
	{
		int version = getJStateVersion();
		if (version <= 0)
			return;
		
		
		String regName = getJStateRegFileName(version);
		IRegister reg = Transport.getJStateRegister(regName);

						
		if (reg == null)
			return;
		
		dsr.init(version);
		
		DSReg dsReg = new DSReg(reg);
		dsr.setJstateReg(dsReg);
		
		DeviceStateRegister.Group grPerif = dsr.getGroup(DeviceStateRegister.G_PERIF);
		if (grPerif != null)
			grPerif.clear();
		
		for (int i=0;i<dsReg.bitFields.size();i++)
		{
			DSReg.BitField bf = dsReg.bitFields.get(i);
			
			
			
			
			// Matching uses the bitfield alias, not its name.
			String bfName = bf.alias;
			
			//extract peripheral names from modact and modclk fields
			if (grPerif != null)
			{
				//RF430 bfname: PCIF_MODACT0.Dma_Acc0
				
				//RF432 bfname:  PCIF_MODDMA_RADIO
				//RF432 bfnam;   PCIF_MODACT_RADIO_DMAACC0
				if ((bfName.contains("_MODACT")) || (bfName.contains("_MODDMA")) || (bfName.contains("_DMAACC")))
				{
					// Keeps the text between the first and the last underscore:
					// "PCIF_MODDMA_RADIO" gives "MODDMA" and "PCIF_MODACT_RADIO_DMAACC0" gives
					// "MODACT_RADIO". Names with a single underscore are left whole.
					int firstUnderscore = bfName.indexOf('_');
					int lastUnderscore = bfName.lastIndexOf('_');
					if ((firstUnderscore > 0) && (lastUnderscore > 0) && (firstUnderscore != lastUnderscore))
					{
						bfName = bfName.substring(firstUnderscore + 1, lastUnderscore);
					}
				}

				if (bfName.startsWith("MODACT") || bfName.startsWith("MODDMA") || bfName.startsWith("DMAACC"))
				{
					//replace the bit field name by its description ("name%xdesc")

					String fname = bf.desc;

					String xdesc = null;
					// The description has the form "name%xdesc"; without a '%' the whole
					// description is the name and there is no extended description.
					String _substrs[] = bf.desc.split("%");
					if (_substrs.length > 1)
					{
						fname = _substrs[0];
						xdesc = _substrs[1];
					}
					
					// "NA" marks bits that have no peripheral; they are not added.
					if (!fname.equalsIgnoreCase("NA"))
					{
						// The low USS bit is registered under the plain USS name.
						if (fname.compareToIgnoreCase(DeviceStateRegister.F_USS_L) == 0)
							fname = DeviceStateRegister.F_USS;
						
						// The field is added at the bitfield's position and width and typed
						// on/off; its name is also used for the long name and the description.
						DeviceStateRegister.Field newField = grPerif.addField(fname, fname, fname, bf.startBit, bf.len);
						newField.setType(DeviceStateRegister.FieldValueType.OnOff);
						if (xdesc != null)
						{
							newField.setDescriptionEx(xdesc);
						}
					}						
				}
			}
			
			
			// The PC width differs between devices, so the PC group's mask is taken from the
			// bitfield.
			if (bfName.equalsIgnoreCase(DeviceStateRegister.G_PC))
			{
				//PC bit field length varies => mask it
				DeviceStateRegister.Group grPC = dsr.getGroup(DeviceStateRegister.G_PC);
				if (grPC != null)
					grPC.updateMask(bf.startBit, bf.len);
				else
					assert(false);
			}
					
			
			String nameLPMX = DeviceStateRegister.F_LPMX;
			if (bfName.equalsIgnoreCase(nameLPMX))
			{
				//note: LPMX is not direct bf.  set the mask
				Group grPM = dsr.getGroup(DeviceStateRegister.G_PM);
				if (grPM != null)
				{
					Field fLPMX = grPM.getField(nameLPMX);
					if (fLPMX != null)
					{
						fLPMX.updateMask(bf.startBit, bf.len);						
					}
				}
			}
			
			String nameValid= DeviceStateRegister.F_VALID;
			if (bfName.equalsIgnoreCase(nameValid))
			{
				//note, set the mask
				Group grPM = dsr.getGroup(DeviceStateRegister.G_PM);
				if (grPM != null)
				{
					Field fValid = grPM.getField(nameValid);
					if (fValid != null)
					{
						fValid.updateMask(bf.startBit, bf.len);						
					}
				}
			}

			if (bfName.equalsIgnoreCase(DeviceStateRegister.F_ARM_POWERMODE))
			{
				//note, set the mask
				Group grPM = dsr.getGroup(DeviceStateRegister.G_PM);
				if (grPM != null)
				{
					Field fARMPM = grPM.getField(DeviceStateRegister.F_ARM_POWERMODE);
					if (fARMPM != null)
					{
						fARMPM.updateMask(bf.startBit, bf.len);						
					}
				}
			}
			
			if (bfName.equalsIgnoreCase(DeviceStateRegister.F_POWERSTATE))
			{
				//note, set the mask  RF432
				Group grPM = dsr.getGroup(DeviceStateRegister.G_PM);
				if (grPM != null)
				{
					Field fPM = grPM.getField(DeviceStateRegister.F_POWERSTATE);
					if (fPM != null)
					{
						fPM.updateMask(bf.startBit, bf.len);						

						String xdesc = null;
						if (bf.desc.contains("%"))
						{
							// Only the text after the first '%' is used as the extended
							// description.
							String _substrs[] = bf.desc.split("%");
							xdesc = _substrs[1];
							if (xdesc != null)
								fPM.setDescriptionEx(xdesc);
						}
					}
				}
			}
			
			
			//additional power states
			if (bfName.startsWith("PWRSTATE"))
			{
				//replace the bit field name by its description ("name%xdesc")
				String fname = bf.desc;
				String xdesc = null;
				String _substrs[] = bf.desc.split("%");
				if (_substrs.length > 1)
				{
					fname = _substrs[0];
					xdesc = _substrs[1];
				}
				
				if (!fname.equalsIgnoreCase("NA"))
				{
					Group grPM = dsr.getGroup(DeviceStateRegister.G_PM);
					DeviceStateRegister.Field newField = grPM.addField(fname, fname, fname, bf.startBit, bf.len);
					
					if (xdesc != null)
					{
						newField.setDescriptionEx(xdesc);
					}	
				}						
			}
			
		}
				
		
		
		// If both halves exist, LEA is flagged. If neither exists but a single LEA field does, it
		// is replaced by two one-bit fields at its start and end bits; for a field at bits 20..21
		// that gives LEA_L at bit 20 and LEA_H at bit 21. One half without the other is not
		// expected here.
		this.hasLEA = false;
		if (grPerif != null)
		{
			Field leaL = grPerif.getField(DeviceStateRegister.F_LEA_L);
			Field leaH = grPerif.getField(DeviceStateRegister.F_LEA_H);
			if ((leaL != null) && (leaH != null))
			{
				this.hasLEA = true;
			}
			else if ((leaL == null) && (leaH == null))
			{
				Field lea = grPerif.getField(DeviceStateRegister.F_LEA);
				if (lea != null)
				{
					//replace LEA by leaL and leaH
					BitMask leaMask = lea.getMask();
					int sIdx = leaMask.getStartBitIndex();
					int eIdx = leaMask.getEndBitIndex();
					
					grPerif.removeField(DeviceStateRegister.F_LEA);
					
					BitMask leaMask_L = new BitMask(sIdx, 1);	
					grPerif.addField(leaMask_L.getMask(), DeviceStateRegister.F_LEA_L, null);
					
					BitMask leaMask_H = new BitMask(eIdx, 1);
					grPerif.addField(leaMask_H.getMask(), DeviceStateRegister.F_LEA_H, null);
					
					this.hasLEA = true;					
				}
			} 
			else
				assert(false);
		}
		
		
		//special fix.. update mask for devstate pc
		Field gPC = dsr.getGroup(DeviceStateRegister.G_PC);	
		if (gPC != null)
		{
			// The negated PC mask keeps every bit except the PC in the comparison that fillPerif
			// makes.
			this.logMaster.dsrMask = gPC.getMask().getNegMask();
		}
	}
	
	
	/**
	 * Initialized before the constructor body runs, using the version probed at that moment;
	 * updateJStateReg then calls init on it.
	 */
	DeviceStateRegister dsr = new DeviceStateRegister(getJStateVersion());
	/**
	 * When false, rows are neither filled nor sent, though statistics are still gathered.
	 */
	boolean showInTable = true;   //points to all
	
	
	Tracer tracer = new Tracer();
	/**
	 * Turns raw sample bytes into records; the counters and lastFunc carry over between payloads
	 * until reset.
	 */
	public class Tracer
	{
		/**
		 * Clamps the length to what remains; with a 30-byte payload, offset 26 and length 26, it
		 * returns 4 bytes.
		 */
		public byte[] extractBlock(byte[] payload, int offset, int len)
		{
			len = Math.min(len, payload.length - offset);
			byte[] result = new byte[len];
			System.arraycopy(payload, offset, result, 0, len);
			return result;
		}
		

		/**
		 * A model loaded from file decides between IVE (18 bytes, energy only) and SVIE (26
		 * bytes); live data uses headerType.
		 */
		public int getRecordSize()
		{
			
			if ((model != null) && model.isFromFile())
			{
				if (model.isEnergyOnlyMode())
					return ETHeaderType.IVE.recSize;
				else
					return ETHeaderType.SVIE.recSize;								
			}
			
			return headerType.recSize;
		}
		
		/**
		 * recCount counts records that came out of the delay; zero marks the first one, which
		 * starts the stopwatch and the reference scan.
		 */
		long recCount = 0;
		long byteCount = 0;
		/**
		 * Function name reused for rows whose PC is valid but whose lookup produced no name.
		 */
		String lastFunc = "main";
		long capPeriod = 0;
		void reset()
		{
			capPeriod = 0;
			recCount = 0;
			byteCount = 0;
			lastFunc = "main";
		}
		
		
		void setCapturePeriod(long usec)
		{
			capPeriod = usec;
		}
		
		/**
		 * Replays the whole local buffer from position 0 with triggers disabled. It reads blocks
		 * of up to 100 KiB cut down to whole records: 102500 bytes available with 26-byte records
		 * gives min 102400, less 102400 % 26 = 12, so 102388. It passes rerun=true so that nothing
		 * is written back. Catching IOException lets the trigger's previous enabled state be
		 * restored in every case.
		 */
		void reprocess()
		{
			int recordSize = getRecordSize();
			int maxBlock = 1024*100;		
			
			//make sure it has been opened
			if (!localBuffer.isOpened()) return;
			
			// Flushes pending writes so the read port sees every byte that was logged.
			if (localBuffer.getBuffer().getWritePort() != null)
				localBuffer.getBuffer().getWritePort().flush();
			localBuffer.getBuffer().lockRead(false);
			
			boolean originalTriggerEnabled = getTriggerProcessor().isEnabled();
			getTriggerProcessor().setEnabled(false);
			try
			{
				ReadPort readPort = localBuffer.getBuffer().getReadPort();
				readPort.resetReadPosition(0);
				
				int available = readPort.available();
				while (available >= recordSize) {
					int blkSize = Math.min(available, maxBlock);
					blkSize -= blkSize % recordSize;

					byte[] blk = new byte[blkSize];
					readPort.read(blk);
					process(blk, true);

					available = readPort.available();
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			getTriggerProcessor().setEnabled(originalTriggerEnabled);
		}
		
		/**
		 * Called per incoming event; the payload is the event's record bytes.
		 */
		void process(IDataField[] data)
		{
			byte[] payload = uiaInLog.getPayload(data);
			process(payload, false);
		}
		
		/**
		 * Decodes each record in the payload in order. A partial record anywhere fails the whole
		 * payload with a RuntimeException before anything is written or decoded.
		 */
		void process(byte[] payload, boolean rerun)
		{
			int recordSize = getRecordSize();
			
			
			// Counts down records after a stop trigger fires, so the stopwatch stop is taken five
			// records later or at the end of the payload.
			int delayStop = 0;
			
			int payLoadLength = payload.length;
			if (payLoadLength % recordSize != 0)
			{
				System.out.println(" -- payload error: " + payLoadLength);
				throw new RuntimeException("Unhandled case.");
			}
					
			int numSamples = payLoadLength / recordSize;
			HILRecord record = new HILRecord();
			
			// Live payloads are appended to the local buffer before decoding so that reprocess can
			// replay them; reruns skip this to avoid writing the same bytes twice.
			if (!rerun)
			{
				if (localBuffer.isOpened())
				{
					try
					{
						assert(localBuffer.getBuffer() != null);
						localBuffer.getBuffer().getWritePort().write(payload);
					} catch (IOException e)
					{
						assert(false);
					}	
				}
			}
			
			int offset = 0, bytesRead;
			for (int i = 0; i < numSamples; i++, offset += recordSize)
			{
				// Report progress to listeners
				MSPPowerAnalyzer.this.reportProgress(i, numSamples, false);
				
				byte[] sample = extractBlock(payload, offset, recordSize);
				
				bytesRead = record.extract(sample, 0);
				assert(bytesRead == recordSize);
				
				// Runs before rebasing, so it compares the raw timestamp and energy with the last
				// delayed record.
				checkOverflow(record);
				
				//skip the sample data with reference energy of 0xffffffff in first time stamp
				if (Activator.getDefault().getConfig().isModeDigital() == false)
					if ((recCount == 0) && (record.current == 0) && (record.energy == 0xffffffffl))
				 		 continue;

				
				//start with time stamp of zero
				if (zeroRefTimestamp == 0)
				{
					zeroRefTimestamp = record.timestamp;
					zeroRefTotalEnergy = record.energy;
				}
				record.timestamp -= zeroRefTimestamp;
				
				// capPeriod is in µs, so 2000 stops decoding once Time passes 2,000,000 ns. Time
				// here is still the delayed record's time left from the previous pass.
				if (capPeriod > 0)
				{
					if (logMaster.Time.longValue() > (capPeriod*1000))
					{
						break;
					}
				}
					
				//master_log start
				String _lastPM = logMaster.PM.toString();
				logMaster.reset();
				logMaster.Time.setLong(record.timestamp);
				logMaster.Current.setInteger(record.current);
				logMaster.Voltage.setInteger(record.voltage);				
				
				// Marks the sample that crossed the capture period so that its peripheral fill is
				// not skipped.
				boolean expired = false;
				if (capPeriod > 0)
				{
					if (logMaster.Time.longValue() > (capPeriod*1000))
						expired = true;
				}
				
				// How the power mode and PC are read from the state register depends on the
				// silicon revision; the first matching branch wins.
				if (record.hasDevState())
				{
					logMaster.DSR.setLong(record.devState);
					dsr.setValue(record.devState);
					
					if (MSPPowerAnalyzer.this.dsr.isSiliconRev(SiliconRev.PG2_0))
					{
						PowerMode pm = MSPPowerAnalyzer.this.dsr.getPowerMode();
						// A locked device gives no PC, so the mode name also fills the Function
						// column.
						if (pm == PowerMode.Locked)
						{
							logMaster.PM.setText(MSPPowerAnalyzer.this.dsr.getPMName());
							logMaster.Function.setText(MSPPowerAnalyzer.this.dsr.getPMName());
						}
						else if (pm == PowerMode.Unknown)
						{
							if ((_lastPM != null) && (_lastPM.length() > 0))
								logMaster.PM.setText(_lastPM);
						}
						else
						{
							logMaster.PM.setText(MSPPowerAnalyzer.this.dsr.getPMName());
							long pc = MSPPowerAnalyzer.this.dsr.getPC();
							logMaster.PC.setLong(pc);
							if (pc != 0)
							{
								String func = lookupFunction(logMaster.PC);
								logMaster.Function.setText(func);
							}
						}
					}
					else if (MSPPowerAnalyzer.this.dsr.isSiliconRev(SiliconRev.PG3_0))
					{
						PowerMode pm = MSPPowerAnalyzer.this.dsr.getPowerMode();
						
				
							if ((pm == PowerMode.NoData) || (pm == PowerMode.Unknown))
							{
								//leave the current power mode
							}
							else
							{
								logMaster.PM.setText(MSPPowerAnalyzer.this.dsr.getPMName());
								long pc = MSPPowerAnalyzer.this.dsr.getPC();
								// PM is still updated when the PC is odd, but PC and Function are
								// then left unset for this sample.
								if ((pc & 0x1) == 0)    //invalid PC always ends at odd address
								{
									logMaster.PC.setLong(pc);
									String func = lookupFunction(logMaster.PC);
									logMaster.Function.setText(func);
								}
							}
					}
					else if (MSPPowerAnalyzer.this.dsr.isSiliconRev(SiliconRev.PG4_0))
					{
						logMaster.PM.setText(MSPPowerAnalyzer.this.dsr.getPMName());
						long pc = MSPPowerAnalyzer.this.dsr.getPC();
						logMaster.PC.setLong(pc);
						if (pc != 0)
						{
							String func = lookupFunction(logMaster.PC);
							logMaster.Function.setText(func);
						}
					}
					else if (MSPPowerAnalyzer.this.dsr.isSiliconRev(SiliconRev.PG5_0))
					{
						MSPPowerAnalyzer.this.dsr.getPowerMode();
						
						logMaster.PM.setText(MSPPowerAnalyzer.this.dsr.getPMName());
						
						long pc = MSPPowerAnalyzer.this.dsr.getPC();
						logMaster.PC.setLong(pc);
						if (pc != 0)
						{
							String func = lookupFunction(logMaster.PC);
							logMaster.Function.setText(func);
						}
					}					
					else if (MSPPowerAnalyzer.this.dsr.isLPMp5())
					{
						logMaster.PM.setText(MSPPowerAnalyzer.this.dsr.getPMName());
					}
					else if (MSPPowerAnalyzer.this.dsr.isLocked())
					{
						if ((_lastPM != null) && (_lastPM.length() > 0))
							logMaster.PM.setText(_lastPM);
						else
							logMaster.PM.setText(MSPPowerAnalyzer.this.dsr.getPMName());
					}
					else
					{
						logMaster.PM.setText(MSPPowerAnalyzer.this.dsr.getPMName());
						long pc = MSPPowerAnalyzer.this.dsr.getPC();
						logMaster.PC.setLong(pc);
						if (pc != 0)
						{
							String func = lookupFunction(logMaster.PC);
							logMaster.Function.setText(func);
						}
					}
				}
				
				
				logMaster.calculatePower();
				
				if (MSPPowerAnalyzer.this.isRefBufferLoaded())
				{
					// Restarts the forward scan on the first record; a negative index falls back
					// to the record count as a direct index.
					int idx = MSPPowerAnalyzer.this.refBuffer.findNearest(record.timestamp, recCount == 0);
					if (idx < 0)
						idx = (int)recCount;
					double refPower = MSPPowerAnalyzer.this.refBuffer.getRefPower(idx);
					if (!Double.isNaN(refPower))
						logMaster.Reference.assign(refPower);
					
					double refEnergy = MSPPowerAnalyzer.this.refBuffer.getRefEnergy(idx);
					if (!Double.isNaN(refEnergy))
						logMaster.EnergyRef.assign(refEnergy);
				}
				
				if (record.hasEnergy())
				{
					// Relative to the first sample and converted from 0.1 µJ: a raw 1250 against a
					// reference of 1000 gives 25.0 µJ.
					logMaster.Energy.assign(record.toEnergyMicroJ(record.energy - zeroRefTotalEnergy));
				}
				
				if (MSPPowerAnalyzer.this.averagingFilter != null)
				{
					// The filter receives time, power and energy; sample 0 of its output is the
					// smoothed power, placed in PowerV.
					TimedSample filterResult = MSPPowerAnalyzer.this.averagingFilter.append(new TimedSample(logMaster.Time.longValue(), 
							logMaster.Power.doubleValue(),
							logMaster.Energy.doubleValue()));
					if (filterResult != null)
					{
						logMaster.PowerV.assign(filterResult.getSample(0));
					}
				}
				
				//triggering
				if (MSPPowerAnalyzer.this.triggerProcessor.isEnabled())
				{
					//fill the peripheral MODS if any of the triggers involve PERIF
					if (MSPPowerAnalyzer.this.triggerProcessor.hasPerifTriggers())
					{
						// Filled before the trigger is evaluated so that PERIF expressions see
						// this sample's peripherals.
						logMaster.fillPerif(false);
					}
					
					boolean changed = MSPPowerAnalyzer.this.triggerProcessor.process();
					Trigger triggerState = MSPPowerAnalyzer.this.triggerProcessor.getState();
					
					if (changed)
					{
						//delay stop
						if (triggerState == Trigger.Stopped)
						{
							delayStop = 5;
						}						
					}
					// In Idle or Stopped the continue applies to the sample loop, so the record
					// skips the delay, the statistics and the outputs. Only records counted by
					// delayStop pass, and the last of them triggers the stopwatch stop.
					switch (triggerState)
					{
					case Idle:
					case Stopped:
						if (delayStop != 0)
						{
							delayStop--;
							if (delayStop == 0)
								model.getTargetStopWatch().triggerStop(logMaster.Time.longValue());
						}
						else 
							continue;
						break;
					case Started:
					default:    
						break;
					}
				}
				
				// After this call logMaster holds the previous sample, complete with Duration and
				// EnergyUsage; valid is false only for the very first sample.
				boolean valid = logMasterDelay.process(logMaster); 
				if (valid && !record.hasEnergy())
				{
					totalEnergy += logMaster.EnergyUsage.doubleValue();
					logMaster.Energy.assign(totalEnergy);
				}
				if (valid)
				{
					if (!logMaster.Function.isValid())
					{
						if (logMaster.PC.isValidNumber())
						{
							//use last function if PC is valid number
							logMaster.Function.setText(lastFunc);
						}
					}
					else
						lastFunc = logMaster.Function.toString();
					
					if (MSPPowerAnalyzer.this.battery != null)
					{
						double time = logMaster.Time.doubleValue();
						time = time/1e9;
						double allowance = MSPPowerAnalyzer.this.battery.calEnergyAllowance(time);
						if (!Double.isNaN(allowance))
							logMaster.EnergyAllowance.assign(allowance);						
					}
					
					// Statistics are skipped while suspended, and on reruns when history is
					// retained; reprocess keeps the existing statistics model in that case.
					if (!MSPPowerAnalyzer.this.triggerProcessor.isEnabled() || (MSPPowerAnalyzer.this.triggerProcessor.getState() != Trigger.Suspended))
					{
						if (!rerun || !MSPPowerAnalyzer.this.triggerProcessor.retainHistory())
							MSPPowerAnalyzer.this.powerProfiler.process(logMaster);
					}
				}
				
				if (valid)
				{
					if (recCount == 0)
					{
						// The stopwatch starts at the first record that leaves the delay.
						MSPPowerAnalyzer.this.model.getTargetStopWatch().setStart(logMaster.Time.longValue());
					}
					
					if (showInTable)
					{
						//update peripherals only if trigger is not enabled OR
						//when trigger explicitly involves peripheral
						if (MSPPowerAnalyzer.this.triggerProcessor.isEnabled()
								&& MSPPowerAnalyzer.this.triggerProcessor.hasTriggers())
									
						{
							if (!MSPPowerAnalyzer.this.triggerProcessor.isEnabled() || !MSPPowerAnalyzer.this.triggerProcessor.hasPerifTriggers())
							{
								logMaster.fillPerif(false);
							}
						}
						else
						{
							//this will "skip" DSR that does not change for a while
							logMaster.fillPerif((i != (numSamples - 1)) && expired == false);
						}
						

						// When set, the row is not sent. On the first record in a new state the
						// row is suppressed unless the current or the previous state is Suspended;
						// in that case it is sent once as a "<protected>" marker with peripherals
						// off, power 0 and no energy. Later records are suppressed only while
						// Suspended.
						boolean suspendSend = false;
						if (MSPPowerAnalyzer.this.triggerProcessor.isEnabled())
						{
							if (MSPPowerAnalyzer.this.triggerProcessor.inStateCount == 1)
							{
								if ((MSPPowerAnalyzer.this.triggerProcessor.getState() != Trigger.Suspended) &&
									((MSPPowerAnalyzer.this.triggerProcessor.getState() == Trigger.Suspended) ||
									(MSPPowerAnalyzer.this.triggerProcessor.getPreviousState() != Trigger.Suspended)))
								{
									suspendSend = true;
								}
								else
								{
									suspendSend = false;
									
									logMaster.PM.setText("<protected>");
									logMaster.resetPerifTo(false);
									logMaster.Power.assign(0.0);
									logMaster.Energy.setUninitialized();
								}
							}
							else
							{
								if (MSPPowerAnalyzer.this.triggerProcessor.getState() == Trigger.Suspended)
								{
									suspendSend = true;
								}
								else
								{
									suspendSend = false;									
								}
							}
						}
						
						// Digital-only mode clears every analog value, so rows carry only state,
						// PC and function.
						if (Activator.getDefault().getConfig().isModeDigital())
						{
							logMaster.Current.setUninitialized();
							logMaster.Voltage.setUninitialized();
							logMaster.Power.setUninitialized();
							logMaster.PowerV.setUninitialized();
							logMaster.Energy.setUninitialized();
						
							logMaster.EnergyAllowance.setUninitialized();
							logMaster.EnergyRef.setUninitialized();
							logMaster.EnergyUsage.setUninitialized();
						}
						
						// A blank DSR, which fillPerif's skipping produces, suppresses the master
						// row unless engineeringLevel > 0; rows are also held back while a history
						// window is retained.
						if ((Activator.engineeringLevel > 0) || logMaster.DSR.isValidNumber())
							if (!suspendSend && (!MSPPowerAnalyzer.this.triggerProcessor.isEnabled() || !MSPPowerAnalyzer.this.triggerProcessor.retainHistory()))
									MSPPowerAnalyzer.this.outputMaster.sendInput(recMaster.data);
						
						
						MSPPowerAnalyzer.this.logEnergy.fill(logMaster);
						if (!suspendSend && (!MSPPowerAnalyzer.this.triggerProcessor.isEnabled() || !MSPPowerAnalyzer.this.triggerProcessor.retainHistory()))
							if (!Activator.getDefault().getConfig().isModeDigital())
								MSPPowerAnalyzer.this.outputEnergy.sendInput(recEnergy.data);
					}
					
					model.getTargetStopWatch().setEnd(logMaster.Time.longValue());
					
					recCount++;					
					// The sampling rate comes from the first two delayed records: a 1000 ns gap
					// gives 1e9/1000 = 1,000,000 samples per second, which later sizes the
					// circular history buffer.
					if (recCount == 1)    //derive the sampling rate from the two delayed samples
					{
						long t1 = logMasterDelay.getHead().Time.longValue();
						long t2 = logMasterDelay.getTail().Time.longValue();
						assert(t1 != t2);
						
						localBuffer.updateSamplingRate(1e9/(t2-t1));
					}
				}
			}
			
			byteCount += payLoadLength;
			
			// Report completion to listeners
			MSPPowerAnalyzer.this.reportProgress(numSamples, numSamples, true);
			
			// A countdown still pending at the end of the payload fires now, at the last record's
			// time.
			if (delayStop > 0)
			{
				model.getTargetStopWatch().triggerStop(logMaster.Time.longValue());
			}
		}
	}
	
	
	/**
	 * Gets the trigger processor.
	 * @return trigger processor
	 */
	public TriggerProcessor getTriggerProcessor()
	{
		return triggerProcessor;
	}
	
	TriggerProcessor triggerProcessor = new TriggerProcessor();
	/**
	 * Start and stop conditions are expressions over the master record's columns. A missing start
	 * expression counts as already true, and a missing stop expression never fires. enabled
	 * becomes true only while at least one parser exists.
	 */
	public class TriggerProcessor
	{
		Trigger trigger = Trigger.Idle;
		Trigger previousTrigger = Trigger.Idle;
		
		/**
		 * Snapshots of logMaster taken when the trigger starts and stops; copy leaves out the
		 * peripheral slots.
		 */
		MASTER_LOG startRec=null;
		MASTER_LOG stopRec=null;

		/**
		 * Both are evaluated against recMaster.data, that is, against logMaster's fields as filled
		 * for the current sample.
		 */
		ExpressionParser expParserStart = null;
		ExpressionParser expParserStop = null;
		
		/**
		 * "<<<" in a start expression sets the history period to the number after it; " | " in a
		 * stop expression chooses the AtStop action named after it.
		 */
		String operatorHistory = "<<<";
		String operatorPipe = " | ";
		
		long historyPeriod = 0;
		AtStop atStop = AtStop.Stop;
		
		/**
		 * Becomes 1 on the first record after a state change and grows by one per record.
		 */
		long inStateCount = 0;
		boolean enabled = true;
		
		final String perifPrefix = "PERIF.";
		
		public TriggerProcessor()
		{
			reset();
		}
		
		public boolean isEnabled()
		{
			return enabled;
		}
		
		public void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
		}

		/**
		 * @return true when triggers fires or state change
		 */
		public boolean process()
		{
			boolean changed = false;
			
			if (!enabled) return changed;
			
			Trigger currTrigger = trigger;
			switch (trigger)
			{
				case Idle:
					if (isStart())
					{
						this.triggerState(Trigger.Started);
						startRec = MSPPowerAnalyzer.this.logMaster.clone();
					}
					break;
					
				case Started:
					if (isStop())
					{
						switch(atStop)
						{
						case Suspend:
							this.triggerState(Trigger.Suspended);
							MSPPowerAnalyzer.this.model.getTargetStopWatch().suspendStart(MSPPowerAnalyzer.this.logMaster.Time.longValue());
							break;
							
						case Stop:
						default:
							this.triggerState(Trigger.Stopped);
							break;
						}
						stopRec = MSPPowerAnalyzer.this.logMaster.clone();
					}
					break;
					
				case Stopped:
					break;
					
				case Suspended:
					if (isStart())
					{
						this.triggerState(Trigger.Started);
						startRec = MSPPowerAnalyzer.this.logMaster.clone();
						MSPPowerAnalyzer.this.model.getTargetStopWatch().suspendEnd(MSPPowerAnalyzer.this.logMaster.Time.longValue());
					}					
					break;
					
				default:
					break;
			}
			
			// The count restarts at 0 and is then incremented, so the first record in a new state
			// sees 1.
			changed = (currTrigger != trigger);
			if (changed)
			{
				inStateCount = 0;
			}
			inStateCount ++;
			
			return changed;
		}
		
		
		/**
		 * reset the trigger state
		 */
		public void reset()
		{
			trigger = Trigger.Idle;
			previousTrigger = Trigger.Idle;
			startRec = null;
			stopRec = null;
			atStop = AtStop.Stop;
			
			//will be enabled if needed
			enabled = false;
			autoEnable();
		}
		
		private void autoEnable()
		{
			if (hasTriggers())
				enabled = true;
		}
		
		private void triggerState(Trigger newState)
		{
			previousTrigger = trigger;
			trigger = newState;
		}
		
		
		/**
		 * The new size takes effect only when the local buffer is next opened, because open reads
		 * historySizeNsec.
		 */
		void setHistoryPeriod(long val)
		{
			historyPeriod = val;
			
			//set the size of the circular buffer
			localBuffer.setHistorySizeNsec(historyPeriod);
		}
		
		long getHistoryPeriod()
		{
			return historyPeriod;
		}
		
		public boolean retainHistory()
		{
			if (historyPeriod > 0)
				return true;
			return false;
		}
		
		/**
		 * Null clears the start parser and the history window. The parser class is chosen only
		 * when none exists yet, and a PERIF expression gets PerifExpressionParser. A history
		 * expression sets the period and leaves the parser null, so the start condition is
		 * immediately true.
		 */
		public void setStartExpression(String expression)
		{
			if (expression == null)
			{
				expParserStart = null;
				this.setHistoryPeriod(0);    //no history buffer
				this.autoEnable();
				return;
			}
			
			if ((expParserStart == null) && (expression != null))
			{
				if (expression.contains(perifPrefix))
				{
					expParserStart = new PerifExpressionParser();
				}
				else if (expression.contains(operatorHistory))
				{
					this.setHistoryPeriod(extractHistoryPeriod(expression));
					expParserStart = null;
				}
				else
				{
					expParserStart = new ExpressionParser();
				}
			}
			
			if (expParserStart == null)
			{
				this.autoEnable();
				return;
			}
			
			expParserStart.setExpression(expression);
			
			// Parsed against recMaster.cd, so the expression must use the renamed column names; a
			// parse error is printed and the parser is kept.
			try
			{
				expParserStart.parseExpression(recMaster.cd, getDataModel());
			} catch (ParseException e)
			{
				assert(false);
				e.printStackTrace();
			}
			
			this.autoEnable();
		}
		
		/**
		 * A suffix such as "X > 5 | Suspend" sets atStop to Suspend and keeps "X > 5"; without a
		 * pipe, atStop reverts to Stop.
		 */
		public void setStopExpression(String expression)
		{
			if (expression == null)
			{
				expParserStop = null;
				this.autoEnable();
				return;
			}
			
			if (expression.contains(operatorPipe))
			{
				expression = extractPipedOperation(expression);
			}
			else
			{
				atStop = AtStop.Stop;
			}
			
			if ((expParserStop == null) && (expression != null))
			{
				if (expression.contains(perifPrefix))
				{
					expParserStop = new PerifExpressionParser();
				}
				else if (expression.contains(operatorHistory))
				{
					assert(false);
				}
				else
				{
					expParserStop = new ExpressionParser();
				}
			}
			
			expParserStop.setExpression(expression);
			
			try
			{
				expParserStop.parseExpression(recMaster.cd, getDataModel());
			} catch (ParseException e)
			{
				assert(false);
				e.printStackTrace();
			}
			
			this.autoEnable();
		}
		
		/**
		 * Takes the number after the last "<<<": "P > 3 <<< 500000" gives 500000. Text that is not
		 * a number gives 0, which disables history.
		 */
		private long extractHistoryPeriod(String expression)
		{
			long period = 0;
			int idx = expression.lastIndexOf(operatorHistory);
			if (idx < 0)
			{
				return 0;
			}
			
			expression = expression.substring(idx + this.operatorHistory.length()).trim();
			
			try
			{
				period = Long.parseLong(expression);
			} catch (NumberFormatException e)
			{
				period = 0;
				assert(false);
			}
			return period;
		}

		/**
		 * The pipe must have text before it. An unknown or differently cased action name falls
		 * back to Stop, since valueOf matches names exactly.
		 */
		private String extractPipedOperation(String input)
		{
			String output = input;
			
			int idxPipe = input.lastIndexOf(operatorPipe);
			if (idxPipe > 0)
			{
				output = input.substring(0, idxPipe).trim();
				String piped = input.substring(idxPipe + operatorPipe.length()).trim();
				try
				{
					atStop = AtStop.valueOf(piped);
				}catch (IllegalArgumentException e)
				{
					atStop = AtStop.Stop;
				}
			}
			
			return output;
		}
		
		/**
		 * Gets the trigger state.
		 * @return trigger state
		 */
		public Trigger getState()
		{
			return trigger;
		}
		
		/**
		 * Gets the previous state.
		 * @return previous state
		 */
		public Trigger getPreviousState()
		{
			return previousTrigger;
		}
		
		/**
		 * A parser whose result is not a BooleanFlag reads as false.
		 */
		private boolean isStart()
		{
			boolean cond = false;
			
			if (!enabled) return cond;
			
			if (expParserStart == null)
				return true;
			
			IDataField result =	expParserStart.evaluate(recMaster.data);
			if (result instanceof BooleanFlag)
				cond = ((BooleanFlag)result).getFlag();
			
			return cond;
		}
		
		private boolean isStop()
		{
			boolean cond = false;
			
			if (!enabled) return cond;
			
			if (expParserStop == null)
				return cond;
			
			IDataField result =	expParserStop.evaluate(recMaster.data);
			if (result instanceof BooleanFlag)
				cond = ((BooleanFlag)result).getFlag();
			
			return cond;
		}
		
		/**
		 * Check if there are triggers
		 * @return has triggers
		 */
		public boolean hasTriggers()
		{
			return (expParserStart != null) || (expParserStop != null);
		}
		
		/**
		 * Detects the "PERIF." prefix in either expression's text; such triggers need the
		 * peripheral slots filled before evaluation.
		 */
		boolean hasPerifTriggers()
		{
			if (hasPerifTriggers(expParserStart) || hasPerifTriggers(expParserStop))
				return true;
			
			return false;
		}
		
		boolean hasPerifTriggers(ExpressionParser parser)
		{
			if (parser != null)
			{
				String exp = parser.getExpression();
				if ((exp != null) && (exp.contains(perifPrefix)))
				{
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * Gets at what state should the stop trigger generate.
		 * @return stop at state
		 */
		public AtStop getAtStop()
		{
			return this.atStop;
		}
		
		/**
		 * Sets at what state should the stop trigger generate.
		 * @param atStop stop at state
		 */
		public void setAtStop(AtStop atStop)
		{
			this.atStop = atStop;
		}

	}
	
	/**
	 * checks for overflow
	 * @param rec
	 */
	void checkOverflow(HILRecord rec)
	{
		if (!logMasterDelay.isFilled())
			return;
		
		MASTER_LOG lastRec = logMasterDelay.getTail();
		
		if (lastRec == null)
			return;
		
		
		double lastEnergyValue = lastRec.Energy.doubleValue();
		if (!Double.isNaN(lastEnergyValue))
		{
			
			if (lastEnergyValue > 0x80000000l)
			{
				//still at upper range
				double thisEnergyValue = rec.getEnergyMicroJ();
				if (thisEnergyValue < lastEnergyValue)
				{
					//probably an overflow
					overflowEnergy =  overflowEnergy + 0x100000000l;
				}			
			}
		}
		
		long thisTime = rec.timestamp;
		long prevTime = lastRec.Time.longValue();
		//time must always moving forward, otherwise error
		if (thisTime < prevTime)
		{
			if (thisTime == 0)
				errorFlags.setTime();
		}
	}
	
			
	PowerProfiler powerProfiler = new PowerProfiler();
	/**
	 * Charges each delayed record's Duration (cycles) and EnergyUsage to the statistics tree: the
	 * CPU mode or function, the active peripherals, HWI and voltage-domain children, LEA levels,
	 * auxiliary cores, clocks and always System.
	 */
	public class PowerProfiler
	{
		void process(MASTER_LOG rec)
		{
			// Without a valid device state only the System totals can be updated.
			if (!rec.DSR.isValidNumber())
			{
				nodeSystem.getMeasurement(StatModel.FIELD_ENERGY).submit(rec.EnergyUsage.doubleValue());
				nodeSystem.getMeasurement(StatModel.FIELD_CYCLE).submit(rec.Duration.doubleValue());
				
				nodeSystem.getMeasurement(StatModel.FIELD_POWER).submit(rec.Power.doubleValue());
				nodeSystem.getMeasurement(StatModel.FIELD_VOLTAGE).submit(rec.Voltage.doubleValue());
				nodeSystem.getMeasurement(StatModel.FIELD_CURRENT).submit(rec.Current.doubleValue());
				
				return;
			}
			
			Node nodeParent = null;
			Node node = null;
			long dsrValue = rec.DSR.longValue();
			// An empty PM leaves node and nodeParent null, so no CPU node is charged.
			if (!rec.PM.toString().isEmpty())
			{
				if ( DeviceStateRegister.PowerMode.isActiveMode(rec.PM.toString()) ||
					 DeviceStateRegister.PowerMode.isLocked(rec.PM.toString()))
				{
					nodeParent = nodeAM;
					model.selectCurrentNode(nodeAM);
					String func = rec.Function.toString();
					if (!func.isEmpty())
					{							
						node = model.findNode(nodeAM, func, true);
						if (node == null)
						{
							// Function nodes are created lazily and given source file and line
							// data from the symbol table when one is available.
							node = createFuncNode(func);										
							
							SymbolTable symTable = getSymbolTable();							
							if (symTable != null)
							{
								long firstLine = symTable.getFuncFirstLineNumber(func);
								if (firstLine > 0)
									((FuncNode)node).setStartLineNo(firstLine);
								
								long lastLine = symTable.getFuncLastLineNumber(func);
								if (lastLine > 0)
									((FuncNode)node).setEndLineNo(lastLine);
								
								String fileName = symTable.getFuncFileName(func);
								if (fileName != null)
									((FuncNode)node).setFileName(fileName);
								
								
								//extract the details of current line number from symbol table
								BigInteger xPC = ULong.longToBigInteger(rec.PC.longValue());
								long currentLine = symTable.getFuncLineNumber(func, xPC);
								if (currentLine > 0)
									((FuncNode)node).setLineNo(currentLine);
							}
							
							
						}
					}
				}
				else
				{
					nodeParent = nodeLPM;
					model.selectCurrentNode(nodeLPM);
					String lpm = rec.PM.toString();
					node = model.findNode(nodeLPM, lpm, false);
					if (node == null)
					{
						node = new StateNode(lpm);
						nodeLPM.addChild(node);
					}
				}
			}

			// When no child could be found or made, the time and energy go to the mode node
			// itself.
			if (node != null)
			{
				node.getMeasurement(StatModel.FIELD_CYCLE).submit(rec.Duration.doubleValue());
				node.getMeasurement(StatModel.FIELD_ENERGY).submit(rec.EnergyUsage.doubleValue());
			}
			else
			{
				if (nodeParent != null)
				{
					nodeParent.getMeasurement(StatModel.FIELD_CYCLE).submit(rec.Duration.doubleValue());
					nodeParent.getMeasurement(StatModel.FIELD_ENERGY).submit(rec.EnergyUsage.doubleValue());
				}
			}
									
			//peripheral
			DeviceStateRegister.Group gPerif = MSPPowerAnalyzer.this.dsr.getGroup(DeviceStateRegister.G_PERIF);
			if (gPerif != null)
			{
				Collection<Field> fields = gPerif.getFields();
				boolean lea_l_on = false;
				boolean lea_h_on = false;
				
				for (Field field : fields)
				{
					// Uses this record's DSR value, so a peripheral counts as active only when its
					// bits are nonzero in the delayed sample.
					if (field.extract(dsrValue) != 0)
					{
						node = model.findNode(nodePERIF, field.getName(), false);
						if (node != null)
						{
							node.getMeasurement(StatModel.FIELD_CYCLE).submit(rec.Duration.doubleValue());
							
							if (node.getName().equals(DeviceStateRegister.F_LEA_L))
							{
								lea_l_on = true;
							}
							if (node.getName().equals(DeviceStateRegister.F_LEA_H))
							{
								lea_h_on = true;
							}
							
							
							//HWI handling
							if (field.hasDescriptionEx(DeviceStateRegister.XDESC_HWI))
							{
								int _hwi = (int)field.getValue();
								
								String _hwiName = dsr.mapHWIName(_hwi);
								if (_hwiName != null && !_hwiName.isEmpty())
								{								
									Node _hwiNode = node.findChild(_hwiName, false);
									if (_hwiNode == null)
									{
										_hwiNode = new StateNode(_hwiName);
										node.addChild(_hwiNode);
										
										// Marks the interrupt as seen, so isXdescElementActive
										// reports it; resetLocal clears these marks.
										dsr.setXdescElementActive(DeviceStateRegister.XDESC_HWI, _hwi, true);
									}
									
									if (_hwiNode != null)
										_hwiNode.getMeasurement(StatModel.FIELD_CYCLE).submit(rec.Duration.doubleValue());
								}
							}
							else if (field.hasDescriptionEx(DeviceStateRegister.XDESC_V_DOMAIN))
							{
								int _val = (int)field.getValue();
								String _name = dsr.mapXdescElementName(DeviceStateRegister.XDESC_V_DOMAIN, _val);
									
								if (_name != null && !_name.isEmpty())
								{
									Node _newNode = node.findChild(_name, false);
									if (_newNode == null)
									{
										_newNode = new StateNode(_name);
										node.addChild(_newNode);
										
										dsr.setXdescElementActive(DeviceStateRegister.XDESC_V_DOMAIN, _val, true);
									}
												
									if (_newNode != null)
										_newNode.getMeasurement(StatModel.FIELD_CYCLE).submit(rec.Duration.doubleValue());
								}
							}
						}
					}
				}
				
				// Maps the two bits to a level under the LEA node: only L is LOW, only H is MEDIUM
				// and both are HIGH, matching LEA_SC values 1, 2 and 3.
				if (hasLEA)
				{
					if (lea_l_on || lea_h_on)
					{
						node = model.findNode(nodePERIF, DeviceStateRegister.F_LEA, false);
						if (node != null)
						{
							node.getMeasurement(StatModel.FIELD_CYCLE).submit(rec.Duration.doubleValue());
						}
					}
					
					Node leaNode = node;
					if (lea_h_on && lea_l_on)   //HIGH
					{
						node = model.findNode(leaNode, DeviceStateRegister.F_LEA_HIGH, false);
						if (node != null)
							node.getMeasurement(StatModel.FIELD_CYCLE).submit(rec.Duration.doubleValue());
					}
					else if (lea_h_on && (lea_l_on == false))   //MED
					{
						node = model.findNode(leaNode, DeviceStateRegister.F_LEA_MEDIUM, false);
						if (node != null)
							node.getMeasurement(StatModel.FIELD_CYCLE).submit(rec.Duration.doubleValue());
					}
					else if ((lea_h_on == false) && lea_l_on)    //LOW
					{
						node = model.findNode(leaNode, DeviceStateRegister.F_LEA_LOW, false);
						if (node != null)
							node.getMeasurement(StatModel.FIELD_CYCLE).submit(rec.Duration.doubleValue());
					}
					
				}
			}
			
			//auxilary cores RF432
			DeviceStateRegister.Group gAuxCores = MSPPowerAnalyzer.this.dsr.getGroup(DeviceStateRegister.G_PM);
			// Reads the power-mode group; nodeAuxCores is set up only on RF432, and each core node
			// is found by its field name.
			if (gAuxCores != null)
			{
				Collection<Field> fields = gAuxCores.getFields();
				
				for (Field field : fields)
				{
					node = model.findNode(nodeAuxCores, field.getName(), false);
					
					if (node != null)
					{
						if (field.hasDescriptionEx(DeviceStateRegister.XDESC_LPRF_PM))
						{
							Node thisNode = node;
							
							int ps = (int)field.getValue();
							// A value of 0 charges nothing. Other values are mapped to a state
							// name with a lazily created child, and unmapped values are reported
							// and skipped.
							if (ps != 0)
							{
								String psname = dsr.mapRFCorePM(ps);
								if (psname == null)
								{
									System.out.println("Invalid RF core power mode: " + ps);
									continue;
								}
								
								node = model.findNode(node, psname, false);
								if (node == null)
								{
									node = new StateNode(psname);
									thisNode.addChild(node);
								}
								node.getMeasurement(StatModel.FIELD_CYCLE).submit(rec.Duration.doubleValue());
							}
						}
						else
						{
							if (field.getValue() != 0)
								node.getMeasurement(StatModel.FIELD_CYCLE).submit(rec.Duration.doubleValue());							
						}
					}
				}
			}
			
			//clocks
			DeviceStateRegister.Group gClk = MSPPowerAnalyzer.this.dsr.getGroup(DeviceStateRegister.G_CLK);
			if (gClk != null)
			{
				Collection<Field> clks = gClk.getFields();
				
				for (Field field : clks)
				{
					if (field.extract(dsrValue) != 0)
					{
						node = model.findNode(nodeCLK, field.getName(), false);
						if (node != null)
							node.getMeasurement(StatModel.FIELD_CYCLE).submit(rec.Duration.doubleValue());
					}
				}
			}
						
			
			// System gets every record's totals regardless of state.
			nodeSystem.getMeasurement(StatModel.FIELD_ENERGY).submit(rec.EnergyUsage.doubleValue());
			nodeSystem.getMeasurement(StatModel.FIELD_CYCLE).submit(rec.Duration.doubleValue());
			
			nodeSystem.getMeasurement(StatModel.FIELD_POWER).submit(rec.Power.doubleValue());
			nodeSystem.getMeasurement(StatModel.FIELD_VOLTAGE).submit(rec.Voltage.doubleValue());
			nodeSystem.getMeasurement(StatModel.FIELD_CURRENT).submit(rec.Current.doubleValue());
			
		}		
		
	}
	
	
	/**
	 * Null until processInput has resolved a lookup manager from the first event.
	 */
	public SymbolTable getSymbolTable()
	{
		if (lookupMgr == null)
			return null;
		
		return (SymbolTable)lookupMgr.getSymTable();
	}
	
	/**
	 * The order matters: the register layout must exist before the record columns and the
	 * statistics tree are built from it.
	 */
	public MSPPowerAnalyzer()
	{
		updateJStateReg();
		setupDataObjs();
		setupModel();
	}
	
	/**
	 * Resolves the raw-data column and then does a full reset, which opens a fresh local buffer
	 * and builds a new statistics model.
	 */
	public void configure(IChannelDescriptor fmt) throws DataModel.ConfigurationException
	{
		uiaInLog.configure(fmt);
		reset();
	}
	
	/**
	 * Returns the superclass's data model, not this class's StatModel.
	 */
	public DataModel getDataModel()
	{
		return super.model;
	}
	

	/**
	 * Clears the zero references, counters, trigger state, master log and delay window.
	 * keepBuffer=true keeps the logged bytes for replay, and false opens a new buffer, which
	 * closes and discards the old one.
	 */
	void resetLocal(boolean keepBuffer)
	{
		totalEnergy = 0;
		zeroRefTotalEnergy = 0;
		zeroRefTimestamp = 0;
		overflowEnergy = 0;
		
		errorFlags.reset();
		
		tracer.reset();
		triggerProcessor.reset();
		logMaster.reset();
		logMaster.resetDSRskipping();
		logMasterDelay.reset();		


		if (!keepBuffer)
		{
			localBuffer.open();
		}
		// Clears only the HWI marks; the voltage-domain marks set in PowerProfiler are left.
		dsr.resetXdescElementActive(DeviceStateRegister.XDESC_HWI);
	}
	
	public void reset()
	{
		resetLocal(false);
		
		recreateStatModel();	
	}
	
	
	
	/**
	 * A nonpositive value disables scaling, so extract leaves timestamps in raw ticks. Integer
	 * division truncates: 32768 Hz gives 30517 ns per tick.
	 */
	public void setTimestampFreq(long val)
	{
		if (val <= 0)
		{
			timestampFreq = 0;
			timestampScaleNS = 0;
			return;
		}
		
		timestampFreq = val;
		timestampScaleNS = 1000000000/timestampFreq;
	}

	/**
	 * Converts ms to ns: 5 becomes 5,000,000.
	 */
	public void setSamplePeriod(long len)
	{
		samplePeriod = len*1000000l;   //period in msec
	}
	
	/**
	 * Builds the tree: a root with delta cycle and energy measurements; System with snapshot
	 * power, voltage and current; CPU with active and low-power modes; RF432 auxiliary cores other
	 * than the main one; peripherals; and clocks. Peripheral and clock nodes drop the energy
	 * measurement because only time is charged to them. The nodeX fields are rebound to the new
	 * tree on each call.
	 */
	private void setupModel()
	{
		model = new StatModel("EnergyTrace");
		
		Measurement cycles = new Measurement(StatModel.FIELD_CYCLE, Mode.Delta);
		model.getRoot().addMeasurement(cycles, true);
		Measurement energy = new Measurement(StatModel.FIELD_ENERGY, Mode.Delta);
		model.getRoot().addMeasurement(energy, true);
		
		nodeSystem = new StatModel.SystemNode("System");
		model.getRoot().addChild(nodeSystem);
		Measurement measPower = new Measurement(StatModel.FIELD_POWER, Mode.Snapshot);
		Measurement measVoltage = new Measurement(StatModel.FIELD_VOLTAGE, Mode.Snapshot);
		Measurement measCurrent = new Measurement(StatModel.FIELD_CURRENT, Mode.Snapshot);
		nodeSystem.addMeasurement(measPower, false);
		nodeSystem.addMeasurement(measVoltage, false);
		nodeSystem.addMeasurement(measCurrent, false);
		
		
		nodeCPU = new StatModel.StateNode("CPU");
		model.getRoot().addChild(nodeCPU);
		nodeAM = new StatModel.StateNode(DeviceStateRegister.PM_AM);
		nodeAM.setLongName("Active Mode");
		nodeCPU.addChild(nodeAM);
		nodeLPM = new StatModel.StateNode(DeviceStateRegister.PM_LPM);
		nodeLPM.setLongName("Low Power Mode");
		nodeCPU.addChild(nodeLPM);
		
		//auxilary cores for RF432
		if (this.isDSR_RF432())
		{
			DeviceStateRegister.Group gAuxCores = MSPPowerAnalyzer.this.dsr.getGroup(DeviceStateRegister.G_PM);
			if (gAuxCores != null)
			{
				nodeAuxCores =  new StatModel.StateNode("Cores");
				model.getRoot().addChild(nodeAuxCores);
				nodeAuxCores.removeMeasurement(StatModel.FIELD_ENERGY, true);
				
				Collection<Field> fields = gAuxCores.getFields();
				for (Field field : fields)
				{	
					if (dsr.isMainCore(field)) continue;
						
					StatModel.StateNode newNode = new StateNode(field.getName());
					nodeAuxCores.addChild(newNode);
				}
			}
		}
		
		DeviceStateRegister.Group gPerif = dsr.getGroup(DeviceStateRegister.G_PERIF);
		if (gPerif != null)
		{
			nodePERIF = new StatModel.PeripheralNode(gPerif.getName());
			nodePERIF.setLongName(gPerif.getLongName());
			model.getRoot().addChild(nodePERIF);
			
			nodePERIF.removeMeasurement(StatModel.FIELD_ENERGY, true);
			
			Collection<Field> fields = gPerif.getFields();
			for (Field field : fields)
			{
				boolean skip = false;
				
				// Multi-bit peripheral fields get no node, except HWI and voltage-domain fields,
				// whose values become child nodes at run time.
				if (field.getMask().getWidth() > 1)
				{
					skip = true;
					if (field.hasDescriptionEx(DeviceStateRegister.XDESC_HWI))
					{
						//do not skip HWI
						skip = false;
					}	

					if (field.hasDescriptionEx(DeviceStateRegister.XDESC_V_DOMAIN))
					{
						//do not skip
						skip = false;
					}
				}
				
				if (!skip)
				{
					String _fname = field.getName();
					// Dotted names become nested nodes: "A.B" gives PERIF/A/B.
					String _names[] = _fname.split("\\.");
					Node _pnode = nodePERIF;
					for (int i=0;i<_names.length;i++)
					{
						Node _cnode = _pnode.findChild(_names[i], false);
						if (_cnode == null)
							_cnode = new PeripheralNode(_names[i]);
						_pnode.addChild(_cnode);
						_pnode = _cnode;
					}
				}
			}
			
			//special case for the LEA node
			if (hasLEA)
			{
				// The LEA node carries the LOW, MEDIUM and HIGH children, and the raw L and H
				// nodes are hidden.
				nodePERIF.addChild(new PeripheralNode(DeviceStateRegister.F_LEA));
				Node leaNode = nodePERIF.findChild(DeviceStateRegister.F_LEA_L, false);
				if (leaNode != null)
					leaNode.setVisible(false);
				leaNode = nodePERIF.findChild(DeviceStateRegister.F_LEA_H, false);
				if (leaNode != null)
					leaNode.setVisible(false);
				
				leaNode = nodePERIF.findChild(DeviceStateRegister.F_LEA, false);
				if (leaNode != null)
				{
					leaNode.addChild(new PeripheralNode(DeviceStateRegister.F_LEA_LOW));
					leaNode.addChild(new PeripheralNode(DeviceStateRegister.F_LEA_MEDIUM));
					leaNode.addChild(new PeripheralNode(DeviceStateRegister.F_LEA_HIGH));
				}
			}
			
			//hide the USS high part
			{
				Node ussHiNode = nodePERIF.findChild(DeviceStateRegister.F_USS_H, false);
				if (ussHiNode != null)
					ussHiNode.setVisible(false);
			}
			
			nodePERIF.getMeasurement(StatModel.FIELD_CYCLE).reset(Double.NaN);
		}
		
		DeviceStateRegister.Group gClk = dsr.getGroup(DeviceStateRegister.G_CLK);
		if (gClk != null)
		{
			nodeCLK = new StatModel.PeripheralNode(gClk.getName());
			nodeCLK.setLongName(gClk.getLongName());
			model.getRoot().addChild(nodeCLK);
			
			nodeCLK.removeMeasurement(StatModel.FIELD_ENERGY, true);
			
			Collection<Field> clks = gClk.getFields();
			for (Field field : clks)
			{
				nodeCLK.addChild(new PeripheralNode(field.getName()));
			}
			nodeCLK.getMeasurement(StatModel.FIELD_CYCLE).reset(Double.NaN);
		}
	}
	
	/**
	 * Recreates the statistics model. 
	 * @return old model
	 */
	public StatModel recreateStatModel()
	{
		StatModel oldModel = model;
		setupModel();
		return oldModel;
	}
	
	
	/**
	 * Gets the field index from the recMaster
	 * @param name
	 * @return field index
	 */
	public int getFieldIndex(String name)
	{
		try
		{
			return recMaster.cd.findField(name);
		} catch (NoSuchFieldException e)
		{
		}
		return -1;
	}
	
	/**
	 * One-entry cache: a repeated address returns the last name without a lookup.
	 */
	BigInteger currentAddr = null;
	String currentFunc = null;
	
	String lookupFunction(ULong addr)
	{
		if (!addr.isValidNumber())
			return null;
		
		BigInteger xAddr = ULong.longToBigInteger(addr.longValue());
		return lookupFunction(xAddr);
	}
	
	/**
	 * Without a lookup manager the address is still cached but the name stays as it was, possibly
	 * null. Addresses the manager cannot resolve give "__unknown()".
	 */
	String lookupFunction(BigInteger xAddr)
	{
		if (xAddr == null)
			return null;
		
		if ((currentAddr != null) && (xAddr.compareTo(currentAddr) == 0))
			return currentFunc;
		
		currentAddr = xAddr;	
		
		if (lookupMgr != null)
		{
			String func = lookupMgr.lookupFunctionName(currentAddr);
			if (func != null)
				currentFunc = func;
			else
				currentFunc = "__unknown()";
		}
		
		return currentFunc;
	}
		
	static String runtimeLib = "_RTS_";
	static String[] prefixRuntimeLibs = new String[]{"__TI_", "__mspabi"};
	
	static String tirtosLib = "_TI_RTOS_";
	static String[] prefixTirtosLibs = new String[]{"ti_sysbios_", "ti_uia_", "xdc_runtime_"};
	
	/**
	 * Gets the lib from the function.
	 * @param func function
	 * @return lib
	 */
	String getLib(String func)
	{
		if (func == null)
			return null;
		
		for (String prefix : prefixTirtosLibs)
		{
			if (func.startsWith(prefix))
				return tirtosLib;
		}
		
		for (String prefix : prefixRuntimeLibs)
		{
			if (func.startsWith(prefix))
				return runtimeLib;
		}
		
		return null;
	}
	
	/**
	 * Create a new node for the function.
	 * @param func function
	 * @return new function node
	 */
	Node createFuncNode(String func)
	{
		ArrayList<String> path = new ArrayList<String>();
		String mappedLib = getLib(func);
		
		if (mappedLib != null)
			path.add(mappedLib);
		String[] tokens = func.split("_+");
		
		//some function name begin with "____" etc, group them together
		if ((tokens.length > 1) && tokens[0].isEmpty())
		{
			for (int i=0;i<func.length();i++)
			{
				if (func.charAt(i) != '_')
					break;
				
				tokens[1] = "_" + tokens[1];
			}
		}
		
		tokens[tokens.length-1] = func;
		path.addAll(Arrays.asList(tokens));
		
		Node node = nodeAM;
		for (String token : path)
		{
			if (token.isEmpty()) continue;
			
			Node newNode = model.findNode(node, token, false);
			if (newNode == null)
			{
				newNode = new FuncNode(token);
				node.addChild(newNode);
			}
			node = newNode;
		}
		
		return node;
	}

	/**
	 * Gets the model.
	 * @return model
	 */
	public StatModel getModel()
	{
		return model;
	}

	/**
	 * Renames a column. Given a new object, it also swaps the column type, the data entry and
	 * logMaster's Mod slot, so that the record and the log keep sharing the same object. An
	 * unknown old name is ignored.
	 */
	private void replaceMasterLogObj(String oldName, String newName, IDataField newObj)
	{
		Record rec = recMaster;
		ChannelDescriptor cd = rec.cd;

		try
		{
			int idx = cd.findField(oldName);
			cd.setFieldName(idx, newName);
			
			if (newObj != null)
			{
				cd.setFieldType(idx, newObj.getClass());
				rec.data[idx] = newObj;
				logMaster.replaceModField(oldName, newObj);
			}			
		} catch (NoSuchFieldException e)
		{
		}
	}


	/**
	 * Builds the master record from logMaster and renames the generic columns to the device's
	 * fields. Slots are assigned in the same order fillPerif fills them: RF432 cores, then
	 * peripherals; HWI and multi-bit fields get UInteger slots and the rest stay on/off flags.
	 * Column names are zero-padded, so 7 gives "Mod07" and 12 gives "Mod12".
	 */
	private void setupDataObjs()
	{
		recMaster = RecordBuilder.buildRecordByObj("Master", logMaster);
		outputMaster = new Output();

		ChannelDescriptor cd = recMaster.cd;
		try
		{
			cd.setDisplayFormat(IChannelDescriptor.DisplayFormat.Hex, cd.findField("DSR"));
			cd.setDisplayFormat(IChannelDescriptor.DisplayFormat.Hex, cd.findField("PC"));
		}catch (NoSuchFieldException ex)
		{
			// DSR and PC are fixed MASTER_LOG fields, so failing to find them stops construction.
			throw new UnsupportedOperationException();
		}
		
		replaceMasterLogObj("PM", DeviceStateRegister.PM, null);

		ArrayList<String> perifs = this.getDSRFieldNames(DeviceStateRegister.G_PERIF);
		int modIdx = 0;
		
		//add for PMCORES
		ArrayList<FieldInfo> pmCoreInfos = getDSRFieldInfos(DeviceStateRegister.G_PM);
		if ((pmCoreInfos.size() > 1) && isDSR_RF432())
		{
			for (FieldInfo pmCoreInfo : pmCoreInfos)
			{
				String colName = "Mod";
				if (modIdx < 10)
				{
					colName += "0";
				}
				colName += modIdx;
				
				if (pmCoreInfo.field.getMask().getWidth() > 1)
				{
					UInteger newObj = new UInteger();
					replaceMasterLogObj(colName, pmCoreInfo.name, newObj);
				}
				else
				{
					replaceMasterLogObj(colName, pmCoreInfo.name, null);
				}
					
				
				//record the ModIndex
				pmCoreInfo.setModIndex(modIdx);
				modIdx++;
			}
		}
		
		
		//gPerif
		ArrayList<FieldInfo> perifInfos = getDSRFieldInfos(DeviceStateRegister.G_PERIF);
		for (FieldInfo perifInfo: perifInfos)
		{
			String colName = "Mod";
			if (modIdx < 10)
			{
				colName += "0";
			}
			colName += modIdx;

			if (perifInfo.field.hasDescriptionEx(DeviceStateRegister.XDESC_HWI))
			{
				UInteger newObj = new UInteger();
				replaceMasterLogObj(colName, perifInfo.name, newObj);
			}
			else if (perifInfo.field.getMask().getWidth() > 1)
			{
				UInteger newObj = new UInteger();
				replaceMasterLogObj(colName, perifInfo.name, newObj);
			}
			else
			{
				replaceMasterLogObj(colName, perifInfo.name, null);
			}
				
			
			//record the ModIndex
			perifInfo.setModIndex(modIdx);
			
			//special case for USS_L
			if ((perifInfo.name.compareToIgnoreCase(DeviceStateRegister.F_USS_L) == 0)
					|| (perifInfo.name.compareToIgnoreCase(DeviceStateRegister.F_USS) == 0))
				logMaster._USS_L = (OnOffFlag)logMaster.mods.get(modIdx);
			//special case for USS_H
			if (perifInfo.name.compareToIgnoreCase(DeviceStateRegister.F_USS_H) == 0 )
				logMaster._USS_H = (OnOffFlag)logMaster.mods.get(modIdx);
			
			modIdx++;
		}
		


		perifs = this.getDSRFieldNames(DeviceStateRegister.G_CLK);
		// Clock columns have their own numbering, starting again at Clk00.
		modIdx = 0;
		for (String perif : perifs)
		{
			String colName = "Clk";
			if (modIdx < 10)
			{
				colName += "0";
			}
			colName += modIdx;
			
			replaceMasterLogObj(colName, perif, null);
			modIdx++;
		}
		
		
		// LEA_SC is renamed even on devices without LEA; it then stays uninitialized.
		replaceMasterLogObj("LEA_SC", DeviceStateRegister.F_LEA, null);
		
		outputMaster.setFormat(cd);
		outputs.add(outputMaster);
		
		recEnergy = RecordBuilder.buildRecordByObj("Energy", logEnergy);
		outputEnergy = new Output();
		cd = recEnergy.cd;
		outputEnergy.setFormat(cd);
		outputs.add(outputEnergy);
	}
	

	/**
	 * Gets the field names from the specified group from the device state register {@link DeviceStateRegister}.
	 * @param group 
	 * @return field names
	 */
	public ArrayList<String> getDSRFieldNames(String group)
	{
		ArrayList<String> result = new ArrayList<String>();
		boolean includeGroup = true;
		
		Group parent = dsr.getGroup(group);
		
		if (parent != null)
		{
			ArrayList<Field> fields = parent.getOrderedFields();
			
			for (Field field : fields)
			{		
				String name = "";
				if (includeGroup)
					name = group + ".";
				
				name += field.getName();
				result.add(new String(name));
			}

			return result;
		}
		
		return result;
	}
	/**
	 * FieldInfo holds the name and device state field.
	 *
	 */
	public class FieldInfo
	{
		public String name;
		public Field field;
		
		/**
		 * Construct the field info.
		 * @param name name of the field
		 * @param field device state field
		 */
		public FieldInfo(String name, Field field)
		{
			this.name = name;
			this.field = field;
		}

		/**
		 * Set by setupDataObjs to the Mod slot that shows this field; stays -1 otherwise.
		 */
		public int modIndex = -1;
		
		public void setModIndex(int idx)
		{
			this.modIndex = idx;
		}
	}
	
	/**
	 * Gets the field infos from the specified group. {@link DeviceStateRegister.Field}
	 * @param group
	 * @return field infos
	 */
	public ArrayList<FieldInfo> getDSRFieldInfos(String group)
	{
		ArrayList<FieldInfo> result = new ArrayList<FieldInfo>();
		boolean includeGroup = true;
		
		Group parent = dsr.getGroup(group);
		
		if (parent != null)
		{
			ArrayList<Field> fields = parent.getOrderedFields();
			
			for (Field field : fields)
			{		
				String name = "";
				if (includeGroup)
					name = group + ".";
				
				name += field.getName();
				result.add(new FieldInfo(name, field));
			}

			return result;
		}
		
		return result;
	}
	
	
	public SiliconRev getDSRVersion()
	{
		return this.dsr.getSiliconRev();
	}
	
	/**
	 * Check if the silicon revision is 4.0, e.g. RF432.
	 * @return has revision 4.0
	 */
	public boolean isDSR_RF432()
	{
		if (this.dsr.getSiliconRev() == SiliconRev.PG4_0)
			return true;
		
		return false;
	}
	
	public ArrayList<FieldMapElement> getHWIList()
	{
		return dsr.getHWIList();
	}
	
	/**
	 * Check if the extended description is active.
	 * @param map map
	 * @param key
	 * @return is extended description active
	 */
	public boolean isXdescElementActive(String map, int key)
	{
		return dsr.isXdescElementActive(map, key);
	}
	
	/**
	 * Gets the Device State Register long group name.
	 * @param groupName short group name
	 * @return group long name
	 */
	public String getDSRGroupLongName(String groupName)
	{
		Group group = dsr.getGroup(groupName);
		if (group == null)
			return null;

		return group.getLongName();
	}
	
	
	/**
	 * Gets the Device State Register group.
	 * @param groupName group name
	 * @return group
	 */
	public Group getDSRGroup(String groupName)
	{
		return dsr.getGroup(groupName);
	}
	

	@Override
	public void processDiscontinuity(String msg)
	{
		if (msg.equals("End of Data"))
		{
			if (showInTable && logMaster.isSkipping())
			{
				logMaster.refillDSR();
				outputMaster.sendInput(recMaster.data);
			}
		}
		for (IDataProcessor.IOutput op: this.outputs)
		{
			IDataProcessor.IInput ip = op.getInput();
			if (ip != null)
			{
				ip.processDiscontinuity(msg);
			}
		}
	}

	
	UIAEngine uiaEngine = null;
	String cpuName = null;
	
	DefaultLookupManager lookupMgr = null;


	/**
	 * On the first event with raw data it resolves the UIA engine, the first endpoint name and
	 * that endpoint's lookup manager, which function lookup and the symbol table then use.
	 */
	public void processInput(IDataField[] data)
	{
		
		EventData rawData = uiaInLog.getRawData(data);
		if ((rawData != null) && (uiaEngine == null))
		{
			uiaEngine = rawData.getEvtRec().getParentEngine();
			if (uiaEngine != null)
			{
				cpuName = (String)uiaEngine.getUiaSession().getEndpoints().firstKey();
				if (cpuName != null)
				{
					lookupMgr = uiaEngine.getEndpoint(cpuName).getLookupManager();
				}
			}
		}
		
		tracer.process(data);	
	}

	/**
	 * Reprocess the obtained data from the local buffer. i.e. local log files. 
	 */
	public void reprocess()
	{
		this.outputMaster.sendDiscontinuity("Flush Buffer");
		this.outputEnergy.sendDiscontinuity("Flush Buffer");
		
		long _capPeriod = tracer.capPeriod;
		resetLocal(true);
		if (!triggerProcessor.retainHistory())
			recreateStatModel();
		
		tracer.capPeriod = _capPeriod;
		tracer.reprocess();
	}
	
	@Override
	public void onDetached()
	{
		// Closes and discards the local buffer once this processor is detached.
		super.onDetached();
		
		localBuffer.close(true);
	}
	
	/**
	 * Register a progress listener {@link IProgressListener}
	 * @param listener
	 */
	public void addProgressListener(IProgressListener listener)
	{
		// A listener already in the list is not added twice.
		if (progressListeners.contains(listener))
		{
			return;
		}
		progressListeners.add(listener);
	}

	/**
	 * Unregister a progress listener {@link IProgressListener}
	 * @param listener
	 */
	public void removeProgressListener(IProgressListener listener)
	{
		progressListeners.remove(listener);
	}
	
	ArrayList<IProgressListener> progressListeners = new ArrayList<IProgressListener>();
	int lastReportedProgressPercent = -1;
	boolean progressDone = false;

	/**
	 * Reports only when the whole-number percentage changes, or when done: 37 of 120 gives
	 * 3700/120 = 30. Reaching 100% forces done. The last percentage persists across payloads.
	 */
	private void reportProgress(long worked, long total, boolean done)
	{
		if (total == 0)
			return;
		
		// Only report an update when progress changes by at least 1%
		int progressPercentI = (int)((worked * 100) / total);
		if ((progressPercentI == lastReportedProgressPercent) && !done)
		{
			return;
		}
		
		if (progressPercentI == 100)
		{
			done = true;
		}
		
		if (progressPercentI != lastReportedProgressPercent || done)   //do not use && here
		{
			lastReportedProgressPercent = progressPercentI;
			for (IProgressListener listener : progressListeners)
			{
				listener.onProgress(worked, total, done);
			}
		}
	}
	
	/**
	 * Write-before-read storage; open replaces it with a fresh temp buffer on each full reset.
	 */
	LogBuffer localBuffer = new LogBuffer(true);
	
	/**
	 * Get the log buffer.
	 * @return log buffer {@link LogBuffer}
	 */
	public LogBuffer getLogBuffer()
	{
		return localBuffer;
	}
	

    /**
     * Save the local buffer {@link LogBuffer} to the designated directory.
     * @param dir directory 
     * @return  full path
     * @throws FileNotFoundException
     */
    public String saveLocalBufferTo(String dir) throws FileNotFoundException
	{
		// The returned path is built from dir and logName; it is not reported back by
		// saveBufferTo.
		assert(localBuffer != null);
		
		localBuffer.getBuffer().getWritePort().flush();
		
		localBuffer.getBuffer().saveBufferTo(dir);
		
		return dir + File.separator + logName + ".xml";
	}
	
	/**
	 * Reference recording whose power and energy are shown beside live samples; null when none is
	 * loaded.
	 */
	LogBuffer refBuffer = null;
	
	public void setLogBuffer(LogBuffer buffer)
	{
		this.localBuffer = buffer;
	}

	/**
	 * load the raw log buffer {@link LogBuffer} from the designated directory.
	 * @param name name of the log
	 * @param root root directory
	 * @param readOnly read only
	 * @return log buffer {@link LogBuffer}
	 * @throws FileNotFoundException
	 */
	public LogBuffer loadRawBufferFrom(String name, String root, boolean readOnly) throws FileNotFoundException
	{
		UIABuffer uiaBuffer = null;
		LogBuffer loadedBuffer = null; 
		
		File chkFile = new File(root);
		if (!chkFile.exists())
			return loadedBuffer;		
		
		if (readOnly)	
			uiaBuffer = UIABuffer.createReadOnlyBuffer(name, root);
		else
			uiaBuffer = UIABuffer.createFIFO(name, root);
		
		loadedBuffer = new LogBuffer(uiaBuffer);
		return loadedBuffer;
	}
	
	/**
	 * Load the local buffer {@link LogBuffer} from the designated directory.
	 * @param root directory
	 * @return log buffer {@link LogBuffer}
	 * @throws FileNotFoundException
	 */
	public LogBuffer loadLocalBufferFrom(String root) throws FileNotFoundException
	{
		// The loaded buffer becomes the source that reprocess replays.
		localBuffer = loadRawBufferFrom(logName, root, true);
		return localBuffer;
	}
	
	/**
	 * Load the reference buffer {@link LogBuffer} from the designated directory.
	 * @param name name of the log buffer
	 * @param root root directory 
	 * @return reference buffer {@link LogBuffer}
	 * @throws FileNotFoundException
	 */
	public LogBuffer loadRefBufferFrom(String name, String root) throws FileNotFoundException
	{
		refBuffer = loadRawBufferFrom(name, root, true);
		return refBuffer;
	}
	
	
	/**
	 * Suspend mode leaves gaps in the sent rows, so the data is not treated as periodic.
	 */
	public boolean isPeriodicSampling()
	{
		boolean result = true;
		if ((triggerProcessor != null) && (triggerProcessor.atStop == AtStop.Suspend))
			result = false;
		
		return result;
	}
	
	/**
	 * Clears the reference buffer.
	 */
	public void clearRefBuffer()
	{
		if (refBuffer == null)
			return;
		
		refBuffer.close(true);
		refBuffer = null;
	}
	
	/**
	 * Check if the reference buffer is loaded.
	 * @return is reference buffer loaded
	 */
	public boolean isRefBufferLoaded()
	{
		if (refBuffer != null)
			return true;
		
		return false;
	}
	
	/**
	 * Wraps the UIA storage that holds the raw bytes. As a reference buffer it also decodes every
	 * record once into parallel arrays of time, power and energy.
	 */
	public class LogBuffer
	{
		UIABuffer storage = null;
		
		double[] refPowerArray = null;
		long[] refTimeArray = null;
		double[] refEnergyArray = null; 

		/**
		 * Persists between findNearest calls so that each scan continues where the last one ended.
		 */
		int lastIdx = 0;
		
		public LogBuffer()
		{
		}
		
		long historySizeNsec = 0;    //requested backlog window
		boolean writeBeforeRead = false;
		public LogBuffer(boolean writeBeforeRead)
		{
			this.writeBeforeRead = writeBeforeRead;
		}
		
		/**
		 * Set the history size.
		 * @param historySizeNsec history size in nano-second
		 */
		void setHistorySizeNsec(long historySizeNsec)
		{
			this.historySizeNsec = historySizeNsec;
		}
		
		public LogBuffer(UIABuffer uiaBuffer)
		{
			storage = uiaBuffer;
		}
		
		/**
		 * open the log buffer
		 */
		public void open()
		{
			if (storage != null)
				close(true);
			
			String tempRoot = DataModel.getTempDir();
			String path = UIABuffer.createDir(tempRoot, new String[] {"EnergyTrace", "HILTrace"});
			if (writeBeforeRead)
			{
				storage = UIABuffer.createWriteBeforeReadBuffer(logName, path);
			}
			else
			{
				storage = UIABuffer.createFIFO(logName, path);
			}
			
			
			
			
			if (historySizeNsec > 0)
			{
				long size = MSPPowerAnalyzer.this.headerType.recSize;          //record size
				size = size * getSamplingRate();  							//bytes per second 	
				size = (long)(size * (historySizeNsec/1e9));				//bytes in backlog period
				
				storage.setCircularSize(size);
				storage.setTempFileSize(2*1024*1024);				
			}
			else if (historySizeNsec == 0)
			{
				storage.resetCircularSize();
			}
			
			refPowerArray = null;
			refTimeArray = null;
			refEnergyArray = null;
		}
		
		/**
		 * Gets the buffer
		 * @return buffer {@link UIABuffer}.
		 */
		public UIABuffer getBuffer()
		{
			return storage;
		}
		
		/**
		 * Close the buffer
		 * @param discard discard
		 */
		public void close(boolean discard) 
		{
			if (storage == null)
				return;
			
			try
			{
				storage.close(discard);
				storage = null;
			} catch (IOException e)
			{
			}
		}
		
		/**
		 * checks if the buffer is opened.
		 * @return is buffer opened.
		 */
		public boolean isOpened()
		{
			if (storage != null)
				return true;
			
			return false;
		}
		
		/**
		 * Reads the first 8 bytes to learn the record type; the finally block rewinds the read
		 * position on every path.
		 */
		ETHeaderType peekHeaderType()
		{
			if (storage == null)
				return null;
			
			ETHeaderType result = null;
			ReadPort port = storage.getReadPort();
			try
			{
				HILRecord rec = new HILRecord();
				
				port.resetReadPosition(0);
				int available = port.available();
				if (available >= 8)
				{
					byte[] recRaw = new byte[8];
					port.read(recRaw);
					
					result = rec.getHeaderType(recRaw, 0);
				}
			} catch (IOException e)
			{
				result = null;
				return result;
			} finally
			{
				port.resetReadPosition(0);
			}
			
			return result;			
		}
		
		/**
		 * Walks forward from lastIdx through at most 11 entries and stops when the distance starts
		 * to grow, so both the reference times and the queries must ascend. Times 0, 1000, 2000,
		 * 3000 with a query of 2100 give distances 2100, 1100, 100 and then 900, so it stops and
		 * returns index 2.
		 */
		int findNearest(long val, boolean restart)
		{
			if (refTimeArray == null)
				cachePowerFieldArray();
			if (refTimeArray == null)
			{
				assert(false);
				return -1;
			}
			
			if (restart)
				lastIdx = 0;
			
			int _sidx = lastIdx;
			int _eidx = _sidx + 10;
			_eidx = Math.min(_eidx, refTimeArray.length - 1);
			
			long diff = Math.abs(val - refTimeArray[_sidx]);
			for (; _sidx <= _eidx; _sidx++)
			{
				long xdiff = Math.abs(val - refTimeArray[_sidx]);
				if (xdiff > diff)
					break;
				diff = xdiff;
			}
			
			lastIdx = _sidx-1;
			return lastIdx;
		}
		
		
		/**
		 * Get the reference power at offset.
		 * @param offset offset
		 * @return reference power
		 */
		public double getRefPower(int offset)
		{
			if (refPowerArray == null)
				cachePowerFieldArray();
			
			if (refPowerArray == null)
			{
				assert(false);
				return Double.NaN;
			}
			
			if ((offset < 0) || (offset >= refPowerArray.length))
				return Double.NaN;
			
			return refPowerArray[offset];
		}
		
		public double getRefEnergy(int offset)
		{
			if (refEnergyArray == null)
				cachePowerFieldArray();
			
			if (refEnergyArray == null)
			{
				assert(false);
				return Double.NaN;
			}
			
			if ((offset < 0) || (offset >= refEnergyArray.length))
				return Double.NaN;
			
			return refEnergyArray[offset];
		}

		/**
		 * Decodes the whole buffer once. It unwraps the 32-bit energy counter, computes power in
		 * mW, and rebases time and energy to the first record. A drop from above 2^31 to below it
		 * counts as a wrap: 4,294,967,000 followed by 500 adds 4294967296, giving 4294967796.
		 */
		private void cachePowerFieldArray()
		{
			if (storage == null)
				return;
			
			if (refPowerArray != null)
				return;
			
			int recSize = 0;
			ETHeaderType headerType = peekHeaderType();
			if (headerType != null)
			{
				recSize = headerType.getRecSize();
			}
			if (recSize == 0)
				return;
			
			HILRecord rec = new HILRecord();
			byte[] recRaw = new byte[recSize];
			
			ReadPort port = storage.getReadPort();
			port.resetReadPosition(0);
			
			try
			{
				int available = port.available();
				assert(available % recSize == 0);
				
				int recAvailable = available/recSize;
				
				refPowerArray = new double[recAvailable];
				refTimeArray = new long[recAvailable];
				refEnergyArray = new double[recAvailable];
				
				
				long zeroRefTime = 0;
				long zeroRefEnergy = 0;
				long lastEnergy = 0;
				long overflowEnergy = 0;
				
				for (int i=0;i<(recAvailable);i++)
				{
					port.read(recRaw);
					
					int bytesRead = rec.extract(recRaw, 0);
					assert(bytesRead == recSize);
					
					if (rec.energy < lastEnergy)
					{
						if ((rec.energy < 0x80000000l) && (lastEnergy > 0x80000000l))
						{
							overflowEnergy += 0x100000000l;
						}
					}
					rec.energy += overflowEnergy;
					
					double power = (double)(rec.current) * (double)(rec.voltage)/1e9;
					refPowerArray[i] = power;
					
					if (i == 0)
					{
						zeroRefTime = rec.timestamp;
						zeroRefEnergy = rec.energy;
					}
					refTimeArray[i] = rec.timestamp - zeroRefTime;
					assert(refTimeArray[i] >= 0);
					
					double energy = rec.toEnergyMicroJ(rec.energy - zeroRefEnergy);
					refEnergyArray[i] = energy;
					
					// Stored without the accumulated offset so that the next comparison is raw
					// against raw.
					lastEnergy = rec.energy - overflowEnergy;
				}
			}catch (IOException e)
			{
				// On a read error the arrays go back to null, so the next getter call tries again.
				refPowerArray = null;
				refTimeArray = null;
				refEnergyArray = null;
			}			
		}
		
		
		
		/**
		 * Samples per second; stays at 1000 until the first two records give a measured rate.
		 */
		long samplingRate = 1000;
		void updateSamplingRate(double rate)
		{
			// Equal timestamps would give an infinite rate; such values leave the old rate in
			// place.
			if (Double.isNaN(rate) || Double.isInfinite(rate))
				return;
			
			samplingRate = (long)rate;
		}
		
		/**
		 * Gets the sampling rate.
		 * @return sampling rate
		 */
		long getSamplingRate()
		{
			return samplingRate;
		}
	}
	
	/**
	 * Interface which is used to track the progress of the loading data.
	 */
	public interface IProgressListener
	{
		/**
		 * loading progress
		 * @param worked
		 * @param total
		 * @param done loading done
		 */
		public void onProgress(long worked, long total, boolean done);
	}
	
	int averagingPeriod = 10;
	/**
	 * A new filter starts with no history, so changing the period restarts the smoothing.
	 */
	FilterUtil.Average averagingFilter = new SimpleMovingAverage(2, averagingPeriod);
	
	/**
	 * Set the length of averaging period.
	 * @param len length
	 */
	public void setAveragingPeriod(int len)
	{
		// A period of 0 or less removes the filter, and PowerV then stays unset.
		averagingPeriod = len;
		
		if (averagingPeriod <= 0)
			averagingFilter = null;
		else
			averagingFilter = new SimpleMovingAverage(2, averagingPeriod);
	}
	
	/**
	 * When set, each delayed record gets an EnergyAllowance computed at its time in seconds.
	 */
	RuntimeParameter.Battery battery = null;
	
	/**
	 * Sets the battery.
	 * @param battery
	 */
	public void setBattery(RuntimeParameter.Battery battery)
	{
		this.battery = battery;
	}
	
	/**
	 * Check if there is any device selected peripheral support for the current connected device.
	 * @return has selected peripheral
	 */
	public boolean hasPeripheral()
	{
		Group grPerif = dsr.getGroup(DeviceStateRegister.G_PERIF);
		if (grPerif == null)
			return false;
		
		return !grPerif.getFields().isEmpty();
	}

	/**
	 * Reads logMaster, so the value is that of the last delayed record in µJ.
	 */
	public double getSampleEnergy()
	{
		return logMaster.Energy.doubleValue();
	}
	
	public double getSampleCurrent()
	{
		return logMaster.Current.doubleValue();
	}

	public double getSampleVoltage()
	{
		return logMaster.Voltage.doubleValue();
	}
	
	
	public void setSampleEnergy(double v)
	{
		
	}
	
	public void setAccEnergy(double v)
	{
	}

	public void setSampleCurrent(double v)
	{
	}

	public void setSampleVoltage(double v)
	{
	}

}
