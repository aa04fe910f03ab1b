/*
 * Checks how LocationUtils.getLastSavedLocation chooses between a saved location, a provider fix
 * and a built-in default, and which of them it marks valid. A saved location counts while it is
 * younger than LocationConstants.MAX_TIME; past that, a current fix from an enabled provider takes
 * over and is saved in turn.
 */
package com.lanrodex.dash.sdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void aFreshSavedLocationIsReturnedAsValid() {
        LocationUtils.saveLocation(mContext, 48.85, 2.35);
        SavedLocation saved = LocationUtils.getLastSavedLocation(mContext);
        assertTrue(saved.isValid());
        assertEquals(48.85, saved.getLatitude(), 1e-9);
        assertEquals(2.35, saved.getLongitude(), 1e-9);
    }

    @Test
    public void aStaleLocationIsReplacedByTheProvidersFix() {
        LocationUtils.saveLocation(mContext, 48.85, 2.35);
        // Rewriting the save time in the shared preferences to twice MAX_TIME ago makes the saved
        // location stale without waiting.
        mContext.getSharedPreferences("com.lanrodex.terrain.sharedprefs", Context.MODE_PRIVATE).edit()
                .putLong("save_elapsed_time", System.currentTimeMillis() - 2 * LocationConstants.MAX_TIME).commit();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);

        assertEquals(51.5, LocationUtils.getLastSavedLocation(mContext).getLatitude(), 1e-9);
        // A second read returning the fix's longitude, and valid, shows the fix was saved in place
        // of the stale one.
        SavedLocation next = LocationUtils.getLastSavedLocation(mContext);
        assertTrue(next.isValid());
        assertEquals(-0.12, next.getLongitude(), 1e-9);
    }

    @Test
    public void withNothingSavedOrKnownTheDefaultIsNotValid() {
        SavedLocation none = LocationUtils.getLastSavedLocation(mContext);
        // With no saved location and no provider fix, the fixed default coordinates come back
        // marked invalid.
        assertFalse(none.isValid());
        assertEquals(37.447752, none.getLatitude(), 1e-9);
        assertEquals(-122.159657, none.getLongitude(), 1e-9);
    }
}
