package com.valnozo.ulysse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The tools' images and paths, built again when the screen gives them new sizes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolGraphicsTest {

    static int contours(Path path) {
        PathMeasure measure = new PathMeasure(path, false);
        int n = 1;
        while (measure.nextContour())
            n++;
        return n;
    }

    /** Horizontal middle of what the drawing left on a clear bitmap, along its middle row. */
    static float drawnMiddle(Bitmap b) {
        int y = b.getHeight() / 2, left = -1, right = -1;
        for (int x = 0; x < b.getWidth(); x++)
            if (b.getPixel(x, y) >>> 24 != 0) {
                if (left < 0) left = x;
                right = x;
            }
        return (left + right) / 2f;
    }

    @Before
    public void setUp() {
        UlysseGizmosTest.helpSeen();
    }

    @Test
    public void theCompassRingsFitNewSizesAndStayOnTheCentre() {
        UlysseGizmosTest.launch();
        CompassScaleView compass = CompassView.mCompass;
        compass.setViewDimensions(200, 200, 80, 100);
        compass.setViewDimensions(600, 400, 80, 100);
        int ringSize = compass.compassBig.mImage.getWidth();
        assertTrue(ringSize > 300);

        // the ring image and the needles share the centre of a view wider than high
        Bitmap b = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        compass.compassBig.draw(new Canvas(b), new Rect(102, 2, 498, 398), 0, 355);
        assertEquals(300, drawnMiddle(b), 10);

        // the full info ring stays two circles, and half a ring lies around the centre
        assertEquals(2, contours(compass.infoRing.pathFullRing));
        compass.infoRing.draw(new Canvas(b), new Rect(102, 2, 498, 398), 0.5f);
        RectF half = new RectF();
        compass.infoRing.pathRing2.computeBounds(half, true);
        assertTrue(half.left >= 300 - 84 && half.right <= 300 + 84 && half.top >= 200 - 84 && half.bottom <= 200 + 84);
    }

    @Test
    public void theLevelImagesAndNeedlesAreBuiltAnewForNewSizes() {
        ToolsTest.working().edit().putInt("LevelMode", Inclinometer.VIEW_MODE_CLINOMETER).commit();
        UlysseGizmosTest.launch();
        Inclinometer level = CompassView.mLevel;
        level.setViewDimensions(200, 200, 80, 100);
        level.setViewDimensions(600, 400, 80, 100);
        assertTrue(level.mBigImage.getWidth() > 300);
        assertEquals(1, contours(level.arrowSmall));
        assertEquals(1, contours(level.arrowBig));
        assertEquals(2, contours(level.arrowSlopeBig));
    }
}
