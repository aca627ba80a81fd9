package com.valnozo.ulysse;

/**
 * Least-squares line fit over the last COUNT samples of a value that wraps at range, such as an
 * angle. The output is extrapolated ahead by PREDICTION_TIME.
 */
public class SensorFilterLms {
	
	private static final int SENSORS_RATE_MS = 20;
	private static final int COUNT = 12;
	private static final float PREDICTION_RATIO = 1.0f/3.0f;
	/**
	 * 12 * 20 ms = 0.24 s of samples, a third of which gives 0.08 s.
	 */
	private static final float PREDICTION_TIME = (COUNT*SENSORS_RATE_MS/1000.0f)*PREDICTION_RATIO;

	
	/**
	 * Each sample is written at mIndex and mIndex-COUNT, so the last COUNT samples are always
	 * contiguous ending at mIndex, without modulo arithmetic.
	 */
	private float[] mV = new float[2*COUNT];
	private float[] mT = new float[2*COUNT];
	
	public float lastVal = 0f;
	
	private int mIndex;
	private float range;
	private int iRange;
	private int iRangeHalf;
	
	public SensorFilterLms (float _range) {
		range = _range;
		iRange = (int) range;
		iRangeHalf = (int) (range/2);
		
		// start filling from the middle, so we will have 0...11 old values and 12...23 to write
		mIndex = COUNT;
	}
	public float filter(long time, float in) {
		// time is in nanoseconds and is converted to seconds.
		float t = time * (1.0f/1000000000.0f);
		float v = in;
		// move the value across the range wrap so that it stays close to the last value
		float lastv = mV[mIndex];
		// With range 360, last 350 and input 5, v becomes 365.
		if (v - lastv > iRangeHalf) 
			v = v - iRange;
		else if (lastv - v > iRangeHalf)
			v = v + iRange;
		
		mIndex ++;
		if (mIndex >= 2*COUNT)
			mIndex = COUNT;
		mV[mIndex] = v;
		mT[mIndex] = t;
		mV[mIndex-COUNT] = v;
		mT[mIndex-COUNT] = t;
	    float A=0, B=0, C=0, D=0, E=0;
	    for (int i = 0; i < COUNT-1; i++) {
	    	final int j = mIndex - 1 - i;
	        final float Z = mV[j];
	        final float T = 0.5f*(mT[j] + mT[j+1]) - t;
	        float dT = mT[j] - mT[j+1];
	        dT *= dT;
	        A += Z*dT;
	        B += T*dT*T;
	        C += T*dT;
	        D += T*dT*Z;
	        E += dT;
	    }
	    // If all timestamps in the window are equal, both denominators are zero and the result is
	    // NaN.
	    final float b = (A*B + C*D)/(E*B + C*C);
	    final float a = (E*b - A)/C;
	    float f = b + PREDICTION_TIME*a;
		
	    // filter scale to 0..1 range
	    f = f*(1/range);
	    
		// taking positive part of fractional part
		float absV = f >= 0.0f ? f : -f;
		// Wraps f into [0, 1). For example, 1.2 becomes 0.2 and -0.7 becomes 0.3.
		if (absV >= 0.5f)
			f = f - (float)Math.ceil(0.5f + f) + 1.0f;
		if (f < 0.0f)
			f = f + 1.0f;
		
		// rescale filtered output back into its range
	    f = f*range;
	    lastVal = f;
		return f;
	}
}
