package com.ti.dvt.energytrace.core;

/**
 * A named measurement of a {@link Node}, e.g. cycles or energy.
 * <p>
 * A {@link Mode#Delta} measurement adds up its samples; its value is the total of its node's whole
 * subtree (see {@link Node}). A {@link Mode#Snapshot} measurement keeps the latest sample as its
 * value. Both keep the sum ({@link #getAccTotal()}), number ({@link #getCount()}) and range
 * ({@link #getWatermarks()}) of the samples submitted to this measurement itself.
 * <p>
 * The compare values hold the same figures of the reference model after {@link StatModel#compareTo};
 * they are NaN (count 0, empty range) when there is no reference.
 * <p>
 * A JavaBean, so a model can be stored with XMLEncoder.
 */
public class Measurement
{
	public enum Mode
	{
		Delta, Snapshot
	}

	/**
	 * Lowest and highest sample. Empty (no sample) is lo = Double.MAX_VALUE, hi = Double.MIN_VALUE.
	 */
	public static class Range
	{
		double lo = Double.MAX_VALUE;
		double hi = Double.MIN_VALUE;

		public Range()
		{
		}

		public double getLo()
		{
			return lo;
		}

		public void setLo(double lo)
		{
			this.lo = lo;
		}

		public double getHi()
		{
			return hi;
		}

		public void setHi(double hi)
		{
			this.hi = hi;
		}

		void newSample(double v)
		{
			if (lo == Double.MAX_VALUE && hi == Double.MIN_VALUE)
			{
				lo = v;
				hi = v;
				return;
			}
			if (v < lo)
				lo = v;
			if (v > hi)
				hi = v;
		}

		Range copy()
		{
			Range r = new Range();
			r.lo = lo;
			r.hi = hi;
			return r;
		}
	}

	String name;
	Mode mode = Mode.Delta;
	double value = 0;
	double accTotal = 0;
	long count = 0;
	Range watermarks = new Range();
	double compareValue = Double.NaN;
	double compareAccTotal = Double.NaN;
	long compareCount = 0;
	Range compareWatermarks = new Range();

	/** Node this measurement belongs to; Delta samples are passed on to its ancestors. */
	transient Node owner;

	/** For XML binding only. */
	public Measurement()
	{
	}

	public Measurement(String name, Mode mode)
	{
		this.name = name;
		this.mode = mode;
	}

	/**
	 * Adds a sample: a Delta measurement accumulates it (and hands it to the owner node's
	 * ancestors), a Snapshot measurement takes it as its value.
	 */
	public void submit(double sample)
	{
		accTotal += sample;
		count++;
		watermarks.newSample(sample);
		if (mode == Mode.Snapshot)
		{
			value = sample;
			return;
		}
		value += sample;
		if (owner != null)
			owner.submitted(this, sample);
	}

	/**
	 * Restarts this measurement with the given value (NaN for "no value"): no samples, empty range.
	 * The compare values and other nodes are not touched.
	 */
	public void reset(double value)
	{
		this.value = value;
		accTotal = 0;
		count = 0;
		watermarks = new Range();
	}

	/** Clears the compare values. */
	void resetCompare()
	{
		compareValue = Double.NaN;
		compareAccTotal = Double.NaN;
		compareCount = 0;
		compareWatermarks = new Range();
	}

	/** Takes the figures of <code>ref</code> as compare values. */
	void setCompare(Measurement ref)
	{
		compareValue = ref.value;
		compareAccTotal = ref.accTotal;
		compareCount = ref.count;
		compareWatermarks = ref.watermarks.copy();
	}

	/** A full copy, not attached to any node. */
	Measurement copy()
	{
		Measurement m = new Measurement(name, mode);
		m.value = value;
		m.accTotal = accTotal;
		m.count = count;
		m.watermarks = watermarks.copy();
		m.compareValue = compareValue;
		m.compareAccTotal = compareAccTotal;
		m.compareCount = compareCount;
		m.compareWatermarks = compareWatermarks.copy();
		return m;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Mode getMode()
	{
		return mode;
	}

	public void setMode(Mode mode)
	{
		this.mode = mode;
	}

	public double getValue()
	{
		return value;
	}

	public void setValue(double value)
	{
		this.value = value;
	}

	public double getAccTotal()
	{
		return accTotal;
	}

	public void setAccTotal(double accTotal)
	{
		this.accTotal = accTotal;
	}

	public long getCount()
	{
		return count;
	}

	public void setCount(long count)
	{
		this.count = count;
	}

	public Range getWatermarks()
	{
		return watermarks;
	}

	public void setWatermarks(Range watermarks)
	{
		this.watermarks = watermarks;
	}

	public double getCompareValue()
	{
		return compareValue;
	}

	public void setCompareValue(double compareValue)
	{
		this.compareValue = compareValue;
	}

	public double getCompareAccTotal()
	{
		return compareAccTotal;
	}

	public void setCompareAccTotal(double compareAccTotal)
	{
		this.compareAccTotal = compareAccTotal;
	}

	public long getCompareCount()
	{
		return compareCount;
	}

	public void setCompareCount(long compareCount)
	{
		this.compareCount = compareCount;
	}

	public Range getCompareWatermarks()
	{
		return compareWatermarks;
	}

	public void setCompareWatermarks(Range compareWatermarks)
	{
		this.compareWatermarks = compareWatermarks;
	}
}
