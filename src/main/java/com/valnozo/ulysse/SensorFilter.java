package com.valnozo.ulysse;

/**
 * Moving average over the last depth inputs, kept in a ring buffer.
 */
public class SensorFilter {

	float[] Accum;				// Accumulator: a collection of last 'depth' values   
	int depth = 3;				// Amount of values to average (filter depth)
	float LastSum = 0.0f;		// sum of last values    
	float LastAvg = 0.0f;		// last averaged value
	float LastVal = 0.0f; 		// last input val
	
	// Current position in accumulator
	int nLastPos = 0;
	
	// indicator, that filter is ready to work
	boolean bReady = false;


	/**
	 * depth must be at least 1. With an empty buffer, the first store throws.
	 */
	public SensorFilter(int _depth) {
		depth = _depth;
		Accum = new float[depth];
	}

	public SensorFilter() {
		this(3);
	}
	
	public void reset () {
		LastSum = LastAvg = 0f;
		nLastPos = 0;
		bReady = false;
		for (int i = 0; i < Accum.length; ++i)
			Accum[i] = 0;
	}
	
	/**
	 * Feeds values from LastVal toward d in steps of step. step must be positive, or the upward
	 * loop never ends. Example: LastVal 0, d 10, step 3 feeds 3, 6, 9, 12.
	 */
	float averageInSteps (float d, float step) {
		if (d < LastVal)
			step = -step;
		float val = LastVal + step;
		float avg = average(val);
		if (step < 0) {
			while (val > d) {
				val += step;
				avg = average(val);
			}
		}
		else {
			while (val < d) {
				val += step;
				avg = average(val);
			}
		}
		
		LastVal = d;
		return avg;
	}
   
	float average(float d) {
		float avg = 0;

		// subtract oldest element from the last sum
		if (bReady)
			LastSum -= Accum[nLastPos];

		// store current value
		Accum[nLastPos] = d;
		
		if (bReady)
			LastSum += d;
		
		nLastPos++;
		if (nLastPos > Accum.length-1)
			nLastPos = 0;
		
		// Until bReady, the sum is rebuilt from the whole buffer, so zero slots after reset pull
		// the average down.
		if (!bReady) {
			for (float h : Accum)
				avg += h;
			LastSum = avg;
			avg /= Accum.length;
		}
		else {
			avg = LastSum / Accum.length;
		}
		LastAvg = avg;

		return avg;
	}

}
