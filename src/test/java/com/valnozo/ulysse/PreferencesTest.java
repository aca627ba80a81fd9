package com.valnozo.ulysse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesTest {

    /** Chooses a list entry as its dialog does: the change listener first, then the value. */
    static void choose(PreferenceActivity screen, String key, String value) {
        ListPreference p = (ListPreference) screen.findPreference(key);
        if (p.getOnPreferenceChangeListener() == null || p.getOnPreferenceChangeListener().onPreferenceChange(p, value))
            p.setValue(value);
    }

    /** Counts the drawn pixels whose green or blue outshines their red: none in night colours. */
    static int nonRedPixels(CompassView screen) {
        Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(b));
        int n = 0;
        for (int y = 0; y < b.getHeight(); y += 2)
            for (int x = 0; x < b.getWidth(); x += 2) {
                int c = b.getPixel(x, y);
                if (Math.max(Color.green(c), Color.blue(c)) > Color.red(c) + 40)
                    n++;
            }
        return n;
    }

    @Test
    public void settingsFromTheMenuChangeTheToolsScreenOnReturn() {
        UlysseGizmosTest.helpSeen();
        UlysseGizmos tools = UlysseGizmosTest.launch().get();
        UlysseGizmosTest.gpsFix(48.858370, 2.294481, 90);
        StartUlysse.run(1000);
        CompassView screen = (CompassView) CompassView.mCompass.getParent();
        assertTrue(nonRedPixels(screen) > 0);

        assertTrue(shadowOf(tools).clickMenuItem(R.id.settings));
        ShadowActivity.IntentForResult started = shadowOf(tools).getNextStartedActivityForResult();
        assertEquals(Preferences.class.getName(), started.intent.getComponent().getClassName());
        Preferences settings = Robolectric.buildActivity(Preferences.class, started.intent).setup().get();
        ((CheckBoxPreference) settings.findPreference("PREF_DAY_MODE")).setChecked(false);
        choose(settings, "PREF_HEADING_UNITS", "1");
        choose(settings, "PREF_LOCATION_FORMAT", "4");
        assertEquals("UTM", settings.findPreference("PREF_LOCATION_FORMAT").getSummary().toString());
        assertEquals("mil", settings.findPreference("PREF_HEADING_UNITS").getSummary().toString());
        settings.finish();

        shadowOf(tools).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        StartUlysse.run(1000);
        assertEquals("31", CompassView.mCompassInfo.sUtmZone);
        assertEquals("31 448250", CompassView.mCompassInfo.sLongitude);
        assertEquals("1600", CompassView.mCompassInfo.sBearing);
        assertEquals(0, nonRedPixels(screen));
    }

    @Test
    public void theMapSettingsNameOsgbWhenItIsChosen() {
        MapPreferences map = Robolectric.buildActivity(MapPreferences.class, new Intent()).setup().get();
        choose(map, "PREF_LOCATION_FORMAT", "5");
        assertEquals("OSGB", map.findPreference("PREF_LOCATION_FORMAT").getSummary().toString());
    }
}
