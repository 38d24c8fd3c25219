package com.ti.dvt.energytrace.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ti.dvt.energytrace.core.FilterUtil.SimpleMovingAverage;
import com.ti.dvt.energytrace.core.FilterUtil.TimedSample;

import org.junit.Test;

public class FilterUtilTest {

	/**
	 * Job 11: the filter's simple moving average (power and energy channels) gives nothing until
	 * its window is full, then the mean of the latest samples at the newest sample's time.
	 */
	@Test
	public void simpleMovingAverageSlidesOverItsWindow() {
		SimpleMovingAverage sma = new SimpleMovingAverage(2, 3);
		assertNull(sma.append(new TimedSample(10, 1, 10)));
		assertNull(sma.append(new TimedSample(20, 2, 20)));
		TimedSample avg = sma.append(new TimedSample(30, 3, 30));
		assertEquals(30, avg.getTime());
		assertEquals(2, avg.getSample(0), 1e-12);
		assertEquals(20, avg.getSample(1), 1e-12);
		avg = sma.append(new TimedSample(40, 10, 0));
		assertEquals(40, avg.getTime());
		assertEquals(5, avg.getSample(0), 1e-12);
		assertEquals(50 / 3.0, avg.getSample(1), 1e-12);
		sma.reset();
		assertNull(sma.append(new TimedSample(50, 1, 1)));
	}
}
