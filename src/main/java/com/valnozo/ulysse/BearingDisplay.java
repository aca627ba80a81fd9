/*
 * Draws a rounded, shadowed box holding the current heading and a smaller unit label, in degrees,
 * mils or thousandths as chosen in shared preferences. updatePreferences reads the unit setting,
 * and setBearing turns an angle into text using whatever unit is current at that moment. Typeface,
 * size, padding and unit changes set a dirty flag. The next draw then rebuilds the paints and
 * measures a sample string, which fixes the frame size. getDisplayRect relies on that measurement,
 * so before the first draw the frame has zero text width and height.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

public class BearingDisplay {
	Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint unitPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Whole degrees, floored by setBearing.
	 */
	private int bearing;
	
	private int textSize    = 24;
	private int unitSize    = 12;
	private float cornerSize = 12;
	private int padding     = 5;
	
	private String mTypefaceName = "sans";
	private int mTypefaceStyle = Typeface.BOLD_ITALIC;

	/**
	 * Starts true so the first draw builds the paints and measures the frame.
	 */
	private boolean bTypefaceChanged = true;
	
	private int shadowX = 2;
	private int shadowY = 3;
	private int shadowBlur = 5;
    
    private Typeface mFace;

	private String mText = "0°";
	private String mUnit = "";
	
    int frameColor;
    int textColor;

    int textHeight;
    int textWidth;
    
    private Rect rcText = new Rect();
        
    protected String strMils = "mil";
	protected String strThousands = "rml";

    private Rect updateRect = new Rect();
    private Rect rcWork1 = new Rect();
    private Rect rcWork2 = new Rect();

    private boolean dayMode = true;
	private int  visStyle = Preferences.VIS_STYLE_NORMAL;
	private int  nightColor = Preferences.VIS_STYLE_NIGHT_ORANGE;

	private boolean useMeter = true;
	private int headingUnits = Preferences.VIS_HEADING_DEGREE;

    private Context mContext = null;
    


	public BearingDisplay(Context context){
        mContext = context;
        
        Resources r = context.getResources();
        textSize = r.getDimensionPixelSize(R.dimen.map_bearing_text_size);
        // The unit label uses half the heading text size.
        unitSize = r.getDimensionPixelSize(R.dimen.map_bearing_text_size) / 2;
        cornerSize = r.getDimensionPixelSize(R.dimen.map_bearing_corner_size);
        padding = r.getDimensionPixelSize(R.dimen.map_bearing_padding);
        
        frameColor = r.getColor(R.color.bearing_frame);
        textColor = r.getColor(R.color.bearing_text);

        // The leading space separates the number from the unit word.
        strMils = " " + r.getString(R.string.head_unit_mil);
        strThousands = " " + r.getString(R.string.head_unit_thousands);
        
        textPaint.setSubpixelText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setSubpixelText(true);
        unitPaint.setTextAlign(Paint.Align.LEFT);
        
        framePaint.setStyle(Paint.Style.FILL);
        framePaint.setColor(frameColor);
		// getShadowedDisplayRect widens the frame by these blur and offset values so the shadow is
		// not clipped.
		framePaint.setShadowLayer(shadowBlur, shadowX, shadowY, r.getColor(R.color.waypoint_text_shadow));
	}
	
	public void setTextSize(int value){
        textSize = value;
        bTypefaceChanged = true;
	}
	
	public int getTextSize(){
        return textSize;
	}
	
	public void setCornerSize(int value){
		cornerSize = value;
	}
	
	public int getCornerSize(){
        return (int) cornerSize;
	}
	
	public void setPaddingSize(int value){
        padding = value;
        bTypefaceChanged = true;
	}
	
	public int getPaddingSize(){
        return padding;
	}
	
	public void setTypefaceName(String value){
        mTypefaceName = value;
        bTypefaceChanged = true;
	}
	
	public String getTypefaceName(){
        return mTypefaceName;
	}
	
	public void setTypefaceStyle(int value){
        mTypefaceStyle = value;
        bTypefaceChanged = true;
	}
	
	public int getTypefaceStyle(){
        return mTypefaceStyle;
	}

	
	public void setBearing(float _bearing){
		// Flooring gives 359.7 -> 359 and -0.5 -> -1.
		bearing = (int) Math.floor(_bearing);
		// The text uses the unit current at this call; after a unit change it stays in the old
		// unit until setBearing runs again.
		mText = getHeadingString(bearing);
	}
	public float getBearing(){ return bearing; };

	
    public void draw(Canvas canvas, Rect r) {
    	if(bTypefaceChanged) {
    		mFace = Typeface.create(mTypefaceName, mTypefaceStyle);
    		textPaint.setTypeface(mFace);
    		textPaint.setTextSize(textSize);
    		unitPaint.setTypeface(mFace);
    		unitPaint.setTextSize(unitSize);
    		
    		bTypefaceChanged = false;

    		Rect rcText = new Rect();
    		
    		// The widest expected reading is measured so the frame keeps one width as digits
    		// change; 6400 mils still fits in four digits.
    		String text = (headingUnits == Preferences.VIS_HEADING_DEGREE) ? "888°" : "8888 mil";
    		textPaint.getTextBounds(text, 0, text.length(), rcText);
    		// This grows the right and bottom edges so that width and height each include padding
    		// on both sides.
    		rcText.right += 2*padding;
			rcText.bottom += 2*padding;

			textHeight = rcText.height();
			textWidth = rcText.width();
    	}

    	textPaint.setColor(textColor);
    
		// draw the frame
		RectF rcfText = getDisplayRect(r);

        canvas.drawRoundRect(rcfText, cornerSize, cornerSize, framePaint);

		updateRect.set((int) rcfText.left, (int) rcfText.top, (int) rcfText.right, (int) rcfText.bottom);

		rcfText.top += cornerSize;


		// draw the text
		if(headingUnits == Preferences.VIS_HEADING_DEGREE)
			unitPaint.setTextSize((float) (unitSize*1.5));

		float x, y;
		// textPaint is centre-aligned, so x is the middle of the number; in mil modes it moves
		// left by half the text size to leave room for the longer unit label.
		x = rcfText.left+rcfText.width()/2 - ((headingUnits == Preferences.VIS_HEADING_DEGREE) ? 0 : textSize/2);
		// The baseline sits padding pixels above the frame bottom.
		y = rcfText.bottom - padding;

		canvas.drawText(mText, x, y, textPaint);

		textPaint.getTextBounds(mText, 0, mText.length(), rcWork2);
		unitPaint.getTextBounds(mUnit, 0, mUnit.length(), rcWork1);

		int yOff = 0;

		float currUnitSize = unitPaint.getTextSize();
		// Lifts the degree sign like a superscript: with text size 24 and unit size 12 (18 after
		// scaling), yOff is -6.
		if(headingUnits == Preferences.VIS_HEADING_DEGREE)
			yOff -= (int)(textPaint.getTextSize()-currUnitSize);

		// The unit starts past the right edge of the centred number, plus a gap of one sixth of
		// its size.
		canvas.drawText(mUnit, x+rcWork2.width()/2+currUnitSize/6, y+yOff, unitPaint);

		// Restores the base unit size because the degree branch enlarged it.
		unitPaint.setTextSize(unitSize);
    }

	public Rect getUpdateRect(){
		return updateRect;
	}

    /**
     * Centres the frame horizontally on rcSource and starts it cornerSize above rcSource.top; with
     * a source from 0 to 200 wide and textWidth 80, it runs from 60 to 140.
     */
    public RectF getDisplayRect(Rect rcSource){
    	RectF rcfText = new RectF();
		rcfText.left = rcSource.left+rcSource.width()/2 - textWidth/2;
		rcfText.top = rcSource.top - cornerSize;
		rcfText.right = rcfText.left + textWidth;
		rcfText.bottom = rcfText.top + textHeight + cornerSize + padding/2;
		
		return rcfText;
    }

    public RectF getShadowedDisplayRect(Rect rcSource){
		RectF rcRes = getDisplayRect(rcSource);

		// Each side grows by twice (blur + larger offset); with 5, 2 and 3 that is 16 px.
		rcRes.inset(-(shadowBlur+Math.max(shadowX, shadowY))*2,
				-(shadowBlur+Math.max(shadowX, shadowY))*2);

		return rcRes;
    }

	public void updatePreferences() {
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (mySharedPreferences != null) {
			dayMode = mySharedPreferences.getBoolean("PREF_DAY_MODE",true);
			// List preferences are stored as strings and parsed here; a non-numeric value throws
			// NumberFormatException.
			visStyle = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_STYLE", "0"));
			nightColor = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_NIGHT_COLOR", "0"));
			useMeter = mySharedPreferences.getBoolean("PREF_USE_METERS",true);
			int oldHeadingUnits = headingUnits;
			headingUnits = Integer.parseInt(mySharedPreferences.getString("PREF_HEADING_UNITS", "0"));

			// A unit change switches the sample string, so the frame must be measured again.
			if(headingUnits != oldHeadingUnits)
				bTypefaceChanged = true;

			mUnit = getHeadingUnits();
		}
	}

	private String getHeadingString(float angle){
		String s;
		switch (headingUnits) {
			case Preferences.VIS_HEADING_MILS:
				// 6400 mils per turn: 360 * 17.7777778 gives 6400, and 90 gives 1600, truncated by
				// the int cast.
				s = String.valueOf((int) (angle*17.7777778));
				break;
			case Preferences.VIS_HEADING_THOUSANDS:
				// 6000 units per turn: 90 gives 1500.
				s = String.valueOf((int) (angle*16.6666667));
				break;
			case Preferences.VIS_HEADING_DEGREE:
			// Unknown unit values fall back to whole degrees.
			default:
				s = String.valueOf((int) Math.floor(angle));
				break;
		}
		return s;
	}

	private String getHeadingUnits(){
		String res;
		switch (headingUnits) {
			case Preferences.VIS_HEADING_MILS:
				res = strMils;
				break;
			case Preferences.VIS_HEADING_THOUSANDS:
				res = strThousands;
				break;
			case Preferences.VIS_HEADING_DEGREE:
			default:
				res = "°";
				break;
		}
		return res;
	}
}
