/*
 * Draws a round waypoint marker: a gradient ring with an edge stroke, a filled inner disc, a text
 * label, a tint that grows more opaque with the magnitude of level, and an optional bitmap in the
 * centre. The paints and origin-centred paths are static and built once by initialise, so all
 * views share them; each view keeps its own matrix and scratch path to move the shared shapes to
 * where it draws. draw(Canvas, Rect, int) does the painting and resets the shared paint values it
 * changes before using them. makeCache renders once into a bitmap that onDraw then copies, and
 * onDraw draws live when no cache exists.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

public class WaypointView extends View
{
    private static Resources mResources;

    private static int clrRingEdge, clrRingTop, clrRingBottom, clrRingTint, clrRingDisplay; 
    private static int clrText, clrTextShadow;

    private static Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint ringDisplayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint ringEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Path pathOuterRing = new Path();
    private static Path pathInternalRing = new Path();
    private static Path pathDimerRing = new Path();
    private static Typeface mFace;

    /**
     * Static, so the setup in initialise runs once for all views, using the resources of the first
     * view built.
     */
    private static boolean bInitialized = false;

    /**
     * Diameters in pixels of the outer ring and inner disc, leaving a ring 6 px wide; the view
     * measures 4 px wider.
     */
    int outerRectSize = 68;
    int innerRectSize = 56;

    Path pathRing2 = new Path();
    Matrix mtxRing = new Matrix();
    RectF boundingBox = new RectF();
    RectF innerBoundingBox = new RectF();
    Rect textRect = new Rect();
    /**
     * Base label size, reduced by 6 for each step of level in draw.
     */
    int textSize = 28;
    
    private String mLabel = "0";
    private Bitmap mImage = null;
    private Bitmap mCacheImage = null;
    
    /**
     * Only left and top stay at 0; draw(Canvas) replaces right and bottom with the measured size
     * minus 1.
     */
    Rect rectDraw = new Rect(0, 0, outerRectSize + 4, outerRectSize + 4);
    /**
     * Starting bounds (21, 6, 77, 62) are replaced before every bitmap draw in draw and onDraw.
     */
    RectF rectBitmap = new RectF(
            (outerRectSize - innerRectSize)/2 + 15, (outerRectSize - innerRectSize)/2,
            outerRectSize - ((outerRectSize - innerRectSize)/2) + 15, outerRectSize - ((outerRectSize - innerRectSize)/2));

    public WaypointView(Context context) {
        super(context);

        initialise(context.getResources());
    }
    
    /**
     * Only stores the text; a view with a cache keeps showing the old label until makeCache draws
     * it again.
     */
    public void setLabel(String label) {
        mLabel = label;
    }
    
    /**
     * The 72 by 72 bitmap is allocated on the first call and reused later. draw(Canvas) sizes from
     * the measured dimensions, so before onMeasure has run they are 0 and the centre falls at (0,
     * 0).
     */
    public void makeCache() {
        if (mCacheImage == null)
            mCacheImage = Bitmap.createBitmap(outerRectSize + 4, outerRectSize + 4, Bitmap.Config.ARGB_8888);
        Canvas cCanvas = new Canvas(mCacheImage);
        draw(cCanvas);
    }
    
    public void setImage(Bitmap img) {
        mImage = img;
    }
    
    public void initialise(Resources r) {
        
        if (!bInitialized) {

            bInitialized = true;

            mResources = r;

            Point size = new Point(outerRectSize, outerRectSize);

            Point center = new Point(size.x / 2, size.y / 2);

            // With a 68 px size the centre is (34, 34), so boundingBox spans 0 to 68 and
            // innerBoundingBox 6 to 62 on both axes.
            boundingBox.set(center.x - size.x / 2, center.y - size.x / 2, center.x + size.x / 2,
                    center.y + size.x / 2);
            
            innerBoundingBox.set(center.x - innerRectSize / 2, center.y - innerRectSize / 2,
                    center.x + innerRectSize / 2, center.y + innerRectSize / 2);
            
            clrRingEdge     = r.getColor(R.color.waypoint_ring_edge);
            clrRingTop      = r.getColor(R.color.waypoint_ring_top);
            clrRingBottom   = r.getColor(R.color.waypoint_ring_bottom);
            clrRingDisplay  = r.getColor(R.color.waypoint_ring_internal);
            clrRingTint     = r.getColor(R.color.waypoint_ring_tint);
            clrText         = r.getColor(R.color.waypoint_text);
            clrTextShadow   = r.getColor(R.color.waypoint_text_shadow);

            // Centred at the origin like the ring paths, so the gradient runs vertically over the
            // whole ring from top colour to bottom colour.
            LinearGradient skyShader = new LinearGradient(0, boundingBox.top - center.y, 0, boundingBox.bottom - center.y,
                    clrRingTop, clrRingBottom, Shader.TileMode.CLAMP);

            ringPaint.setShader(skyShader);
             
            // Shapes are built around the origin with radii 34 and 28, so one translate and scale
            // in mtxRing can place and size them.
            pathOuterRing.addCircle(0, 0, size.x / 2, Path.Direction.CW);
            pathOuterRing.addCircle(0, 0, innerRectSize / 2, Path.Direction.CW);
            
            pathInternalRing.addCircle(0, 0, innerRectSize / 2, Path.Direction.CW);
            
            // Radius 36 reaches past the outer ring and the 1 px outer half of its 2 px edge
            // stroke, so the tint covers the whole marker.
            pathDimerRing.addCircle(0, 0, size.x / 2 + 2, Path.Direction.CW);
            
            ringEdgePaint.setColor(clrRingEdge);
            ringEdgePaint.setStrokeWidth(2);
            ringEdgePaint.setStyle(Paint.Style.STROKE);

            ringDisplayPaint.setColor(clrRingTint);
            ringDisplayPaint.setStyle(Paint.Style.FILL);

            mFace = Typeface.create("sans", Typeface.BOLD_ITALIC);
            textPaint.setTypeface(mFace);
            textPaint.setColor(clrText);
            textPaint.setTextSize(textSize);
            textPaint.setTextSkewX(-0.1f);
            textPaint.setTextScaleX(1.1f);
            textPaint.setSubpixelText(true);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setShadowLayer(3, -1, 2, clrTextShadow);
        }
    }

    @Override
    public void draw(Canvas canvas) {

        // For the measured 72 px square this gives right and bottom of 71.
        rectDraw.right = getMeasuredWidth() - 1;
        rectDraw.bottom = getMeasuredHeight() - 1;

        draw(canvas, rectDraw, 0);
    }
    
    /**
     * Centres the marker in border and shrinks it by 15 percent per step of level; e.g. level 2
     * gives scale 0.7, so the outer radius 34 draws as 23.8.
     */
    public void draw(Canvas canvas, Rect border, int level) {
        int w = border.width();
        int h = border.height();
        
        Point center = new Point(border.left + w/2, border.top + h/2);
        mtxRing.setTranslate(center.x, center.y);
        if (level != 0) {
            float scf = 1.0f - (float)Math.abs(level) * 0.15f;
            mtxRing.preScale(scf, scf);
        }

        pathOuterRing.transform(mtxRing, pathRing2);
        // The gradient gets the same transform as the ring, so its top and bottom colours stay on
        // the ring's top and bottom edges.
        ringPaint.getShader().setLocalMatrix(mtxRing);
        canvas.drawPath(pathRing2, ringPaint);
        canvas.drawPath(pathRing2, ringEdgePaint);

        pathInternalRing.transform(mtxRing, pathRing2);
        // The colour is set on every call because the tint step below leaves this shared paint
        // with the tint colour and alpha.
        ringDisplayPaint.setColor(clrRingDisplay);
        canvas.drawPath(pathRing2, ringDisplayPaint);
        
        // E.g. level 2 gives 28 - 12 = 16.
        textPaint.setTextSize(textSize - Math.abs(level) * 6);
        textPaint.getTextBounds(mLabel, 0, mLabel.length(), textRect);
        // Left-aligned with the baseline at h, so the label starts two thirds of its own width
        // right of the centre, e.g. 20 px for a 30 px wide label, and sits at the bottom of border
        // when its top is 0.
        canvas.drawText(mLabel, center.x + (textRect.width() * 2) / 3, h, textPaint);

        if (level != 0) {
            pathDimerRing.transform(mtxRing, pathRing2);
            ringDisplayPaint.setColor(clrRingTint);
            if (Math.abs(level) > 4)
                level = 4;
            // The tint gets more opaque with depth; level 1 gives alpha 64 and level 2 gives 128,
            // level 4 the most opaque, 255.
            ringDisplayPaint.setAlpha(Math.min(255, Math.abs(level*64)));
            canvas.drawPath(pathRing2, ringDisplayPaint);
        }
        
        if (mImage != null) {
            // The image is drawn at its own size, centred on the marker.
            rectBitmap.left = center.x - mImage.getWidth()/2;
            rectBitmap.top  = center.y - mImage.getHeight()/2;
            rectBitmap.right = rectBitmap.left + mImage.getWidth();
            rectBitmap.bottom = rectBitmap.top + mImage.getHeight();
            canvas.drawBitmap(mImage, null, rectBitmap, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        
        if (mCacheImage != null) {
            rectBitmap.left = getMeasuredWidth()/2 - mCacheImage.getWidth()/2;
            rectBitmap.top  = getMeasuredHeight()/2 - mCacheImage.getHeight()/2;
            rectBitmap.right = rectBitmap.left + mCacheImage.getWidth();
            rectBitmap.bottom = rectBitmap.top + mCacheImage.getHeight();
            canvas.drawBitmap(mCacheImage, null, rectBitmap, null);
        } else 
            this.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        
        // A fixed 72 px square whatever the parent allows, the size of the cache bitmap and just
        // enough for the radius 36 tint.
        int width = outerRectSize + 4;
        int height = outerRectSize + 4;
        
        setMeasuredDimension(width, height);
    }
}
