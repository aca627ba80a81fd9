/*
 * Custom view that draws its text, "0°", centred in a filled rounded box with a drop shadow, with
 * colours taken from resources. Setters for text size, padding and typeface only mark the font as
 * changed. The next onDraw then rebuilds the typeface and measures the sample "888°" plus padding
 * to fix the box size. getDisplayRect turns that measured size into a box centred on any given
 * rectangle, and getShadowedDisplayRect widens it to cover the shadow, so callers can use the same
 * geometry as onDraw.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

public class TrashCanView extends View {

	Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint textPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    private int textSize = 24;
    private float cornerSize = 12;
    private int padding = 5;
    private String mTypefaceName = "sans";
    private int mTypefaceStyle = Typeface.ITALIC | Typeface.BOLD;
    /**
     * Starts true so the first onDraw always creates the typeface and measures the box.
     */
    private boolean bTypefaceChanged = true;
    private Typeface mFace;
    private int shadowX = 2;
    private int shadowY = 3;
    private int shadowBlur = 5;

    
    private String mText = "0°";
    // text bounds
    private Rect rcText = new Rect();
    // drawing bounds
    Rect rcDraw = new Rect();
    
    /**
     * Box size from the last measurement; both are zero until the first onDraw, so calling
     * getDisplayRect earlier yields a zero-width box.
     */
    int textWidth, textHeight;
    
    int frameColor, textColor;
    
	public TrashCanView(Context context) {
		super(context);
		Resources r = context.getResources();
		frameColor = r.getColor(R.color.bearing_frame);
		textColor = r.getColor(R.color.bearing_text);
			
        textPaint.setSubpixelText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        framePaint.setStyle(Paint.Style.FILL);
        framePaint.setColor(frameColor);
        framePaint.setShadowLayer(shadowBlur, shadowX, shadowY, r.getColor(R.color.waypoint_text_shadow));
	}
	
    // text size
    public void setTextSize (int value) {
    	textSize = value;
    	bTypefaceChanged = true;
    }
    public int getTextSize () {
    	return textSize;
    }
    
    // corner size
    public void setCornerSize (int value) {
    	// Sets no remeasure flag, because corner size is not part of the measured text box; it is
    	// read directly on each draw.
    	cornerSize = value;
    }
    public int getCornerSize () {
    	return (int)cornerSize;
    }   
    
    // padding size
    public void setPaddingSize (int value) {
    	padding = value;
    	bTypefaceChanged = true;
    }
    public int getPaddingSize () {
    	return padding;
    }      

    // typeface name
    public void setTypefaceName (String value) {
    	mTypefaceName = value;
    	bTypefaceChanged = true;
    }
    public String getTypefaceName () {
    	return mTypefaceName;
    }    
    // Typeface style
    public void setTypefaceStyle (int value) {
    	mTypefaceStyle = value;
    	bTypefaceChanged = true;
    }
    public int getTypefaceStyle () {
    	return mTypefaceStyle;
    }    
	
    @Override 
    protected void onDraw(Canvas canvas) {
    	
    	rcDraw.left = 0; rcDraw.top = 0; rcDraw.right = canvas.getWidth()-1; rcDraw.bottom = canvas.getHeight()-1;
    	
    	if (bTypefaceChanged) {
			mFace = Typeface.create(mTypefaceName, mTypefaceStyle);
	        textPaint.setTypeface(mFace);
	        textPaint.setTextSize(textSize);
	        bTypefaceChanged = false;
	        
	        // measure the widest expected text plus padding
			Rect rcText = new Rect();
	        // Measuring a fixed wide sample instead of mText keeps the box the same size whatever
	        // value is shown.
	        String text = "888°";
			textPaint.getTextBounds(text, 0, text.length(), rcText);
	        rcText.right += 2*padding;
	        rcText.bottom += 2*padding;
	        textHeight = rcText.height();
	        textWidth = rcText.width();
	    }

    	// text color
        textPaint.setColor(textColor);

        // text rectangle
    	RectF rcfText = getDisplayRect(rcDraw);

        // draw background
        canvas.drawRoundRect(rcfText, cornerSize, cornerSize, framePaint);

        // draw text
        rcfText.top += cornerSize;
        // Text is centred horizontally, and its baseline sits padding pixels above the box bottom.
        canvas.drawText(mText, rcfText.left + rcfText.width()/2, rcfText.bottom-padding, textPaint);
    }

    /**
     * Centres the box horizontally on rcSource using integer halves: a 200-wide source at left 0
     * with textWidth 60 gives left 70 and right 130. Top sits cornerSize above the source top, so
     * the upper rounded corners fall outside it. Bottom is top + textHeight + cornerSize +
     * padding/2, which with padding 5 adds 2.
     */
    public RectF getDisplayRect (Rect rcSource) {
    	RectF rcfText = new RectF();
        rcfText.left = rcSource.left + rcSource.width()/2 - textWidth/2;
        rcfText.top = rcSource.top - cornerSize;
        rcfText.right = rcfText.left + textWidth;
        rcfText.bottom = rcfText.top + textHeight + cornerSize + padding/2;
        
        return rcfText;
    }
    
    /**
     * Grows the box on every side by twice the blur plus the larger shadow offset; with the
     * defaults that is 2 × (5 + 3) = 16 pixels.
     */
    public RectF getShadowedDisplayRect (Rect rcSource) {
    	RectF rcRes = getDisplayRect(rcSource);
    	rcRes.inset(-2*(shadowBlur + Math.max(shadowX, shadowY)), -2*(shadowBlur + Math.max(shadowX, shadowY)));
    	return rcRes;
    }
}
