/*
 * Represents a quantity as a number plus a metric prefix, or for durations a millisecond, second,
 * minute or hour unit, and converts between these. A Unit keeps its number and its text form in
 * step and converts by the ratio of prefix magnitudes, rounded to SignificantFigures. bestFit
 * picks a prefix that leaves one to three integer digits. DayTimeUnit hides the prefix field with
 * its own time unit and overloads conversion for it. Static factories build units for watts,
 * joules, volts, amperes and seconds.
 */
package com.ti.dvt.energytrace.core;

import java.util.ArrayList;

public class EngineeringUnitUtil {
	public enum SubUnit {
		Atto("atto", "a", -18),
		Femto("femto", "f", -15),
		Pico("pico", "p", -12),
		Nano("nano", "n", -9),
		Micro("micro", "\u00B5", -6),
		Milli("milli", "m", -3),
		None("", "", 0),
		Kilo("kilo", "k", 3),
		Mega("mega", "M", 6),
		Giga("giga", "G", 9),
		Tera("tera", "T", 12),
		Peta("peta", "P", 15),
		Exa("exa", "E", 18),
		;
		String prefix;
		String symbol;
		int exp;
		double magnitude;
		SubUnit(String prefix, String symbol, int exp) {
			this.prefix = prefix;
			this.symbol = symbol;
			this.exp = exp;
			// Magnitude is 10 to the power exp; for example, Milli gives 0.001.
			magnitude = Math.pow(10.0, exp);
		}
		
		/**
		 * Both bounds are inclusive exponents, so getRange(-3, 3) yields Milli, None and Kilo.
		 */
		public static ArrayList<SubUnit> getRange(int lo, int hi) {
			ArrayList<SubUnit> results = new ArrayList<SubUnit>();
			for(SubUnit v : values()) {
				if (v.exp >= lo && v.exp <= hi) {
					results.add(v);
				}
			}
			return results;
		}
		
		/**
		 * Returns null when no symbol matches; an empty string matches None.
		 */
		public static SubUnit valueBySymbol(String sym) {
			for(SubUnit elm : values()) {
				if (elm.symbol.equals(sym)) {
					return elm;
				}
			}
			return null;
		}
	}
	
	public enum DayTimeSubUnit {
		Milli("milli", "msec", -3),
		Second("second", "sec", 0),
		Minute("minute", "min", 1),
		Hour("hour", "hour", 2),
		;

		String prefix;
		String symbol;
		int exp;
		double magnitude;
		DayTimeSubUnit(String prefix, String symbol, int exp) {
			this.prefix = prefix;
			this.symbol = symbol;
			this.exp = exp;
			// Only Milli is decimal; the others use powers of 60, so Minute is 60 and Hour is 3600
			// seconds.
			if (exp < 0) {
				magnitude = Math.pow(10.0, exp);				
			} else {
				magnitude = Math.pow(60.0, exp);				
			}
		}
		
		public static ArrayList<DayTimeSubUnit> getRange(int lo, int hi) {
			ArrayList<DayTimeSubUnit> results = new ArrayList<DayTimeSubUnit>();
			for(DayTimeSubUnit v : values()) {
				if (v.exp >= lo && v.exp <= hi) {
					results.add(v);
				}
			}
			return results;
		}

		public static DayTimeSubUnit valueBySymbol(String sym) {
			for(DayTimeSubUnit elm : values()) {
				if (elm.symbol.equals(sym)) {
					return elm;
				}
			}
			return null;
		}
	}
	
	/**
	 * Number of significant figures that round keeps after each conversion.
	 */
	static int SignificantFigures = 5;

	public static class Unit {
		String name;
		String symbol;
		SubUnit nominalUnit = SubUnit.None;
		double value = Double.NaN;
		String strValue = "";
		
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public double getValue() {
			return value;
		}

		/**
		 * For example, 1500 in None read as Kilo has ratio 1/1000 and gives 1.5.
		 */
		public double getValueAs(SubUnit sub) {
			if (sub == null) {
				return Double.NaN;
			}
			
			double ratio = nominalUnit.magnitude/sub.magnitude;
			double newValue = value*ratio;
			newValue = round(newValue, SignificantFigures);
			return newValue;
		}
		
		
		public void setValue(double value) {
			this.value = value;
			if (Double.isNaN(value)) {
				setStrValue("");
			} else {
				setStrValue(Double.toString(value));
			}
		}
		public String getStrValue() {
			return strValue;
		}
		/**
		 * Text that does not parse is still stored, but the number becomes NaN.
		 */
		public void setStrValue(String strValue) {
			this.strValue = strValue;
			try {
				this.value = Double.parseDouble(strValue);
			} catch(Exception e) {
				this.value = Double.NaN;
			}
		}
		/**
		 * Takes a full symbol such as "mW" and strips the base symbol to find the prefix. It
		 * converts the value first and only then switches unit, so the amount stays the same. An
		 * unknown prefix keeps both the value and the unit.
		 */
		public void setSymbol(String symbol) {
			if (! symbol.endsWith(this.symbol)) {
				assert false;
				return;
			}
			// For example, "kW" against base "W" leaves "k", which maps to Kilo.
			String subStr = symbol.substring(0, symbol.length() - this.symbol.length());
			SubUnit sub = SubUnit.valueBySymbol(subStr);
			if (sub == null) {
				return;
			}
			double newValue = getValueAs(sub);
			// A NaN result is not stored, so the existing value and text are left as they are.
			if (!Double.isNaN(newValue)) {
				setValue(newValue);
			}
			setNominalUnit(sub);
		}
		public void setNominalUnit(SubUnit nominalUnit) {
			this.nominalUnit = nominalUnit;
		}
		
		public ArrayList<String> getSymbols(int lo, int hi) {
			ArrayList<String> results = new ArrayList<String>();
			for(SubUnit sub : SubUnit.getRange(lo, hi)) {
				results.add(sub.symbol + this.symbol);
			}
			return results;
		}
		
		public Unit(String name, String symbol) {
			super();
			this.name = name;
			this.symbol = symbol;
		}

		/**
		 * Joins the prefix symbol and the base symbol, for example "m" plus "W" gives "mW".
		 */
		public String getSymbol() {
			String sym = "";
			if (nominalUnit != null && nominalUnit.symbol != null) {
				sym += nominalUnit.symbol;
			}
			if (symbol != null) {
				sym += symbol;
			}
			return sym;
		}
		
		/**
		 * Tries prefixes from Atto upward and returns the first where the converted value has one
		 * to three integer digits. For example, 0.0025 W gives 2500 as Micro, which has four
		 * digits, then 2.5 as Milli, which has one. If none fits, it falls back to Atto for values
		 * still too small, or Exa for values too large.
		 */
		public SubUnit bestFit() {
			SubUnit result = nominalUnit;
			double v = getValue();
			if (Double.isNaN(v) || v == 0.0) {
				return result;
			}

			for(SubUnit sub : SubUnit.values()) {
				v = getValueAs(sub);
				double d = Math.ceil(Math.log10(v < 0.0 ? -v : v));
				if (d > 0.0 && d <= 3.0) {
					return sub;
				}
			}
			
			SubUnit sub = SubUnit.Atto;
			v = getValueAs(sub);
			double d = Math.ceil(Math.log10(v < 0.0 ? -v : v));
			if (d <= 0.0) {
				return sub;
			}
			
			sub = SubUnit.Exa;
			v = getValueAs(sub);
			d = Math.ceil(Math.log10(v < 0.0 ? -v : v));
			if (d > 3.0) {
				return sub;
			}
			
			return result;
		}
	}
	
	public static class EngineeringUnit extends Unit {
		public EngineeringUnit(String name, String symbol) {
			super(name, symbol);
		}		
	}

	public static class DayTimeUnit extends EngineeringUnit {
		/**
		 * Hides the inherited nominalUnit; the methods of this class read this field, while Unit's
		 * own methods still see None.
		 */
		DayTimeSubUnit nominalUnit = DayTimeSubUnit.Second;
		
		public DayTimeUnit() {
			super("Second", "s");
		}

		public double getValue() {
			return super.getValue();
		}
		/**
		 * With assertions enabled this overload fails, since this class converts by
		 * DayTimeSubUnit.
		 */
		public double getValueAs(SubUnit sub) {
			assert false;
			return super.getValueAs(sub);
		}
		public double getValueAs(DayTimeSubUnit sub) {
			if (sub == null) {
				return Double.NaN;
			}

			// For example, 90 seconds read as Minute has ratio 1/60 and gives 1.5.
			double ratio = nominalUnit.magnitude/sub.magnitude;
			double newValue = value*ratio;
			newValue = round(newValue, SignificantFigures);
			return newValue;
		}

		public void setValue(double value) {
			super.setValue(value);
		}
		public String getStrValue() {
			return super.getStrValue();
		}
		public void setStrValue(String strValue) {
			super.setStrValue(strValue);
		}
		/**
		 * The symbol is the whole unit name such as "min", with no base suffix to strip. An unknown
		 * name keeps both the value and the unit.
		 */
		public void setSymbol(String symbol) {
			DayTimeSubUnit sub = DayTimeSubUnit.valueBySymbol(symbol);
			if (sub == null) {
				return;
			}
			double newValue = getValueAs(sub);
			setValue(newValue);
			setNominalUnit(sub);
		}

		public void setNominalUnit(SubUnit nominalUnit) {
			assert false;
			super.setNominalUnit(nominalUnit);
		}
		public void setNominalUnit(DayTimeSubUnit nominalUnit) {
			this.nominalUnit = nominalUnit;
		}		

		
		public ArrayList<String> getSymbols(int lo, int hi) {
			ArrayList<String> results = new ArrayList<String>();
			for(DayTimeSubUnit sub : DayTimeSubUnit.getRange(lo, hi)) {
				results.add(sub.symbol);
			}
			return results;
		}
		
		public String getSymbol() {
			String sym = "";
			if (nominalUnit != null && nominalUnit.symbol != null) {
				sym += nominalUnit.symbol;
			}
			return sym;
		}
	}

	public static EngineeringUnit createPower() {
		return new EngineeringUnit("Watt", "W");
	}

	public static EngineeringUnit createEnergy() {
		return new EngineeringUnit("Joule", "J");
	}

	public static EngineeringUnit createVoltage() {
		return new EngineeringUnit("Volt", "V");
	}

	public static EngineeringUnit createCurrent() {
		return new EngineeringUnit("Ampere", "A");
	}

	public static EngineeringUnit createTime() {
		return new EngineeringUnit("Second", "s");
	}

	public static EngineeringUnit createEmpty() {
		return new EngineeringUnit("", "");
	}

	public static DayTimeUnit createDayTime() {
		return new DayTimeUnit();
	}
	
	
	/**
	 * Rounds to n significant figures. For example, 1234567 with n 5: d is 7, power is -2,
	 * 12345.67 rounds to 12346, and the result is 1234600. A zero value or n of 0 gives 0; a
	 * negative n uses SignificantFigures.
	 */
	static double round(double value, int n) {
		if (Double.isNaN(value)) {
			return value;
		}
		
		if (value == 0.0|| n == 0) {
			return 0.0;
		}
		
		if (n < 0) {
			n = SignificantFigures;
		}
		
		double v = value;
		double d = Math.ceil(Math.log10(v < 0.0 ? -v : v));
		int power = n - (int) d;
		double magnitude = Math.pow(10.0, power);
		long shifted = Math.round(value*magnitude);
		return shifted/magnitude;
	}
}
