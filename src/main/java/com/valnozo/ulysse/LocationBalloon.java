/*
 * Draws a rounded speech-balloon label with a pointer tip at a map location, holding one or more
 * lines of text. setText splits the text into lines and calls updateGeometry, which builds the
 * frame path and gradient in local coordinates whose origin is the pointer tip. Each draw then
 * moves that path to the location's screen pixel and paints shadow, outline, gradient fill and
 * text in that order. Sizes start in base units and are multiplied by the one-pixel dimension once
 * in the constructor, so geometry must only be built after that scaling.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Projection;

import java.util.Vector;

public class LocationBalloon extends Location {
	boolean active = false;

	int     titleColor, frameColor, textColor, frameBottomColor;
	Rect    rcText = new Rect();
	Path    framePath = new Path(), workPath = new Path();
	Paint	framePaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			frameInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			textTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	int		shadowColor;
	
	private float textSizeVal, textSizeTitle;
	private int   shadowX, shadowY, shadowBlur;
	private float cornerSize, padding, onePix, vOff;
	private String       mTypefaceName = "sans";
	Vector <String> balloonText = new Vector<String>();
	private float textLineStep = 24; 
	private Context mContext;
	private Typeface mFace;

	Point screenPoint = new Point();
	Matrix mtxFrame = new Matrix();
	
	/**
	 * Order matters: sizes must be scaled by onePix and textPaint set up before setText, because
	 * updateGeometry measures with textPaint and uses vOff and cornerSize. The int fields are
	 * scaled by compound assignment, which truncates: with onePix 1.5, shadowBlur 3 becomes 4 and
	 * shadowY 2 becomes 3.
	 */
	public LocationBalloon( Context context, Location l) {
		super(l);
		
		textSizeVal = 16;
		textSizeTitle = 12;
		shadowX = 0;
		shadowY = 2;
		shadowBlur = 3;
		cornerSize = 12;
		padding = 5;
		onePix = 1;
		vOff = 35;
		
		mContext = context;
		updatePreferences();
		
		Resources r = mContext.getResources();
		cornerSize = r.getDimensionPixelSize(R.dimen.map_bearing_corner_size);
		padding = r.getDimensionPixelSize(R.dimen.map_bearing_padding);
        onePix = r.getDimension(R.dimen.one_pixel); 
		textSizeVal *= onePix;
		textSizeTitle *= onePix;
		vOff *= onePix;
		shadowBlur *= onePix;
		shadowX *= onePix;
		shadowY *= onePix;
		
		// Must run before framePaint takes frameColor below.
		initColors(r);
		
		framePaint.setStrokeWidth(2 * onePix);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(frameColor);
		
		frameInnerPaint.setStyle(Paint.Style.FILL);
		
		mFace = Typeface.create(mTypefaceName, Typeface.BOLD);
		textPaint.setTypeface(mFace);
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSizeVal);
		textPaint.setTextAlign(Paint.Align.LEFT );
		textPaint.setSubpixelText(true);

		textTitlePaint.setColor(titleColor);
		textTitlePaint.setTextSize(textSizeTitle);
		
		setText(r.getString(R.string.looking_for_address));
	}
	

	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean val) {
		active = val;
	}


	private void initColors(Resources r) {
		textColor = r.getColor(R.color.map_infopanel_text);
		titleColor = r.getColor(R.color.map_infopanel_title_text);
		frameColor = r.getColor(R.color.map_balloon_frame);
		shadowColor = r.getColor(R.color.waypoint_text_shadow);
		frameBottomColor = r.getColor(R.color.map_balloon_bottom);
	}
	
	/**
	 * String.split drops trailing empty strings, so "A\nB\n" gives two lines; the last line is
	 * later drawn with the title paint.
	 */
	public void setText (String text) {
		balloonText.clear();
		String [] split = text.split("\n");
		for (String s : split) {
			balloonText.add(s);
		}
		updateGeometry();
	}
	
	
	/**
	 * Centres the text box on x = 0 with its bottom vOff above the origin, then adds the padded
	 * rounded rectangle and a triangle from its bottom edge to (0,0). h is an int, so each line
	 * adds a truncated step: with textSizeVal 24 the step is 28.8 and two lines give h 28, then
	 * 56.
	 */
	private void updateGeometry() {
		if (!framePath.isEmpty())
			framePath.rewind();
		if (balloonText.size() != 0) {
			int w = 0, h = 0;
			float step = textSizeVal * 1.2f;
			for (String s : balloonText) {
				textPaint.getTextBounds(s, 0, s.length(), rcText);
				w = Math.max(rcText.width(), w);
				h += step;
			}
			textLineStep = step;
			rcText.left = 0;
			rcText.right = w;
			rcText.top = 0;
			rcText.bottom = h;
		} else {
			String text = "8888";
			textPaint.getTextBounds(text, 0, text.length(), rcText);
		}
		rcText.offset(-rcText.width()/2, -((int)vOff + rcText.height()));
	
		RectF rcfText = getDisplayRect(rcText);
		framePath.addRoundRect(rcfText, cornerSize, cornerSize, Path.Direction.CW);
		framePath.moveTo(-7*onePix, rcfText.bottom);
		framePath.lineTo(0, 0);
		framePath.lineTo(7*onePix, rcfText.bottom);
		framePath.close();
		
		// After the offset rcText.bottom is -vOff, so bottom is 0 and the gradient runs from white
		// at the box top to frameBottomColor at the tip.
		float top = (float)rcText.top, bottom = (float)rcText.bottom + vOff;
		innerShader = new LinearGradient(0, top, 0, bottom, Color.rgb(255, 255, 255), frameBottomColor, Shader.TileMode.CLAMP);
		frameInnerPaint.setShader(innerShader);

	}
	
	public Point getScreenPos(Projection projection) {
		Point pt = new Point();
		// intValue truncates toward zero after scaling to the microdegrees GeoPoint takes; a
		// latitude of 1.5 becomes 1500000.
		Double latitude = getLatitude() * 1E6;
		Double longitude = getLongitude() * 1E6;
		GeoPoint myGeoPoint = new GeoPoint(latitude.intValue(), longitude.intValue());
		projection.toPixels(myGeoPoint, pt);
		return pt;
	}

	  protected LinearGradient innerShader;
	    
	    public Point draw(Canvas canvas, Projection projection) {
	    
	    screenPoint = getScreenPos(projection);
	    
	    mtxFrame.reset();
	    mtxFrame.setTranslate(screenPoint.x, screenPoint.y);
	    
	    framePath.transform(mtxFrame, workPath);
	    
	    // draw shadow
	    framePaint.setStyle(Paint.Style.FILL);
	    // Filling with the shadow layer puts the blur under the whole balloon; the stroke pass
	    // below passes a zero radius, which removes the shadow layer.
	    framePaint.setShadowLayer(shadowBlur, shadowX, shadowY, shadowColor);
	    canvas.drawPath(workPath, framePaint);

	    // draw frame
	    framePaint.setStyle(Paint.Style.STROKE);
	    framePaint.setShadowLayer(0, shadowX, shadowY, shadowColor);
	    canvas.drawPath(workPath, framePaint);


	    // draw inner
	    if (innerShader != null) {
	    	// The gradient was built in local coordinates, so it gets the same translation as the
	    	// path to stay aligned with it.
	    	frameInnerPaint.getShader().setLocalMatrix(mtxFrame);
	    	canvas.drawPath(workPath, frameInnerPaint);
	    }
	    
	    Rect rc = new Rect(rcText);
	    rc.offset(screenPoint.x, screenPoint.y);
	    // The first baseline is one text size below the box top. The gap after each line is
	    // textLineStep, except before the last line, where it is the text size: with three lines
	    // and size 24, baselines sit 24, 52.8 and 76.8 below the top.
	    float yOff = textPaint.getTextSize(), step = yOff;
	    int n = balloonText.size();
	    for (String s : balloonText) {
	    	canvas.drawText(s, rc.left, rc.top + yOff, (--n == 0) ? textTitlePaint : textPaint);
	    	yOff += (n == 1) ? step : textLineStep;
	    }

	    return screenPoint;
	}

	public RectF getDisplayRect(Rect rcSource) {
		RectF rcfText = new RectF();
	    // Widens the box by cornerSize on each side and by padding above and below.
	    rcfText.left = rcSource.left - cornerSize;
	    rcfText.top = rcSource.top - padding;
	    rcfText.right = rcSource.right + cornerSize;
	    rcfText.bottom = rcSource.bottom + padding;
	    return rcfText;
	}
	
    private boolean dayMode = true;
    private int     visStyle = 0;
    private int     nightColor = Preferences.VIS_STYLE_NIGHT_ORANGE;
    private boolean useMeter = true;
    private int     headingUnits = 0;
    
    /**
     * Method to read user preferences and put this into our model
     */
    public void updatePreferences() {
        // get Shared preferences
        SharedPreferences mySharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        if (mySharedPreferences != null) {

        	dayMode       = mySharedPreferences.getBoolean("PREF_DAY_MODE", true);
        	// Integer.parseInt throws NumberFormatException if a stored value is not numeric;
        	// missing keys fall back to "0".
        	visStyle      = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_STYLE", "0"));
            nightColor    = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_NIGHT_COLOR", "0"));
            useMeter      = mySharedPreferences.getBoolean("PREF_USE_METERS", true);
            headingUnits  = Integer.parseInt(mySharedPreferences.getString("PREF_HEADING_UNITS", "0"));
        }
    }
    
}
