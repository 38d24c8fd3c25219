package com.ti.dvt.energytrace.core;

import static org.junit.Assert.assertEquals;

import com.ti.dvt.energytrace.core.EngineeringUnitUtil.DayTimeSubUnit;
import com.ti.dvt.energytrace.core.EngineeringUnitUtil.DayTimeUnit;
import com.ti.dvt.energytrace.core.EngineeringUnitUtil.EngineeringUnit;
import com.ti.dvt.energytrace.core.EngineeringUnitUtil.SubUnit;

import org.junit.Test;

public class EngineeringUnitUtilTest {

	/**
	 * Job 7: a trigger value typed in the unit picked for it is converted to the analyzer's unit
	 * (uJ, mV, ms); changing the unit of a typed value keeps the amount.
	 */
	@Test
	public void triggerValuesConvertToTheAnalyzerUnits() {
		EngineeringUnit energy = EngineeringUnitUtil.createEnergy();
		energy.setStrValue("2.5");
		energy.setSymbol("mJ");
		assertEquals("mJ", energy.getSymbol());
		assertEquals(2500, energy.getValue(), 1e-9);
		assertEquals(2.5e6, energy.getValueAs(SubUnit.Micro), 1e-6);

		EngineeringUnit voltage = EngineeringUnitUtil.createVoltage();
		voltage.setNominalUnit(SubUnit.Milli);
		voltage.setSymbol("V");
		voltage.setStrValue("1.5");
		assertEquals(1500, voltage.getValueAs(SubUnit.Milli), 1e-9);

		DayTimeUnit time = EngineeringUnitUtil.createDayTime();
		time.setSymbol("min");
		time.setStrValue("2");
		assertEquals(120000, time.getValueAs(DayTimeSubUnit.Milli), 1e-9);
		time.setSymbol("hour");
		assertEquals(2 / 60.0, time.getValue(), 1e-5);

		// a symbol that is not offered keeps the value and its unit
		energy.setSymbol("uJ");
		assertEquals(2.5e6, energy.getValueAs(SubUnit.Micro), 1e-6);
		time.setSymbol("ms");
		assertEquals("hour", time.getSymbol());
		assertEquals(2 / 60.0, time.getValue(), 1e-5);
	}
}
