package com.valnozo.ulysse;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * Keeps 360 one-degree bins. Each sample adds weight along the short path from the previous angle,
 * and every bin decays on each call.
 */
public class Histogram {

	int         histRange = 9;
	int         histMid = 0;
	int         nOutOfRange = 0;
	int         histWidth = 360;

    long mHistogram[];
    int    lastVal;

	public Histogram() {
		mHistogram = new long[histWidth];
	    lastVal = 0;
        for (int i = 0; i < histWidth; i++)  mHistogram[i] = 0;
	}
	
	   int dampValue = 10;
	    boolean isHistOffset = false;

	    void balanceHistogram () {
	        // find maximal histogram column
	        long nMax = 0;
	        for (int i = 0; i < histRange; i++) {
	            if (mHistogram[i] > nMax) {
	                nMax = mHistogram[i];
	            }
	        }
	    }
	    
	    /**
	     * Draws one pixel column per bin, upward from org.y. The extra 1 keeps an empty bin
	     * visible as a single pixel.
	     */
	    void draw(Canvas canvas, Point org, Paint paint) {
	    	int x = org.x;
	        for (int i = 0; i < histWidth; i++) {
	        	canvas.drawLine(x, org.y, x, org.y - mHistogram[i] - 1, paint);
	        	x++;
	        }
	    }
	    
	    float histogram(float value) {
	    	return histogram(value, 1.0f);
	    }
	    
	    float histogram(float value, float weight) {
	        int val = Math.round(value);

	        // A single addition maps -1 to 359. Inputs below -360 stay negative.
	        if (val < 0)
	            val += 360;

	        // damp all values
	        for (int i = 0; i < histWidth; i++) {
	            // With dampValue 10, columns above 30 lose 3 per call, columns above 20 lose 2,
	            // and any other non-zero column loses 1.
	            if (mHistogram[i] > dampValue*3) mHistogram[i] -= 3;
	            else if (mHistogram[i] > dampValue*2) mHistogram[i] -= 2;
	            else if (mHistogram[i] != 0) mHistogram[i] -= 1;
	        }

	        // Rounding 359.6 gives 360, which wraps to bin 0.
	        if (val >= histWidth) val -= histWidth;

	        // fill between previous postion and current one
	        int indx = Math.min(lastVal, val);
	        int nSteps = Math.abs(val - lastVal);

	        // Crosses 0 when that is shorter. With lastVal 350 and val 10, indx becomes 350 and
	        // nSteps 19, filling bins 351..359 and 0..10.
	        if (nSteps > 180) {
	            indx = Math.max(lastVal, val);
	            nSteps = 360 - 1 - indx + Math.min(lastVal, val);
	        }
	        
	        // indx is incremented before use, so nSteps+1 bins are filled starting after the lower
	        // end. With lastVal 5 and val 8, bins 6 through 9 are filled.
	        for (; nSteps >= 0; nSteps--) {
	            if (++indx > 359)
	                indx -= 360;
	            // Taller columns grow by a smaller share, and the float sum is truncated into the
	            // long. With weight 1 the growth is +10, +5 or +3.
	            if (mHistogram[indx] > dampValue * 3) {
	                mHistogram[indx] += dampValue * weight / (float)3;
	            } else if (mHistogram[indx] > dampValue * 2) {
	                mHistogram[indx] += dampValue * weight / (float)2;
	            } else {
	                mHistogram[indx] += dampValue * weight;
	            }
	        }

	        lastVal = val;

	        float meanAngle = 0, binWeight = 0;
	        int firstIndx = histWidth;
	        int lastIndx = 0;
	        long maxH = 0;

	        int i = 0;

	        // find the limits of histogram with data
	        // lowest and highest indexes of non-zero points
	        for (i = 0; i < histWidth; i++) {
	            // firstIndx ends as the lowest non-zero bin and lastIndx as the highest. If every
	            // bin is zero, they stay at 360 and 0, and the next loop runs zero times.
	            if (mHistogram[i] != 0) {
	                if (i < firstIndx) firstIndx = i;
	                if (i > lastIndx) lastIndx = i;
	                if (mHistogram[i] > maxH) maxH = mHistogram[i];
	            }
	        }

	        float weightSum = 0;
	        
	        // calculate the average angle from non-zero points of histogram; when the data lies on
	        // both sides of north, bins below 180 count as a turn further (10 as 370), so that 350
	        // and 10 average to 0, not 180.
	        for (i = firstIndx; i <= lastIndx; i++) {
	            binWeight = (float) mHistogram[i] / maxH;
	            meanAngle +=  (float) (lastIndx - firstIndx > 180 && i < 180 ? i + histWidth : i) * binWeight;
	            weightSum += binWeight;
	        }
	        	        
	        // With no weight the result is 0.
	        if (weightSum == 0) weightSum = 1;
	        meanAngle /= weightSum;
	        if (meanAngle >= histWidth) meanAngle -= histWidth;

	        return meanAngle;
	    }
	    
}
