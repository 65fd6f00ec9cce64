/*
 * Extends CodeTimer to gather statistics over repeated timings. Each Stop feeds its elapsed value
 * into add, which keeps the count, sum, quickest and slowest values read by the formatted getters.
 */
package com.solrerix.android.core;

import com.solrerix.core.HelperMethods;

public class RepeatedTaskCodeTimer extends CodeTimer
{
	public long Quickest;
	public long Slowest;
	public long Sum;
	public int Count;

	@Override
	public long Stop()
	{
		long retVal = super.Stop();
		add(retVal);
		return retVal;
	}

	public float getAverage()
	{
		// Float division: a Sum of 250 over a Count of 4 gives 62.5; with no values added, 0/0
		// gives NaN.
		return (float)Sum / Count;
	}

	public String getFormattedAverage()
	{
		return HelperMethods.formatMilliseconds((int)getAverage());
	}

	public String getFormattedSum()
	{
		return HelperMethods.formatMilliseconds((int)Sum);
	}

	public String getFormattedQuickest()
	{
		return HelperMethods.formatMilliseconds((int)Quickest);
	}

	public String getFormattedSlowest()
	{
		return HelperMethods.formatMilliseconds((int)Slowest);
	}

	public void add(long value)
	{
		Sum += value;
		Count++;

		// The first value always sets the quickest time
		if(Count == 1 || value < Quickest)
			Quickest = value;

		if(value > Slowest)
			Slowest = value;
	}
}
