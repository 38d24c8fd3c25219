/*
 * Smooths streams of timestamped multi-channel samples with simple, exponential or weighted moving
 * averages. Each averager keeps per-channel running state sized by numData and a count compared
 * against period. append returns a copied TimedSample with the current averages, or null while the
 * filter is not ready. SimpleMovingAverageDelta feeds one value into a short and a long simple
 * average and reports their difference.
 */
package com.ti.dvt.energytrace.core;

import java.util.LinkedList;

public class FilterUtil {
	public enum ReportMode {
		Trailing,
		Leading,
		Midpoint,
	}
	
	public static class TimedSample {
		long time = -1;
		double[] samples = null;
		public TimedSample(int numSamples) {
			samples = new double[numSamples];
		}

		public TimedSample(long time, double... samples) {
			this.samples = new double[samples.length];
			fill(time, samples);
		}
		
		/**
		 * Copies the values into the existing array, so the input must not be longer than the
		 * array this sample was built with.
		 */
		public void fill(long time, double... samples) {
			assert samples.length == samples.length;
			this.time = time;
			for(int i = 0; i < samples.length; ++i) {
				this.samples[i] = samples[i];
			}			
		}
		
		public void copy(TimedSample src) {			
			assert this.samples.length == src.samples.length;
			this.time = src.time;
			for(int i = 0; i < samples.length; ++i) {
				this.samples[i] = src.samples[i];
			}			
		}
		
		public long getTime() {
			return time;
		}
		public double getSample(int idx) {
			return samples[idx];
		}
	}

	public static class SimpleMovingAverageDelta {
		SimpleMovingAverage smaShort;
		SimpleMovingAverage smaLong;
		
		public SimpleMovingAverageDelta(int shortLen, int longLen) {
			smaShort = new SimpleMovingAverage(1, shortLen);
			smaLong = new SimpleMovingAverage(1, longLen);
		}
		
		/**
		 * Returns null until both averages have filled their windows, then returns short minus
		 * long stamped with the given time.
		 */
		public TimedSample append(long time, double value) {
			TimedSample shortAverage = smaShort.append(new TimedSample(time, value));
			TimedSample longAverage = smaLong.append(new TimedSample(time, value));
			if (shortAverage != null && longAverage != null) {
				double delta = shortAverage.samples[0] - longAverage.samples[0];
				return new TimedSample(time, delta);
			} else {
				return null;
			}
		}			
	}
	
	public static abstract class Average {
		int numData = 0;
		int period = 0;
		double[] average = null;
		long counts = 0L;
	
		/**
		 * numData and period must be set before this is called, so subclass constructors assign
		 * them first and call reset last.
		 */
		public void reset() {
			assert numData > 0 && period > 0;
			counts = 0L;
			average = new double[numData];
			for(int i = 0; i < numData; ++i) {
				average[i] = 0.0;
			}
		}
		
		
		/**
		 * counts keeps growing after the first fill, so once full the filter stays full until
		 * reset.
		 */
		public boolean isFull() {
			if (counts >= period) {
				return true;
			}
			return false;
		}

		public abstract TimedSample append(TimedSample sample);
		public abstract TimedSample getAverage();
	}
	
	public static class SimpleMovingAverage extends Average {
		ReportMode mode = ReportMode.Trailing;
		double[] sum = null;
		LinkedList<TimedSample> storage = new LinkedList<TimedSample>();
		
		public SimpleMovingAverage(int numData, int period) {
			assert numData > 0 && period > 0;
			this.numData = numData > 0 ? numData : 1;
			this.period = period > 0 ? period : 1;
			reset();
		}

		public SimpleMovingAverage(int numData, int period, ReportMode mode) {
			assert numData > 0 && period > 0;
			this.numData = numData > 0 ? numData : 1;
			this.period = period > 0 ? period : 1;
			this.mode = mode != null ? mode : this.mode;
			reset();
		}

		public void reset() {
			super.reset();
			storage.clear();
			sum = new double[numData];
			for(int i = 0; i < numData; ++i) {
				sum[i] = 0.0;
			}
		}
		
		/**
		 * The oldest sample is removed before the new one is added, and its value is subtracted
		 * from the sum only afterwards. For example, with period 3, the values 1, 2 and 3 give
		 * null, null and then 2; a fourth value of 4 drops 1, and the sum goes 10, then 9, for an
		 * average of 3.
		 */
		public TimedSample append(TimedSample sample) {
			assert sample != null && sample.samples.length == numData;

			TimedSample discardedSample = null;
			if (isFull()) {				
				discardedSample = storage.removeFirst();
			}

			storage.add(sample);
			for(int i = 0; i < numData; ++i) {
				double newVal = sample.samples[i];
				sum[i] = sum[i] + newVal;
				average[i] = sum[i]/storage.size();
			}
			++counts;
			
			if (!isFull()) {
				return null;
			}
			
			if (discardedSample != null) {
				for(int i = 0; i < numData; ++i) {
					double oldVal = discardedSample.samples[i];
					sum[i] = sum[i] - oldVal;
					average[i] = sum[i]/storage.size();
				}
			}
			
			return getAverage();
		}
		
		public TimedSample getAverage() {
			long reportTime = -1L;
			// Midpoint uses index size/2, so with a window of 3 it reports the time of the middle
			// sample.
			switch(mode) {
				case Trailing:
					reportTime = storage.getLast().time;
					break;
				case Leading:
					reportTime = storage.getFirst().time;
					break;
				case Midpoint:
					reportTime = storage.get(storage.size()/2).time;
					break;
				default:
					assert false;
					break;
			}

			// The constructor copies average into a new array, so later appends do not change
			// samples already returned.
			return new TimedSample(reportTime, average);
		}
	}

	public static class ExponentialMovingAverage extends Average {
		TimedSample lastSample = null;
		double weight = 1.0;
		
		public ExponentialMovingAverage(int numData, int period) {
			assert numData > 0 && period > 0;
			this.numData = numData > 0 ? numData : 1;
			this.period = period > 0 ? period : 1;
			// The usual EMA smoothing factor; for example, period 9 gives weight 0.2.
			this.weight = 2.0/(1 + period);			
			reset();
		}

		public void reset() {
			super.reset();
			lastSample = null;
		}
		
		public TimedSample append(TimedSample sample) {
			assert sample != null && sample.samples.length == numData;

			lastSample = sample;			
			for(int i = 0; i < numData; ++i) {
				double newVal = sample.samples[i];
				double lastAverage = average[i];
				// Averages start at 0, so early outputs lean toward zero; for example, a first
				// value of 10 with weight 0.2 gives 2. Unlike the simple average, a result is
				// returned on every call.
				average[i] = weight*(newVal - lastAverage) + lastAverage;
			}
			++counts;
			
			return getAverage();
		}

		public TimedSample getAverage() {
			if (lastSample == null) {
				return null;
			}
			return new TimedSample(lastSample.time, average);
		}
	}

	public static class WeightedMovingAverage extends Average {
		TimedSample lastSample = null;
		double weight = 0.0;
		
		public WeightedMovingAverage(int numData, double weight) {
			assert numData > 0 && weight >= 0 && weight < 1.0;
			this.numData = numData > 0 ? numData : 1;
			this.period = 2;
			// weight is the share kept from the previous average; a weight out of range becomes 0,
			// which makes each output equal to the newest sample.
			this.weight = (weight < 0.0 || weight >= 1.0) ? 0.0 : weight;
			reset();
		}

		public void reset() {
			super.reset();
			lastSample = null;
		}
		
		public TimedSample append(TimedSample sample) {
			assert sample != null && sample.samples.length == numData;

			lastSample = sample;			
			for(int i = 0; i < numData; ++i) {
				double newVal = sample.samples[i];
				double lastAverage = average[i];
				// For example, with weight 0.25, a previous average of 4 and a new value of 8, the
				// result is 1 + 6 = 7.
				average[i] = weight*lastAverage + (1.0 - weight)*newVal;
			}
			++counts;
			
			return getAverage();
		}

		public TimedSample getAverage() {
			if (lastSample == null) {
				return null;
			}
			return new TimedSample(lastSample.time, average);
		}
		
	}
}
